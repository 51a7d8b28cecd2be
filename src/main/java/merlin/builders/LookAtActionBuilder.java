package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAt;
import merlin.data.tag.TagsUtil;

/**
 * Builds a {@link LookAt} action. As for {@link GotoOccActionBuilder}, the occupants are found by
 * tags held as names, which become tag objects of the model (created when missing) only when the
 * action is added.
 */
public class LookAtActionBuilder extends GotoOccActionBuilder {
    /**
     * Inherits STR_TAGS, the property filter, the rule that at least one tag is needed, and never
     * being last.
     */
    public LookAtActionBuilder(MerlinData md) {
        super(md);
    }

    /**
     * Named from the tag names, so no tag object is created just to show the name.
     */
    @Override
    protected String getName(MerlinData md) {
        return LookAt.formatName(get(LookAt.PROP_TAG_LOGIC), get(STR_TAGS));
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        LookAt action = new LookAt();
        action.set(LookAt.PROP_TAG_LOGIC, get(LookAt.PROP_TAG_LOGIC));
        action.set(LookAt.PROP_DIST_PREF, get(LookAt.PROP_DIST_PREF));
        // As in GotoOcc, tags missing from md are created. Only tag logic and distance preference
        // are copied besides the tags.
        action.set(LookAt.PROP_TAGS, TagsUtil.getOrCreateTags(get(STR_TAGS), md));
        return action;
    }
}
