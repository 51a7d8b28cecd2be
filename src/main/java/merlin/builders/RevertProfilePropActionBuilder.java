package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RevertProfileProp;

import thunderheadeng.util.Filters;

/**
 * Builds a {@link RevertProfileProp} action for the profile property set by the panel.
 */
public class RevertProfilePropActionBuilder extends ABehaviorActionBuilder {

    public RevertProfilePropActionBuilder(MerlinData md) {
        super(md, Filters.<Object>accept(RevertProfileProp.PROFILE_PROP));
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        // Invalid until a profile property is chosen.
        return get(RevertProfileProp.PROFILE_PROP) != null;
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
    @SuppressWarnings("unchecked")
    protected IBehaviorAction create(MerlinData md) {
        // The value type is taken as Object, so one builder serves properties of every value type.
        return new RevertProfileProp<>((IProfileProp<?, Object>) get(RevertProfileProp.PROFILE_PROP));
    }
}
