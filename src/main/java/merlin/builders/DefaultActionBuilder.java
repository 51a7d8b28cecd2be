package merlin.builders;

import java.util.function.Function;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;

/**
 * Builds an action made with its defaults (e.g. no target rooms yet): once created it is selected,
 * and the property panel edits its targets.
 */
public class DefaultActionBuilder extends ABehaviorActionBuilder {
    /**
     * Applied on every create, and getName and mustBeLast call create, so each call makes a new
     * action.
     */
    private final Function<MerlinData, ? extends IBehaviorAction> d_newAction;

    public DefaultActionBuilder(MerlinData md, Function<MerlinData, ? extends IBehaviorAction> newAction) {
        super(md);
        d_newAction = newAction;
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        // The action is made entirely from its defaults, so there is nothing to check.
        return true;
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
        return d_newAction.apply(md);
    }
}
