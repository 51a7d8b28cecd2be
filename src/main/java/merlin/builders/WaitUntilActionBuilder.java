package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * Builds a {@link WaitUntil} action from the time source set by the panel.
 */
public class WaitUntilActionBuilder extends ABehaviorActionBuilder {
    public static final Object TRIGGER_TIME_CHANGED = "WaitUntilActionBuilder.TRIGGER_TIME_CHANGED";

    /**
     * Starts as a single time one minute into the simulation.
     */
    private IWaitUntilSrc d_waitSrc = new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve<>(new UnitDouble(60.0, SI.SECOND)));

    public WaitUntilActionBuilder(MerlinData md) {
        super(md);
    }

    public IWaitUntilSrc getWaitSrc() {
        return d_waitSrc;
    }

    /**
     * A null source is ignored, since the action needs a time to wait for.
     */
    public void setWaitSrc(IWaitUntilSrc waitSrc) {
        // An equal source is not stored again and raises no events.
        if (waitSrc == null || waitSrc.equals(d_waitSrc)) {
            return;
        }
        d_waitSrc = waitSrc;
        // The source change is reported before the validity change.
        firePropChanged(TRIGGER_TIME_CHANGED);
        firePropChanged(VALIDITY);
    }

    /**
     * The time source is kept for the next action.
     */
    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        return d_waitSrc != null;
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        // Builds a WaitUntil from the current source just to ask it, so this follows what
        // WaitUntil reports.
        return create(md).mustBeLast();
    }

    @Override
    protected String getName(MerlinData md) {
        // The name also comes from a WaitUntil built from the current source.
        return create(md).getName();
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        return new WaitUntil(d_waitSrc);
    }
}
