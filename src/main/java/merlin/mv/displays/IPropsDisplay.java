package merlin.mv.displays;

public interface IPropsDisplay {
}
