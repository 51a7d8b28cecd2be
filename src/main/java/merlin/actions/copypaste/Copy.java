/*
 * Copies the selected model objects to the system clipboard as a serialized container tagged with
 * the current file-format version. The selection is first flattened into a map from each object to
 * the class name of its top-level data root. Top-level composites and the two predefined attractor
 * composites are replaced by their children. Copying goes ahead only if at least one mapped object
 * is supported. The action stays enabled while the selection holds any domain object.
 */
package merlin.actions.copypaste;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Warning;

/** handles copy operations */
public class Copy extends AMerlinOp implements IEventObserver
{
	// public members-----------------------------------------------------
	public static final Icon        ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Copy16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Copy(), Intl.intl("&Copy...,C,Copy selected objects"), ICON);

	// construction/destruction-------------------------------------------
	public Copy()
	{
		// The operation observes selection changes of any type, and calling update at once sets
		// its enabled state on creation.
		SelectionObserver.add(this, Object.class);
		this.update(null);
	}

	// public methods-----------------------------------------------------
	/** @return true if the selection can be copied */
	public static boolean canCopy(MerlinData md)
	{
		// collect warnings for unsupported objects
		List<Warning> warnings = new ArrayList<>();
		
		// build a simple map representing the selection
		Map<IDomainObject, String> objMap = getPasteMap(md);

		// One supported object is enough. Unsupported objects only add warnings, and those
		// warnings are shown only when nothing can be copied. An empty map therefore returns false
		// and shows an empty warning list.
		boolean canCopy = false;
		// check all objects for copy support
		for (Map.Entry<IDomainObject, String> entry : objMap.entrySet())
		{
			if (Paste.isUnsupported(entry.getKey(), entry.getValue()))
			{
				warnings.add(CopyPasteUtil.getPasteSupportWarning(entry.getKey(), true));
				continue;
			}
			canCopy = true;
		}
		
		if (!canCopy)
			Paste.showWarnings(MerlinApp.getApp(), warnings);

		return canCopy;
	}
	
	public static Map<IDomainObject, String> getPasteMap(MerlinData md)
	{
		Map<IDomainObject, String> objMap = new LinkedHashMap<>();
		
		// build a simple map representing the selection
		Collection<IDomainObject> rawObjs = md.selection.get(IDomainObject.class, Predicates.alwaysTrue());
		
		// we want to explode composites so that we only cache leaf nodes in the serialized clipboard
		Deque<IDomainObject> objQueue = new ArrayDeque<>(rawObjs);
		// Breadth-first expansion: composites found during the walk are added back to the queue,
		// so nested children are also checked and mapped.
		while (!objQueue.isEmpty())
		{
			IDomainObject obj = objQueue.removeFirst();
			
			// verify the object is reachable from the domain
			Object[] pathToObj = md.hierarchy.getPath(obj);
			// Objects whose hierarchy path does not start at the model are logged to stderr and
			// skipped.
			if (pathToObj[0] != md)
			{
				System.err.printf("object not reachable from MerlinData, skipping: [%s] %s%n", obj.getClass().getName(), obj.toString());
				continue;
			}
			assert(pathToObj.length > 1 && pathToObj[0] == md);
			
			// top level composites and the predefined attractor composites are split into their children
			if (pathToObj.length != 2 && obj != md.attractors && obj != md.attractorTemplates)
			{
				if (pathToObj.length > 1)
				{
					String mdRootClassName = pathToObj[1].getClass().getName();
					// In a LinkedHashMap, putting an object reached twice keeps its first position
					// and only one entry.
					objMap.put(obj, mdRootClassName);
				}
				continue;
			}
			assert(obj instanceof Composite);
			Composite<?> predefinedComposite = (Composite<?>)obj;
			objQueue.addAll(predefinedComposite.getChildren());
		}
		
		return objMap;
	}
	
	private static void checkScenarioWarning(MerlinApp app, MerlinData md, Map<IDomainObject, String> objMap)
	{
		// Only a warning is shown: copying still goes ahead with the objects' current properties.
		if (md.scenarios.anyOverriden(objMap.keySet()))
			showScenarioWarning(app.getActiveFrame());
	}

	public static void showScenarioWarning(Component parent)
	{
		JOptionPane.showMessageDialog(parent, 
			Intl.intl("Some selected objects have customized scenario properties. These customizations will not be copied. The copied objects will retain only their current properties."),
			Intl.intl("Warning: Scenario Setup Will not be Copied"),
			JOptionPane.WARNING_MESSAGE);
	}
	// IMerlinOp methods--------------------------------------------------
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Toolkit      defaultToolkit = Toolkit.getDefaultToolkit();
		Clipboard    systemClipboard = defaultToolkit.getSystemClipboard();

		if (canCopy(md))
		{
			// The map is rebuilt after canCopy, and the copy uses this second map.
			Map<IDomainObject, String> objMap = getPasteMap(md);
			checkScenarioWarning(app, md, objMap);
			// The current format version is stored with the data.
			PthCopyDataContainer data = new PthCopyDataContainer(MerlinIO.Version.curr().num, objMap);
			ObjectSelection contents = new ObjectSelection(data, data.toString(), PthCopyDataContainer.DATAFLAVOR_BINARY);
			systemClipboard.setContents(contents, null);
		}
	}
	
	// IEventObserver methods---------------------------------------------
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		
		// The events argument is not used. Enablement depends only on whether the current
		// selection holds a domain object.
		setEnabled(!md.selection.isEmpty(IDomainObject.class));
	}
}
