package merlin.mv.displays;

public class GeomDispMgr {
}
