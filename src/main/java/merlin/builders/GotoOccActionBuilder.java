package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.tag.TagsUtil;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;

/**
 * Builds a {@link GotoOcc} action. The tags are held as names and become tag objects of the model
 * (created when missing) only when the action is added.
 */
public class GotoOccActionBuilder extends ABehaviorActionBuilder {
    /**
     * Defaults to an empty set, so the builder is invalid until a tag is named.
     */
    public static final IPropertySet.Prop<Set<String>> STR_TAGS =
            new IPropertySet.Prop<>("GotoOccActionBuilder.STR_TAGS", Collections.emptySet());

    public GotoOccActionBuilder(MerlinData md) {
        super(md, Filters.<Object>accept(STR_TAGS));
    }

    @Override
    protected void reset() {
    }

    /**
     * The occupant to go to is found by its tags, so at least one tag is needed.
     */
    @Override
    public boolean isValid() {
        Set<String> tags = get(STR_TAGS);
        // A null set counts as no tags.
        return tags != null && !tags.isEmpty();
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        // This action is never required to be last.
        return false;
    }

    /**
     * Named from the tag names, so no tag object is created just to show the name.
     */
    @Override
    protected String getName(MerlinData md) {
        return GotoOcc.formatName(get(GotoOcc.PROP_TAG_LOGIC), get(STR_TAGS));
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        GotoOcc action = new GotoOcc();
        action.set(GotoOcc.PROP_TAG_LOGIC, get(GotoOcc.PROP_TAG_LOGIC));
        action.set(GotoOcc.PROP_DIST_PREF, get(GotoOcc.PROP_DIST_PREF));
        action.set(GotoOcc.PROP_TRACKING, get(GotoOcc.PROP_TRACKING));
        action.set(GotoOcc.PROP_ARRIVAL_RADIUS, get(GotoOcc.PROP_ARRIVAL_RADIUS));
        action.set(GotoOcc.PROP_NO_OCCUPANTS, get(GotoOcc.PROP_NO_OCCUPANTS));
        action.set(GotoOcc.PROP_UNREACHABLE, get(GotoOcc.PROP_UNREACHABLE));
        // Tags missing from md are created here, which changes the model. getName does not call
        // create for that reason.
        action.set(GotoOcc.PROP_GOTO_TAGS, TagsUtil.getOrCreateTags(get(STR_TAGS), md));
        return action;
    }
}
