package merlin.mv.displays;

public interface IMerlinDispMgr {
}
