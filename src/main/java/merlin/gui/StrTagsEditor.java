/*
 * Wraps a StrTagsField as a live value editor for a set of tag strings. getValue and setValue go
 * straight to the field, and commit clears the field's modified flag and returns its current
 * value. Listener registration for any property name maps to the field's value-commit listeners.
 */
package merlin.gui;

import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;

public class StrTagsEditor implements IValEditor<Set<String>>
{
  private final StrTagsField d_tags;


  public StrTagsEditor(boolean emptyAllowed)
  {
    this(newTagsField(emptyAllowed));
  }

  public StrTagsEditor(StrTagsField field)
  {
    d_tags = field;
    // Null is allowed on whichever field is used, including one the caller passes in.
    d_tags.setNullAllowed(true);
  }

  private static StrTagsField newTagsField(boolean emptyAllowed)
  {
    StrTagsField tags = new StrTagsField();
    tags.setEmptyAllowed(emptyAllowed);
    return tags;
  }

  @Override
  public boolean isLive()
  {
    return true;
  }

  @Override
  public String formatNonLiveValue()
  {
    return "";
  }

  @SuppressWarnings("unused")
  @Override
  public <DomainT extends Mediator> Set<String> commit(DomainT domain)
  {
    d_tags.setModified(false);
    return getValue();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Class<Set<String>> getType()
  {
    // The double cast is needed because a class literal for Set<String> cannot be written.
    return (Class<Set<String>>)(Class<?>)Set.class;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Set<String> getValue()
  {
    return (Set<String>)d_tags.getValue();
  }

  @Override
  public void setValue(Set<String> value)
  {
    d_tags.setTypedValue(value);
  }

  @Override
  public JComponent getComponent()
  {
    return d_tags;
  }

  @Override
  public void add(GridBagHelper gb)
  {
    gb.add(d_tags);
  }

  @Override
  public void addListener(String prop, PropertyChangeListener listener)
  {
    // The property name is ignored; every listener is attached to the field's value-commit
    // listeners.
    d_tags.addValueCommitListener(listener);
  }

  @Override
  public void removeListener(String prop, PropertyChangeListener listener)
  {
    d_tags.removeValueCommitListener(listener);
  }

  @Override
  public PropertyChangeListener[] getListeners(String prop)
  {
    return d_tags.getValueCommitListeners();
  }
}
