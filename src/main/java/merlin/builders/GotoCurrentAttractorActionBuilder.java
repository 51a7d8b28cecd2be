package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.IBehaviorAction;

/**
 * Builds a {@link GotoCurrentAttractor} action from the tracking, arrival radius and unreachable
 * settings set by the panel (valid, and last when the action must be, as other actions made with
 * their defaults).
 */
public class GotoCurrentAttractorActionBuilder extends DefaultActionBuilder {

    public GotoCurrentAttractorActionBuilder(MerlinData md) {
        // No function is passed because create is overridden, so the null function is never
        // applied.
        super(md, null);
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        // The inherited getName and mustBeLast call this, so they reflect the current panel
        // settings.
        GotoCurrentAttractor action = new GotoCurrentAttractor();
        action.set(GotoCurrentAttractor.PROP_TRACKING, get(GotoCurrentAttractor.PROP_TRACKING));
        action.set(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS, get(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS));
        action.set(GotoCurrentAttractor.PROP_UNREACHABLE, get(GotoCurrentAttractor.PROP_UNREACHABLE));
        return action;
    }
}
