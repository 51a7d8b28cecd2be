/*
 * Renames the selected objects that can be renamed, either through a modal rename dialog or, from
 * other code, to one given name through the static rename method. Both paths build a RenameOp from
 * the objects and their new names, apply it, and push its reverse as one undo entry. The dialog is
 * given a callback that answers hierarchy, type, results-id, validation and name-group questions
 * from the data model and each object's entry point. A null new name means that object keeps its
 * name.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.RenameDialog;
import thunderheadeng.gui.RenameDialog.DefaultKeywordOpts;
import thunderheadeng.gui.RenameDialog.ICallback;
import thunderheadeng.gui.RenameDialog.KeywordInfo;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class RenameAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new RenameAction(), Intl.intl("&Rename...,-,Rename selected objects"));
	
	
	public RenameAction()
	{
		SelectionObserver.add(this, INamed.class);
		this.update(null);
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// Uses the same filtered selection as update, so the action should only run when this is
		// non-empty.
		Collection<INamed> objs = getRenameObjs(md);
		assert(!objs.isEmpty());
		
		INamed[] namedArr = theUtil.toArray(objs, INamed.class);
		ICallback<INamed> callback = getRenameCallback(md);
		List<KeywordInfo<INamed>> keywords = RenameDialog.getDefaultKeywords(callback, objs, s_allowedKeywords);
		
		RenameDialog<INamed> dlg = new RenameDialog<INamed>(app.getActiveFrame(), callback, keywords, objs);
		// Any dialog result other than 1 is treated as a cancel, and nothing changes.
		if(dlg.doModal() != 1)
			return;
		
		// Names are generated in the order of namedArr, so index i of the list belongs to
		// namedArr[i].
		List<String> newNames = dlg.generateNames(namedArr);
		if(newNames.isEmpty())
			return;
		
		try(MerlinData.WriteLock lock = md.lockWrite())
		{
			assert(newNames.size() == namedArr.length);
			
			// Pairs objects with names and drops null names; for example names [a, null, c] rename
			// only the objects at indexes 0 and 2.
			List<Pair<INamed, String>> entries = IntStream.range(0, namedArr.length)
					.filter(i -> newNames.get(i) != null)
					.mapToObj(i -> new Pair<>(namedArr[i], newNames.get(i)))
					.toList();
			
			List<INamed> filteredToRename = entries.stream().map(e -> e.v1).toList();
			List<String> filteredNewNames = entries.stream().map(e -> e.v2).toList();
			
			renameImpl(md, filteredToRename, filteredNewNames);
		}
	}
	
	private static RenameDialog.ICallback<INamed> getRenameCallback(MerlinData md)
	{
		return new RenameDialog.ICallback<>()
		{
			@Override
			public Object getRoot(INamed obj)
			{
				Object[] path = md.hierarchy.getPath(obj);
				// The root is the second element of the object's hierarchy path; a missing path or
				// one shorter than two gives null.
				return (path == null || path.length < 2) ? null : path[1];
			}
			
			public List<Object> flattenHierarchy(Object obj)
			{
				return MerlinUtil.flatten(md.hierarchy.getChildren(obj)).stream().toList();
			}
			
			public Object getParent(Object obj)
			{
				return md.hierarchy.getParent(obj);
			}
			
			public List<Object> getChildren(Object obj)
			{
				return md.hierarchy.getChildren(obj).stream().toList();
			}
			
			public String getName(Object obj)
			{
				return MerlinUtil.getName(obj);
			}
			
			@Override
			public String getTypeString(INamed obj)
			{
				return EntryPointFactory.get(obj).getTypeString(md, obj);
			}
			
			@Override
			public OptionalLong getResultsId(INamed obj)
			{
				if(obj instanceof IMerlinObj iobj)
				{
					long id = iobj.getResultsId();
					// A results id of -1 means the object has no results id, so it becomes an
					// empty OptionalLong.
					return (id == -1L) ? OptionalLong.empty() : OptionalLong.of(id);
				}
				else
				{
					return OptionalLong.empty();
				}
			}
			
			@Override
			public Predicate<String> getNameValidator(INamed obj)
			{
				return EntryPointFactory.get(obj).getNameValidator(md, obj);
			}
			
			@Override
			public Object getUniqueNameGroup(INamed obj)
			{
				return EntryPointFactory.get(obj).getUniqueNameGroup(md, obj);
			}
			
			public Collection<?> getGroupObjs(Object token)
			{
				// Only tokens that are EntryPoint.INameGroup list members; any other token has an
				// empty group.
				return (token instanceof EntryPoint.INameGroup) ? ((EntryPoint.INameGroup)token).get(md) : Collections.emptyList();
			}
		};
	}
	
	
	/**
	 * The caller must hold the write lock; an empty list adds no undo entry.
	 */
	private static void renameImpl(MerlinData md, List<? extends INamed> objs, List<String> newNames)
	{
		if(objs.isEmpty()) return;
		Undo.begin(Intl.intl("Rename"));
		RenameOp op = new RenameOp(objs, newNames, true);
		op.perform();
		Undo.insertEntry(md, op.getReverseOp());
		Undo.end(md);
	}
	
	/**
	 * Returns true when there is nothing to rename or when every object was renamed. It returns
	 * false when validation is cancelled or at least one object was dropped for a null name.
	 */
	public static boolean rename(final MerlinData md, final Window parent, final Collection<? extends INamed> objs, final String newName)
	{
		if(objs.isEmpty()) return true;
		
		Optional<Function<? super INamed,String>> validatedResult = RenameDialog.validateNames(parent, getRenameCallback(md), objs, o -> newName);
		if(validatedResult.isEmpty()) return false;
		Function<? super INamed,String> namesFunc = validatedResult.get();
		// Objects whose validated name is null are left out and keep their names.
		IFilteredCollection<? extends INamed> renObjs = theUtil.filter(objs, o -> namesFunc.apply(o) != null);
		
		if(renObjs.isEmpty()) return false;
		List<String> newNames = renObjs.stream().map(namesFunc).toList();
		
		Undo.begin(Intl.intl("Rename"));
		RenameOp op = new RenameOp(new ArrayList<INamed>(renObjs), newNames, true);
		op.perform();
		Undo.insertEntry(md, op.getReverseOp());
		Undo.end(md);
		
		// For example, with 3 objects and 1 left out, 2 are renamed and the result is false.
		return (renObjs.size() == objs.size());
	}
	
	
	
	
	/**
	 * An undoable rename that holds the objects, their names taken at construction, and the new
	 * names, all matched by index. In ascending mode it applies new names first to last; in the
	 * other mode it restores old names last to first.
	 */
	private static class RenameOp implements Undo.UndoOp, Cloneable
	{
		private final List<? extends INamed> d_objs;
		private final List<String> d_oldNames;
		private final List<String> d_newNames;
		private boolean d_ascend;
		
		public RenameOp(List<? extends INamed> objs, List<String> newNames, boolean ascend)
		{
			d_objs = objs;
			d_oldNames = new ArrayList<>(objs.size());
			for(INamed obj : objs)
			{
				// Floors record their base name rather than getName, because undo passes the
				// recorded value back through setName.
				if(obj instanceof Floor)
					d_oldNames.add(((Floor)obj).getBaseName());
				else
					d_oldNames.add(obj.getName());
			}
			
			d_newNames = newNames;
			d_ascend = ascend;
		}
		
		/**
		 * The clone shares the same lists and differs only in direction, so applying it undoes or
		 * redoes this operation.
		 */
		private Undo.UndoOp getReverseOp()
		{
			try
			{
				RenameOp clone = (RenameOp)this.clone();
				clone.d_ascend = !clone.d_ascend;
				return clone;
			}
			catch (CloneNotSupportedException e)
			{
				return null;
			}
		}
		
		@Override
		public Undo.UndoOp perform()
		{
			// The reverse is taken before renaming and returned, so the caller can push it to undo
			// or redo.
			Undo.UndoOp undo = this.getReverseOp();
			
			if(d_ascend)
			{
				// in ascending sense, rename from first to last
				for(int m = 0; m < d_objs.size(); ++m)
				{
					INamed obj = d_objs.get(m);
					obj.setName(d_newNames.get(m));
				}
			}
			else
			{
				// rename from last to first
				for(int m = d_objs.size() - 1; m >= 0; --m)
				{
					INamed obj = d_objs.get(m);
					String oldName = d_oldNames.get(m);
					obj.setName(oldName);
				}
			}
			
			return undo;
		}

		@Override
		public boolean isMajor()
		{
			return true;
		}
	}
	
	
	/**
	 * Every default rename keyword is allowed except SELECTION_IX.
	 */
	private static final EnumSet<DefaultKeywordOpts> s_allowedKeywords = EnumSet.complementOf(EnumSet.of(DefaultKeywordOpts.SELECTION_IX));
	
	/**
	 * Whether an object can be renamed is decided by its tree-view entry point.
	 */
	public static Predicate<INamed> getIsRenameableFilter(MerlinData md) { return (named -> EntryPointFactory.get(named).tvEntryPoint.canRename(md, named)); }
	
	private static boolean testShouldEnable(MerlinData md, Collection<INamed> selected) { return !selected.isEmpty(); }
	
	
	/**
	 * This uses the direct selection filtered for renameable objects, not the deep selection the
	 * other actions use.
	 */
	private static Collection<INamed> getRenameObjs(MerlinData md)
	{
		return md.selection.get(INamed.class, getIsRenameableFilter(md));
	}
	
	
	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getAppData();
		this.setEnabled(testShouldEnable(md, getRenameObjs(md)));
	}

}
