/*
 * Gives every deep-selected orientable object a random orientation in degrees and records all
 * changes as one undoable step, under the data write lock. The objects' state is saved for undo
 * before any object changes. Each object then gets up to 400 random angles, checked by
 * isValidOrient; the first valid angle is applied. If none of the 400 is valid, the object keeps
 * its old orientation and a warning is logged. Selection events call update, which enables the
 * action only while the selection holds an orientable.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOrientable;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

public class RandomizeOrientAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new RandomizeOrientAction(), Intl.intl("Randomize Orientation,-,Randomizes the orientations of the selected occupants or occupant targets."));
	
	private static final Logger LOGGER = Logger.getLogger(RandomizeOrientAction.class.getName());
	/**
	 * The fixed seed gives the same sequence of angles in every run of the application, and one
	 * generator serves all invocations.
	 */
	private static final Random s_rand = new Random(176124713);
	
	
	public RandomizeOrientAction()
	{
		SelectionObserver.add(this, IOrientable.class);
		this.update(null);
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try(MerlinData.WriteLock lock = md.lockWrite())
		{
			Set<IOrientable> objs = md.selection.getDeepSelected(IOrientable.class);
			Undo.begin(Intl.intl("Randomize Orientation"));
			
			// save the objects so they can be undone
			Undo.insertUndoEntry_restore(md, theUtil.filter(objs, IRestorable.class));
			
			// randomize orientation a bunch of times. If we can't reorient it then give up and don't change it
			// there is also a timeout to prevent issues if there is a geometry with inordinately many issues
			ArrayList<IOrientable> toOrient = new ArrayList<>(objs);
			int attempts = 0;
			// The limit applies per object, so a run costs at most 400 validity checks times the
			// number of selected objects.
			int maxAttempts = 400;
			for(IOrientable orientable : toOrient)
			{
				while(attempts < maxAttempts)
				{
					++attempts;
					// nextDouble is in [0,1), so the angle falls in [-180,180); for example 0.75
					// gives 0.75*360-180 = 90 degrees.
					UnitDouble newOrient = new UnitDouble(s_rand.nextDouble()*360 - 180, NonSI.DEGREE_ANGLE);
					if(orientable.isValidOrient(newOrient))
					{
						orientable.setOrient(newOrient);
						break;
					}
					else
					{
						// This is true only on the last failed try, so the warning is logged once
						// per object that could not be reoriented.
						if(attempts >= maxAttempts)
							LOGGER.log(Level.WARNING, String.format("Unable to reorient %s due to overlapping geometry", orientable));
					}
				}
				// The counter is reset here so each object gets its own full budget, not what the
				// previous object left over.
				attempts = 0;
			}
			
			Undo.end(md);
		}
	}


	@Override
	public void update(Events events)
	{
		MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
		this.setEnabled(!sel.isDeepEmpty(IOrientable.class));
	}

}
