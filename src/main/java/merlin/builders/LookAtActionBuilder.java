package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAt;
import merlin.data.tag.TagsUtil;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;

/**
 * Builds a {@link LookAt} action. The tags are held as names and become tag objects of the model
 * (created when missing) only when the action is added.
 */
public class LookAtActionBuilder extends ABehaviorActionBuilder {
    public static final IPropertySet.Prop<Set<String>> STR_TAGS =
            new IPropertySet.Prop<>("LookAtActionBuilder.STR_TAGS", Collections.emptySet());

    public LookAtActionBuilder(MerlinData md) {
        super(md, Filters.<Object>accept(STR_TAGS));
    }

    @Override
    protected void reset() {
    }

    /**
     * An occupant to look at is found by its tags, so at least one tag is needed.
     */
    @Override
    public boolean isValid() {
        Set<String> tags = get(STR_TAGS);
        return tags != null && !tags.isEmpty();
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return false;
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
        action.set(LookAt.PROP_TAGS, TagsUtil.getOrCreateTags(get(STR_TAGS), md));
        return action;
    }
}
