/*
 * Pastes objects whose top-level data root is the attractor root composite. getPasteLocation adds
 * the predefined attractor or template composite matching the pasted type to the selected leaves,
 * then lets CopyPasteUtil pick the best target. pasteApply then gives each entry a name unique
 * among its target's named members, deserializes it into that target, and reports it as pasted.
 * Paste hints are always empty defaults.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class AttractorPasteHandler implements PasteHandler
{
	@Override
	public boolean isHandlerFor(IDomainObject pasteObj, String mdRootField)
	{
		// handles 1st level of attractor composites 
		return AttractorRootComp.class.getName().equals(mdRootField);
	}

	@Override
	public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj)
	{
		return new PasteHints();
	}

	@Override
	public IDomainObject getPasteLocation(
		MerlinData md, Composite<ICompElement> defaultRoot, IDomainObject pasteObj,
		Collection<Composite<ICompElement>> selectedComposites, 
		Collection<IMerlinObj> selectedLeaves)
	{
		// Copied so that the caller's selection collection is not changed when the extra candidate
		// is added.
		List<IMerlinObj> candidateLeaves = new ArrayList<>(selectedLeaves);
		// always add a predefined composite for specific attractor types, as we will be able to find the nearest match
		if (pasteObj instanceof Attractor)
		{
			// add static sublist for corresponding type
			Attractor at = (Attractor)pasteObj;
			// A template attractor goes toward the template composite, any other attractor toward
			// the regular one.
			Composite<?> secondLevelRoot = at.isTemplate() ? md.attractorTemplates : md.attractors;
			candidateLeaves.add(secondLevelRoot);
		}
		else if (pasteObj instanceof AttractorTemplateComp)
		{
			// add template composite
			candidateLeaves.add(md.attractorTemplates);
		}
		else if (pasteObj instanceof AttractorComp)
		{
			// add regular attractors composite
			candidateLeaves.add(md.attractors);
		}

		return CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, candidateLeaves);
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
			// The cast assumes getPasteLocation returned a composite.
			Composite<ICompElement> insertRoot = (Composite<ICompElement>)entry.pasteLoc();

			// ensure names are unique----------------------------------
			@SuppressWarnings({"rawtypes", "unchecked"})
			Collection<INamed> nameSibs = (Collection)insertRoot.getMembers(INamed.class);
			// Renaming happens before the paste, so the name is checked only against members that
			// already exist in the target.
			CopyPasteUtil.renamePasteObj(nameSibs, entry.pasteObj(), CopyPasteUtil.DEFAULT_NAME_GEN);

			// deserialize into current md------------------------------
			CopyPasteUtil.pasteIntoAndTransform(
				md, app, entry.pasteObj(), entry.hints(), allPastedObjs, insertRoot, -1, CopyPasteUtil.DEFAULT_NAME_GEN);

			allPastedObjs.accept(entry.pasteObj());
		}
	}
}
