package merlin.mv.displays;

public interface IMerlinDisplay {
}
