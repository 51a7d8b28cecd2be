/*
 * A formatted text field for a set of tags typed as a space-separated list. TagFormat converts
 * between text and value through StringTagsUtil. Each TagFormatter also checks that a value
 * survives a format-then-parse round trip. The formatter factory pairs an edit formatter with a
 * display formatter, which alone shows and reads the "<mixed>" marker for null. The empty-allowed
 * and null-allowed flags are fixed inside the formats, so the factory is rebuilt whenever either
 * flag changes.
 */
package merlin.gui;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

import merlin.Intl;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.guiFormattedFld;

public class StrTagsField extends ValueField<Set<String>>
{
  private static final long serialVersionUID = 1L;

  private boolean d_emptyAllowed = true;
  private boolean d_nullAllowed  = false;

  private final boolean d_allowPredef;
  private final Set<String> d_predefTags;

  public StrTagsField()
  {
    this(false);
  }

  public StrTagsField(boolean allowPredef)
  {
    this(allowPredef, StringTagsUtil.getDefaultPredefTags());
  }

  public StrTagsField(boolean allowPredef, Set<String> predefTags)
  {
    // The first factory allows empty and forbids null, matching the initial field values.
    super(getFormatterFactory(true, false, allowPredef, predefTags)
         , Collections.<String>emptySet());

    d_allowPredef = allowPredef;
    d_predefTags = predefTags;

    setToolTipText(Intl.intl("Enter a space-separated list of tags."));
    setColumns(20);
    setAccurateValidate(true);
  }

  @Override
  public void setValue(/*XXX: allow mixed*/Object value)
  {
    super.setValue(value);
  }

  public void setEmptyAllowed(boolean allowed)
  {
    // Returns early when unchanged, which avoids rebuilding the formatter factory.
    if (d_emptyAllowed == allowed) return;
    d_emptyAllowed = allowed;
    updateFormatterFactory();
  }

  @Override
  public void setNullAllowed(boolean allowed)
  {
    if (allowed == d_nullAllowed) return;
    d_nullAllowed = allowed;
    updateFormatterFactory();
  }

  private void updateFormatterFactory()
  {
    setFormatterFactory(getFormatterFactory(d_emptyAllowed, d_nullAllowed
                                           , d_allowPredef, d_predefTags));
  }

  public boolean getNullAllowed()
  {
    return d_nullAllowed;
  }

  private static JFormattedTextField.AbstractFormatterFactory
    getFormatterFactory(boolean allowEmpty, boolean allowNull, boolean allowPredef
                       , Set<String> predefTags)
  {
    // The edit format shows null as empty text; the display format shows it as the mixed marker.
    TagFormat   editFormat = new TagFormat(allowPredef, allowEmpty, false, predefTags);
    TagFormatter defFormatter = new TagFormatter(editFormat, allowNull);
    TagFormat   displayFormat = new TagFormat(allowPredef, allowEmpty, true, predefTags);
    TagFormatter displayFormatter = new TagFormatter(displayFormat, allowNull);
    return new DefaultFormatterFactory(defFormatter, displayFormatter);
  }

  private static class TagFormat extends AFormat<Set<String>>
  {
    private static final long serialVersionUID = 1L;
    private static final String s_mixed = Intl.intl("<mixed>");

    private final boolean d_allowPredefs;
    private final Set<String> d_predefTags;
    private final boolean d_display;
    private final boolean d_allowEmpty;

    private TagFormat(boolean allowPredefs, boolean allowEmpty, boolean display
                     , Set<String> predefTags)
    {
      d_allowPredefs = allowPredefs;
      d_display = display;
      d_allowEmpty = allowEmpty;
      d_predefTags = predefTags;
    }

    protected Map<String, Set<String>> newAliasMap()
    {
      return new LinkedHashMap<>();
    }

    @Override
    protected Set<String> parse(String text) throws ParseException
    {
      // Only the display format maps the marker back to null; while editing, that text is parsed
      // as ordinary tags.
      if (d_display && text.equals(s_mixed))
        return null;
      else
        return StringTagsUtil.parse(text, d_allowEmpty, d_allowPredefs
                                   , d_predefTags);
    }

    @Override
    protected String toString(Set<String> val)
    {
      if (val == null) {
        if (d_display) return s_mixed;
        else           return "";
      }

      return StringTagsUtil.format(val);
    }
  } //end TagFormat class

  private static class TagFormatter extends guiFormattedFld.Formatter<Set<String>>
  {
    private static final long serialVersionUID = 1L;
    private final TagFormat d_tagFormat;

    public TagFormatter(TagFormat format, boolean allowNull)
    {
      super(format, allowNull);
      d_tagFormat = format;
    }

    @Override
    public void validateValue(Set<String> value) throws ParseException
    {
      // A ParseException from either the base check or the round trip rejects the value.
      super.validateValue(value);
      //make sure it can be transformed back into a value
      d_tagFormat.parse(d_tagFormat.format(value));
    }
  }

}
