package merlin.mv.displays;

public enum AgentDisplayType {
}
