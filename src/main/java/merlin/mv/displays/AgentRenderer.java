package merlin.mv.displays;

public class AgentRenderer {
}
