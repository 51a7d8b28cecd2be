/*
 * Pastes objects whose top-level data root is the behavior root. Each entry is deserialized into
 * its paste location. Behavior actions get an index chosen from whether they must stay last.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class BehaviorPasteHandler implements PasteHandler
{
	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootField)
	{
		return BehaviorRoot.class.getName().equals(mdRootField);
	}

	@Override
	public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj)
	{
		return new PasteHints();
	}
	
	@Override
	public void pasteApply(
		MerlinData md, 
		MerlinApp app, 
		Predicate<? super IDomainObject> isPasteObj, 
		Consumer<? super IDomainObject> allPastedObjs, 
		Consumer<? super Warning> warnings, 
		Collection<? extends PasteHandler.PasteEntry> entries)
	{
		for (PasteHandler.PasteEntry entry : entries)
		{
			Composite<ICompElement> insertRoot = (Composite<ICompElement>)entry.pasteLoc();
			// Anything that is not a behavior action keeps the default index -1.
			int insertIx = -1;
			if (entry.pasteObj() instanceof IBehaviorAction)
			{
				// actions that must be last go at the end, others before the last member
				IBehaviorAction action = (IBehaviorAction)entry.pasteObj();
				// With three members, a must-be-last action goes at index 3 and any other action
				// at index 2, just before the current last member. An empty root gives -1 for a
				// non-last action, the same as the default.
				insertIx = action.mustBeLast() ? insertRoot.getMembers().size() : insertRoot.getMembers().size() - 1;
			}

			// deserialize into current md------------------------------
			CopyPasteUtil.pasteIntoAndTransform(
				md, app, entry.pasteObj(), entry.hints(), allPastedObjs, insertRoot, insertIx, CopyPasteUtil.DEFAULT_NAME_GEN);

			allPastedObjs.accept(entry.pasteObj());
		}
	}
}
