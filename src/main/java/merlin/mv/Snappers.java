package merlin.mv;

public class Snappers {
}
