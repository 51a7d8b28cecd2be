package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Builds a {@link Wait} action from the wait time set by the panel.
 */
public class WaitActionBuilder extends ABehaviorActionBuilder {
    public static final Object WAIT_TIME_CHANGED = "WaitActionBuilder.WAIT_TIME_CHANGED";

    /**
     * A new builder starts with a constant wait of 10 seconds.
     */
    private IDistributedVal<UnitDouble> d_waitTime = newDefWaitTime();

    public WaitActionBuilder(MerlinData md) {
        super(md);
    }

    private static IDistributedVal<UnitDouble> newDefWaitTime() {
        return new ConstantCurve<>(new UnitDouble(10.0, SI.SECOND));
    }

    public IDistributedVal<UnitDouble> getWaitTime() {
        return d_waitTime;
    }

    /**
     * A null time is ignored, since a wait action needs a time.
     */
    public void setWaitTime(IDistributedVal<UnitDouble> waitTime) {
        // An equal time is not stored again and raises no events.
        if (waitTime == null || waitTime.equals(d_waitTime)) {
            return;
        }
        d_waitTime = waitTime;
        // The time change is reported before the validity change.
        firePropChanged(WAIT_TIME_CHANGED);
        firePropChanged(VALIDITY);
    }

    /**
     * The wait time is kept for the next action.
     */
    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        return d_waitTime != null;
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        // Builds a Wait from the current time just to ask it, so this follows what Wait reports
        // for that time.
        return create(md).mustBeLast();
    }

    @Override
    protected String getName(MerlinData md) {
        // The name also comes from a Wait built from the current time.
        return create(md).getName();
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        return new Wait(d_waitTime);
    }
}
