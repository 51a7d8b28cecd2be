package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;

import thunderheadeng.util.Events;

/**
 * Builds a {@link JoinOccGroup} action that joins or leads the chosen occupant group.
 */
public class OccGroupBuilder extends ABehaviorActionBuilder {
    /**
     * Fired when the group changes, followed by VALIDITY.
     */
    public static final Object GROUP_CHANGED = "OccGroupBuilder.GROUP_CHANGED";

    private final JoinOccGroup.Type d_type;
    private OccGroupObj d_group;

    /**
     * @param type whether the action joins the group or leads it
     */
    public OccGroupBuilder(MerlinData md, JoinOccGroup.Type type) {
        super(md);
        d_type = type;
        // Observes model events so that a removed group can be cleared in update.
        md.getEvents().addObserver(this);
    }

    public OccGroupObj getGroup() {
        return d_group;
    }

    public void setGroup(OccGroupObj group) {
        // Compared by identity; setting the same group fires nothing.
        if (group == d_group) {
            return;
        }
        d_group = group;
        firePropChanged(GROUP_CHANGED);
        firePropChanged(VALIDITY);
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        return d_group != null;
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return create(md).mustBeLast();
    }

    @Override
    protected String getName(MerlinData md) {
        return create(md).getName();
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        // getName and mustBeLast call this, so each of them makes a new action.
        return new JoinOccGroup(d_group, d_type);
    }

    /**
     * A group removed from the model is no longer offered.
     */
    @Override
    public void update(Events events) {
        super.update(events);

        if (events != null && d_group != null && events.getEvents(OccGroupObj.class).getRemovedObjs().contains(d_group)) {
            // This fires GROUP_CHANGED and VALIDITY and leaves the builder invalid.
            setGroup(null);
        }
    }
}
