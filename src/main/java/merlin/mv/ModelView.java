package merlin.mv;

public class ModelView {
}
