package merlin.mv.tools;

public class AMerlinTool {
}
