package merlin.treeview;

public class TreeView {
}
