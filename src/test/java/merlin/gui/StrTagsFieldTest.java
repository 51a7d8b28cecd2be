package merlin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.tag.TagsUtil;

/** The tags field of profiles and occupants: typed text becomes a set of tags. */
class StrTagsFieldTest {
    /**
     * commitEdit throws ParseException when the text is refused, so the value is only read once
     * the text has been accepted.
     */
    private static Set<String> commit(StrTagsField field, String text) throws ParseException {
        field.setText(text);
        field.commitEdit();
        return field.getValue();
    }

    @Test
    void readsSpaceSeparatedTagsInOrderWithoutRepeats() throws Exception {
        // Spaces and tabs both separate, blanks at either end are dropped, and the repeated exit
        // is kept once, in first-seen order.
        assertEquals(List.of("exit", "stairs"), List.copyOf(commit(new StrTagsField(), "  exit stairs\texit ")));
    }

    @Test
    void reservedTagsOnlyWhereAllowed() throws Exception {
        String reserved = "safe";
        assertThrows(ParseException.class, () -> commit(new StrTagsField(), reserved));
        // Only the field made with true accepts a reserved tag.
        assertEquals(Set.of(reserved), commit(new StrTagsField(true), reserved));
    }

    @Test
    void emptyTextOnlyWhereAllowed() throws Exception {
        StrTagsField field = new StrTagsField();
        // Empty is allowed by default, and blank text then gives the empty set.
        assertEquals(Set.of(), commit(field, " "));
        field.setEmptyAllowed(false);
        assertThrows(ParseException.class, () -> commit(field, " "));
    }

    /** Tags typed in two cases are one tag of the model, and the model's tags can still be looked up. */
    @Test
    void tagsTypedInTwoCasesMakeOneTag() throws Exception {
        MerlinData md = new MerlinData(false);
        Set<String> typed = commit(new StrTagsField(), "Exit EXIT");
        md.ui(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                // Whatever case the tags were typed in, each lookup yields one tag.
                assertEquals(1, TagsUtil.getOrCreateTags(typed, md).size());
                assertEquals(1, TagsUtil.getOrCreateTags(Set.of("exit"), md).size());
            }
        });
    }
}
