package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.tag.TagsUtil;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;

/**
 * Builds a {@link ChangeTags} action. The tags are held as names and become tag objects of the
 * model (created when missing) only when the action is added.
 */
public class ChangeTagsActionBuilder extends ABehaviorActionBuilder {
    public static final IPropertySet.Prop<Set<String>> STR_TAGS =
            new IPropertySet.Prop<>("ChangeTagsActionBuilder.STR_TAGS", Collections.emptySet());

    public ChangeTagsActionBuilder(MerlinData md) {
        super(md, Filters.<Object>accept(ChangeTags.OPERATION, STR_TAGS));
    }

    @Override
    protected void reset() {
    }

    /**
     * Only an operation that may run without tags (setting the tags) accepts an empty set.
     */
    @Override
    public boolean isValid() {
        ChangeTags.Operation op = get(ChangeTags.OPERATION);
        Set<String> tags = get(STR_TAGS);
        // An operation that does not allow empty tags needs at least one name; a null operation or
        // tag set is never valid.
        return op != null && tags != null && (op.tagsCanBeEmpty || !tags.isEmpty());
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        // A tag change may be followed by other actions.
        return false;
    }

    /**
     * Named from the tag names, so no tag object is created just to show the name.
     */
    @Override
    protected String getName(MerlinData md) {
        return ChangeTags.formatName(get(ChangeTags.OPERATION), get(STR_TAGS));
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        // Tags missing from the model are created only here, when the action is actually made.
        return new ChangeTags(get(ChangeTags.OPERATION), TagsUtil.getOrCreateTags(get(STR_TAGS), md));
    }
}
