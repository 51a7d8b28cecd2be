package merlin.actions;

import java.util.Arrays;
import java.util.Collection;

import merlin.EntryPointFactory;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * Adds objects to a parent and selects them if the parent is shown in the tree view.
 * This is a utility class, and should probably never be used as an
 * IOp. 
 */
public class AddObject
{
	public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, int ix, T... objs) {
		add(md, parent, ix, Arrays.asList(objs));
	}
	public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, int ix,
			Collection<? extends ICompElement> objs)
	{
		// ix is the insertion position among the parent's members; perform() applies the insertion
		// and its result is recorded for undo.
		Undo.InsertOp<T> op = new Undo.InsertOp<>(parent, objs, ix);
		Undo.insertEntry(md, op.perform());
		
		// If the parent is not shown in the tree view, don't change
		// the selection.
		if(!EntryPointFactory.get(parent).tvEntryPoint.getShowInTree(md, parent)) return;
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(objs);
	}
	public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, Collection<? extends ICompElement> objs)
	{
		// Appends after the last current member.
		add(md, parent, parent.getMembers().size(), objs);
	}
}
