package merlin.mv.tools;

public interface IPointPickListener {
}
