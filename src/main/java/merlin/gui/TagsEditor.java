/*
 * Edits a set of Tag objects through a StrTagsField that holds their names as strings. d_value
 * changes only on setValue or commit. commit turns the field's strings into tags with
 * TagsUtil.getOrCreateTags against the MerlinData passed as domain. The editor is not live, so
 * formatNonLiveValue gives the field's current text form. Each commit from the field is relayed as
 * a "value" property change.
 */
package merlin.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;

import merlin.data.MerlinData;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;

public class TagsEditor implements IValEditor<Set<Tag>>, PropertyChangeListener
{
  private final StrTagsField d_strTagsFld;
  private Set<Tag> d_value = Collections.emptySet();

  public TagsEditor(boolean emptyAllowed)
  {
    this(newStrTagsField(emptyAllowed));
  }

  public TagsEditor(StrTagsField field)
  {
    d_strTagsFld = field;
    d_strTagsFld.setNullAllowed(true);

    d_strTagsFld.addValueCommitListener(this);
  }

  private static StrTagsField newStrTagsField(boolean emptyAllowed)
  {
    StrTagsField tags = new StrTagsField();
    tags.setEmptyAllowed(emptyAllowed);
    return tags;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Class<Set<Tag>> getType()
  {
    return (Class<Set<Tag>>)(Class<?>)Set.class;
  }

  @Override
  public Set<Tag> getValue()
  {
    return d_value;
  }

  @Override
  public boolean isLive()
  {
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String formatNonLiveValue()
  {
    Set<String> strTags = (Set<String>)d_strTagsFld.getValue();
    return StringTagsUtil.format(strTags);
  }

  @SuppressWarnings("unused")
  @Override
  public <DomainT extends Mediator> Set<Tag> commit(DomainT domain)
  {
    // A domain that is not MerlinData causes a ClassCastException here.
    MerlinData md = (MerlinData)domain;
    @SuppressWarnings("unchecked")
    Set<Tag> result = TagsUtil.getOrCreateTags((Set<String>)d_strTagsFld
                                                           .getValue() //strings
                                              , md);
    // Stores the resulting tags and writes their string form back into the field.
    setValue(result);
    d_strTagsFld.setModified(false);
    return result;
  }

  @Override
  public void setValue(Set<Tag> value)
  {
    d_value = value;

    // The listener is detached during the programmatic update so it does not relay a value change,
    // then attached again.
    d_strTagsFld.removeValueCommitListener(this);
    d_strTagsFld.setTypedValue(TagsUtil.tagsAsStrings(value));
    d_strTagsFld.addValueCommitListener(this);
  }

  @Override
  public JComponent getComponent()
  {
    return d_strTagsFld;
  }

  @Override
  public void add(GridBagHelper gb)
  {
    gb.add(d_strTagsFld);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // The old and new values always differ, so every field commit is passed on as a "value"
    // change.
    d_strTagsFld.firePropertyChange("value", false, true);
  }

}
