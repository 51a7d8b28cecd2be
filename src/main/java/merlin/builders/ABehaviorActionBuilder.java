/*
 * Base for editors that build one behavior action and insert it into the selected behavior.
 * Selection changes set the target behavior and the action to insert after, and builders fire
 * property events (behavior changed, validity, cancelled, committed) to their listeners. commit
 * runs an undoable operation that may first ask to replace an existing must-be-last action.
 * Subclasses supply validity, name, last-ness, creation and resetting of their own fields. A
 * delayed-commit hook set just before commit runs inside the same undo step, ahead of create.
 */
package merlin.builders;

import java.awt.Component;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

public abstract class ABehaviorActionBuilder extends MerlinProps implements IEventObserver
{
  public static final Object BEHAVIOR_CHANGED = "ABehaviorActionBuilder.BEHAVIOR_CHANGED";
  public static final Object COMMITTED = "ABehaviorActionBuilder.COMMITTED";
  public static final Object CANCELLED = "ABehaviorActionBuilder.CANCELLED";
  public static final Object VALIDITY = "ABehaviorActionBuilder.VALID";
  private final MerlinData d_data;
  
  private Behavior d_currentBehavior;
  private IBehaviorAction d_insertAfterAction;
  /**
   * Decides which property changes also fire VALIDITY; the one-argument constructor rejects every
   * property, so those builders never fire it from set.
   */
  private final Predicate<Object> d_validityProps;
  /**
   * Starts as a no-op so commit can always call it.
   */
  private BiConsumer<MerlinData, ? super ABehaviorActionBuilder> d_delayedCommit = (md, b)->{};

  public ABehaviorActionBuilder(MerlinData md)
  {
    this(md, Filters.rejectAll());
  }

  public ABehaviorActionBuilder(MerlinData md, Predicate<Object> validityProps)
  {
    d_data = md;
    d_validityProps = validityProps;
    // Registers with SelectionObserver for Behavior and IBehaviorAction selections; update then
    // recomputes the target.
    SelectionObserver.add(this, Behavior.class, IBehaviorAction.class);
  }

  @Override
  public <T> void set(IPropertySet.Prop<T> prop, T val)
  {
    pause();
    try
    {
      super.set(prop, val);
      if (!d_validityProps.test(prop)) return;
      // VALIDITY fires only for filtered properties and only if the lock is obtained; release sits
      // in finally so a throwing listener cannot leave the builder locked.
      if (lock())
      {
        try
        {
          firePropChanged(VALIDITY);
        }
        finally
        {
          release();
        }
      }
    }
    finally
    {
      resume();
    }
  }

  /**
   * Sets the delayed commit action. Any delayed
   * commit action must be set immediately before commit so it will be
   * performed.
   */
  public void setDelayedCommit(BiConsumer<MerlinData, ? super ABehaviorActionBuilder> commit)
  {
    d_delayedCommit = commit;
  }

  /**
   * Resets any locally defined parameters.
   */
  protected abstract void reset();

  public abstract boolean isValid();
  
  protected abstract boolean mustBeLast(MerlinData md);

  protected abstract String getName(MerlinData md);

  protected abstract IBehaviorAction create(MerlinData md);

  @Override
  public void update(Events events)
  {
    // Unless one of the two kinds is exclusively selected, both stay null and the target is
    // cleared.
    Behavior behavior = null;
    IBehaviorAction action = null;

    if (d_data.selection.isExclusive(Behavior.class))
    {
      behavior = d_data.selection.getSelected(Behavior.class).iterator().next();
    }
    else if (d_data.selection.isExclusive(IBehaviorAction.class))
    {
      action = d_data.selection.getSelected(IBehaviorAction.class).iterator().next();
      // Selecting an action targets its parent behavior and inserts after that action.
      behavior = (Behavior) d_data.hierarchy.getParent(action);
    }

    setCurrentBehavior(behavior, action);
  }

  protected void setCurrentBehavior(Behavior behavior, IBehaviorAction insertAfterAction)
  {
    // If the lock is not obtained, nothing is stored and no event fires.
    if (!lock()) return;

    d_currentBehavior = behavior;
    d_insertAfterAction = insertAfterAction;

    //fire update
    firePropChanged(BEHAVIOR_CHANGED);

    release();
  }

  public Behavior getCurrentBehavior()
  {
    return d_currentBehavior;
  }

  public IBehaviorAction getInsertAfterAction()
  {
    return d_insertAfterAction;
  }

  public void cancel()
  {
    reset();
    firePropChanged(CANCELLED);
  }

  protected boolean validate(Component c)
  {
    return true;
  }

  public void commit(Component c)
  {
    // Needs a current behavior, then stops quietly if isValid or validate(c) refuses.
    assert d_currentBehavior != null;
    if (!isValid()) return;
    if (!validate(c)) return;

    AMerlinOp op = new AMerlinOp()
    {
      @Override
      public void run(MerlinApp app, MerlinData md)
      {
        //see if any action must replace previous last action
        IBehaviorAction existingLastAction = d_currentBehavior.flatten(IBehaviorAction.class, ba -> ba.mustBeLast())
          .stream().findAny().orElse(null);
        // The user is asked only when the new action must be last and the behavior already holds
        // such an action; Cancel returns before the lock is taken, so nothing changes.
        if (ABehaviorActionBuilder.this.mustBeLast(md) && existingLastAction != null)
        {
          //confirm replace
          boolean add = md.ui(() ->
          {
            int choice = JOptionPane.showConfirmDialog(app.getActiveFrame(),
              String.format(Intl.intl("The new action, \"%1$s\", will replace \"%2$s\"."), ABehaviorActionBuilder.this.getName(md),
                existingLastAction.getName()), Intl.intl("Delete Existing Action?"), JOptionPane.OK_CANCEL_OPTION);
            return choice == JOptionPane.OK_OPTION;
          });

          if (!add) return;
        }

        //construct new action
        try (MerlinData.WriteLock lock = md.lockWrite())
        {
          // Undo.begin and Undo.end wrap the delayed commit, the delete of the old last action and
          // the insert, so one undo reverts them together.
          Undo.begin(Intl.intl("Add Action"));

          //execute any delayed action, must do this before creating action
          d_delayedCommit.accept(md, ABehaviorActionBuilder.this);

          //create action
          IBehaviorAction newAction = ABehaviorActionBuilder.this.create(md);

          //get insert index
          int ix;
          if (newAction.mustBeLast())
          {
            if (existingLastAction != null)
              Delete.headlessDelete(md, Sets.fromArrayLIHS(existingLastAction), true);

            // The index is taken after the delete, so the new action goes at the end of the
            // remaining members.
            ix = d_currentBehavior.getMembers().size();
          }
          else
          {
            // An action selected at index 2 puts the new one at 3.
            ix = d_currentBehavior.indexOf(d_insertAfterAction) + 1;
          }

          //add action
          AddObject.add(md, d_currentBehavior, ix, newAction);

          Undo.end(md);
        }

        // Builder fields are reset only after a successful add, not when the replace prompt is
        // cancelled.
        ABehaviorActionBuilder.this.reset();
      }
    };

    UIHook.run(c, "ABehaviorActionBuilder.commit", op, 4);
    // Fired once UIHook.run returns, without checking whether the op added anything.
    firePropChanged(COMMITTED);
  }
}
