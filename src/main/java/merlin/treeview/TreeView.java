package merlin.treeview;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The model tree: the model's objects, as their entry points show them ({@link TVEntryPoint}: name,
 * icon, font, children). Selecting in the tree selects in the model and the other way round;
 * objects can be renamed in place; a right click opens the context menu. With auto-expand on, the
 * tree opens to the selected objects and keeps the nodes that ask for it open.
 */
public class TreeView extends JTree implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	private final MerlinData d_data;
	private final Model d_model = new Model();
	private final JToggleButton d_autoExpandBtn = new JToggleButton(Intl.intl("Auto"), true);
	private final JButton d_collapseAllBtn = new JButton(Intl.intl("Collapse"));
	private final JButton d_expandAllBtn = new JButton(Intl.intl("Expand"));
	/** Set while the tree shows the model's selection, so that is not sent back to the model. */
	private boolean d_syncingSelection = false;

	public TreeView(MerlinData md)
	{
		// no model at first (a tree made without one gets a sample model, whose nodes would be
		// named through the model data before it is set)
		super((javax.swing.tree.TreeModel) null);
		// d_data has to be set before setModel, because the model's root and every name and child
		// lookup go through it.
		d_data = md;
		setModel(d_model);
		setName("TreeView");
		setRootVisible(false);
		// The hidden root is the model data itself, so root handles are what give the top-level
		// objects their expand toggles.
		setShowsRootHandles(true);
		setEditable(true);
		setLargeModel(true);
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setCellRenderer(new Renderer());
		// A non-null tooltip text registers the tree with the tooltip manager, so the renderer's
		// per-cell tooltips appear.
		setToolTipText("");

		d_autoExpandBtn.setToolTipText(Intl.intl("Open the tree to the selected objects automatically."));
		d_autoExpandBtn.addActionListener(e -> {
			if (d_autoExpandBtn.isSelected())
				showModelSelection();
		});
		d_collapseAllBtn.setToolTipText(Intl.intl("Collapse all tree nodes."));
		d_collapseAllBtn.addActionListener(e -> collapseAll());
		d_expandAllBtn.setToolTipText(Intl.intl("Expand all tree nodes."));
		d_expandAllBtn.addActionListener(e -> expandAll());

		addTreeSelectionListener(e -> {
			// While the tree is showing the model's selection, the selection events it raises are
			// not sent back to the model as a new selection.
			if (!d_syncingSelection)
				sendSelection();
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Which mouse event is the popup trigger depends on the platform (press on some,
				// release on others), so both are checked.
				maybePopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				maybePopup(e);
			}
		});

		md.getEvents().addObserver(this);
		reload();
	}

	// BUTTONS
	//--------------------------------------------

	/** @return the toggle of automatic expansion to the selection */
	public AbstractButton getAutoExpandButton()
	{
		return d_autoExpandBtn;
	}

	public AbstractButton getCollapseAllButton()
	{
		return d_collapseAllBtn;
	}

	public AbstractButton getExpandAllButton()
	{
		return d_expandAllBtn;
	}

	public boolean isAutoExpand()
	{
		return d_autoExpandBtn.isSelected();
	}

	/** Collapses every node below the top level. */
	public void collapseAll()
	{
		// Goes from the last row upward, because collapsing a row removes the rows below it, and
		// the rows not yet visited keep their indices.
		for (int row = getRowCount() - 1; row >= 0; row--)
			collapseRow(row);
	}

	/** Expands every node. */
	public void expandAll()
	{
		// The row count is read again on every pass, so rows revealed by an expansion are expanded
		// too, down to every depth.
		for (int row = 0; row < getRowCount(); row++)
			expandRow(row);
	}

	// ENTRY POINTS
	//--------------------------------------------

	private List<Object> children(Object obj)
	{
		try (MerlinData.ReadLock lock = d_data.lockRead())
		{
			Collection<?> children = Util.getEP(obj).getChildren(d_data, obj);
			List<Object> list = new ArrayList<>(children.size());
			// Null children from the entry point are dropped, so the tree never holds a null node.
			for (Object child : children)
				if (child != null)
					list.add(child);
			return list;
		}
	}

	/** @return the tree path of the object (from the model down), or null if it has no node */
	public TreePath getPath(Object obj)
	{
		List<Object> chain = new ArrayList<>();
		Object cur = obj;
		try (MerlinData.ReadLock lock = d_data.lockRead())
		{
			// The entry point's parent is tried first and the model hierarchy only when it has
			// none. The 1000-step cap ends a parent cycle, which then does not reach the model
			// data and gives null.
			for (int depth = 0; cur != null && cur != d_data && depth < 1000; depth++)
			{
				chain.add(cur);
				Object parent = Util.getEP(cur).getParent(d_data, cur);
				if (parent == null)
					parent = d_data.hierarchy.getParent(cur);
				cur = parent;
			}
		}
		if (cur != d_data)
			return null;
		chain.add(d_data);
		Collections.reverse(chain);
		// every step must be a child the tree shows
		for (int ix = 1; ix < chain.size(); ix++)
			if (!d_model.getChildList(chain.get(ix - 1)).contains(chain.get(ix)))
				return null;
		return new TreePath(chain.toArray());
	}

	// MODEL
	//--------------------------------------------

	/** The tree model: the children of each node as its entry point gives them, cached until a reload. */
	private class Model implements TreeModel
	{
		private final List<TreeModelListener> d_listeners = new ArrayList<>();
		/**
		 * Keyed by identity, so distinct objects that are equal still get their own child lists.
		 * Lists are filled on first use and kept until clear().
		 */
		private final Map<Object, List<Object>> d_children = new IdentityHashMap<>();

		List<Object> getChildList(Object parent)
		{
			List<Object> list = d_children.get(parent);
			if (list == null)
			{
				list = children(parent);
				d_children.put(parent, list);
			}
			return list;
		}

		void clear()
		{
			d_children.clear();
		}

		@Override
		public Object getRoot()
		{
			return d_data;
		}

		@Override
		public Object getChild(Object parent, int index)
		{
			List<Object> list = getChildList(parent);
			// An index out of range gives null instead of throwing.
			return index >= 0 && index < list.size() ? list.get(index) : null;
		}

		@Override
		public int getChildCount(Object parent)
		{
			return getChildList(parent).size();
		}

		@Override
		public boolean isLeaf(Object node)
		{
			// The root is never a leaf, so the top level is always asked for its children.
			if (node == d_data)
				return false;
			try (MerlinData.ReadLock lock = d_data.lockRead())
			{
				// A node whose entry point calls it a leaf is still shown as expandable if it has
				// children.
				return Util.getEP(node).isLeaf(d_data, node) && getChildList(node).isEmpty();
			}
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue)
		{
			Object obj = path.getLastPathComponent();
			String name = String.valueOf(newValue);
			// The rename runs as an op under the write lock. The tree is left unchanged here.
			AMerlinOp op = new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData md)
				{
					try (MerlinData.WriteLock lock = md.lockWrite())
					{
						Util.getEP(obj).setName(md, obj, name);
					}
				}
			};
			UIHook.run(TreeView.this, "TreeView.rename", op, 0);
		}

		@Override
		public int getIndexOfChild(Object parent, Object child)
		{
			return getChildList(parent).indexOf(child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l)
		{
			d_listeners.add(l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l)
		{
			d_listeners.remove(l);
		}

		void fireStructureChanged()
		{
			// The event names only the root, so listeners rebuild the whole tree. Listeners are
			// copied so that one can remove itself during dispatch.
			TreeModelEvent evt = new TreeModelEvent(this, new Object[] { d_data });
			for (TreeModelListener l : new ArrayList<>(d_listeners))
				l.treeStructureChanged(evt);
		}
	}

	@Override
	public boolean isPathEditable(TreePath path)
	{
		Object obj = path.getLastPathComponent();
		if (obj == d_data)
			return false;
		try (MerlinData.ReadLock lock = d_data.lockRead())
		{
			return Util.getEP(obj).canRename(d_data, obj);
		}
	}

	@Override
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		if (value == null || value == d_data)
			return "";
		try (MerlinData.ReadLock lock = d_data.lockRead())
		{
			return Util.getEP(value).getName(d_data, value);
		}
	}

	/** Rebuilds the tree from the model, keeping the open nodes open and the selection. */
	public void reload()
	{
		Set<Object> expanded = new LinkedHashSet<>();
		// Open nodes are recorded by object before the cache is cleared, because the rebuild drops
		// the tree's paths.
		for (int row = 0; row < getRowCount(); row++)
		{
			TreePath path = getPathForRow(row);
			if (path != null && isExpanded(path))
				expanded.add(path.getLastPathComponent());
		}
		d_model.clear();
		// The structure change clears the tree selection, and that empty selection must not reach
		// the model.
		d_syncingSelection = true;
		try
		{
			d_model.fireStructureChanged();
			// The root is opened first so that the top-level rows exist.
			expandPath(new TreePath(d_data));
			for (Object obj : expanded)
			{
				// An object that moved opens at its new path. One that is gone gives null and is
				// skipped.
				TreePath path = getPath(obj);
				if (path != null)
					expandPath(path);
			}
			if (isAutoExpand())
				expandForced(new TreePath(d_data), 0);
		}
		finally
		{
			d_syncingSelection = false;
		}
		// Runs after the flag is reset, because it sets and resets the flag itself.
		showModelSelection();
	}

	/** Opens the nodes that ask to be open whenever the tree auto-expands. */
	private void expandForced(TreePath path, int depth)
	{
		// The depth cap ends the recursion on a cycle of nodes that are forced open.
		if (depth > 64)
			return;
		Object node = path.getLastPathComponent();
		for (Object child : d_model.getChildList(node))
		{
			if (d_model.isLeaf(child))
				continue;
			boolean forced;
			try (MerlinData.ReadLock lock = d_data.lockRead())
			{
				forced = Util.getEP(child).getForcedAutoexpand(d_data, child);
			}
			if (forced)
			{
				TreePath childPath = path.pathByAddingChild(child);
				expandPath(childPath);
				expandForced(childPath, depth + 1);
			}
		}
	}

	// SELECTION
	//--------------------------------------------

	/** Shows the model's selection in the tree (opening the tree to it when auto-expanding). */
	private void showModelSelection()
	{
		List<TreePath> paths = new ArrayList<>();
		try (MerlinData.ReadLock lock = d_data.lockRead())
		{
			// All paths are worked out under the read lock, before the tree is touched.
			for (Object obj : d_data.selection.getSelected(Object.class))
			{
				TreePath path = getPath(obj);
				if (path != null)
					paths.add(path);
			}
		}
		d_syncingSelection = true;
		try
		{
			// Only the parents are opened. The selected node itself keeps its state.
			if (isAutoExpand())
				for (TreePath path : paths)
					if (path.getParentPath() != null)
						expandPath(path.getParentPath());
			setSelectionPaths(paths.toArray(new TreePath[0]));
			// Only the first selected path is scrolled to.
			if (isAutoExpand() && !paths.isEmpty())
				scrollPathToVisible(paths.get(0));
		}
		finally
		{
			d_syncingSelection = false;
		}
	}

	/** Selects in the model what is selected in the tree. */
	private void sendSelection()
	{
		TreePath[] paths = getSelectionPaths();
		List<Object> objs = new ArrayList<>();
		// No selection gives null paths, and the model's selection is then set to an empty list.
		if (paths != null)
			for (TreePath path : paths)
				if (path.getLastPathComponent() != d_data)
					objs.add(path.getLastPathComponent());
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				try (MerlinData.WriteLock lock = md.lockWrite())
				{
					md.selection.set(objs);
				}
			}
		};
		UIHook.run(this, "TreeView.select", op, 0);
	}

	private void maybePopup(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		TreePath path = getPathForLocation(e.getX(), e.getY());
		// Right-clicking an unselected row selects just that row. On a selected row the
		// multi-selection is kept, so the menu acts on all of it.
		if (path != null && !isPathSelected(path))
			setSelectionPath(path);
		JPopupMenu menu = MerlinApp.getContextMenu();
		if (menu != null)
			menu.show(this, e.getX(), e.getY());
	}

	// EVENTS
	//--------------------------------------------

	@Override
	public void update(Events events)
	{
		// A reset, a load or a backup restore always rebuilds the tree.
		boolean structure = events.isChanged(d_data, MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED,
			MerlinData.MODEL_BACKUP_RESTORED);
		if (!structure)
		{
			for (var channel : events.getChannels())
			{
				// The selection channel's added and removed objects are selection changes, not
				// structure changes.
				if (channel.getType() == d_data.selection.getClass())
					continue;
				// Any add or remove, or any child or parent change, in another channel rebuilds
				// the whole tree.
				if (!channel.getAddedObjs().isEmpty() || !channel.getRemovedObjs().isEmpty()
					|| channel.getChanges().values().stream().anyMatch(c -> c.contains(MerlinData.CHILDREN_CHANGED)
						|| c.contains(MerlinData.CHILD_ADDED) || c.contains(MerlinData.CHILD_REMOVED)
						|| c.contains(MerlinData.PARENT_CHANGED)))
				{
					structure = true;
					break;
				}
			}
		}
		boolean selection = (events.isAffected(d_data.selection.getClass()) || events.isChanged(d_data, MerlinData.SELECTION_CHANGED));
		final boolean reload = structure;
		Runnable r = () -> {
			if (reload)
				reload();
			else if (selection)
				showModelSelection();
			repaint();
		};
		// The tree may only be touched on the event dispatch thread: run at once when already
		// there, otherwise queue it.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	// RENDERING
	//--------------------------------------------

	/** Shows each object with its entry point's name, font, icon and errors. */
	private class Renderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus)
		{
			JLabel lbl = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value != d_data)
				guiUtil.decorateCellRenderer(d_data, TreeView.this::repaint, value, lbl, sel, hasFocus, true, false);
			return lbl;
		}
	}
}
