package merlin.mv.tools;

public class ZPickListener {
}
