package merlin.mv.displays;

public class GlobalDisplayMgr {
}
