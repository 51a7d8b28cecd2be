/*
 * Holds one JSON text string as a model element and exposes it through the property system under
 * PROP_JSON. Undo works by cloning a snapshot in getRestoreObj and copying its text back through
 * restoreFrom.
 */
package merlin.data;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

/** Simple JSON object. */
public class JsonObj extends AMerlinObj implements ICompElement, Cloneable, IRestorable, IGetJson {
  static final long serialVersionUID = 1L;

  /** The JSON text property. */
  public static final DisplayProp<String> PROP_JSON = //
      DisplayProps.build("JsonObj.JSON", "", Intl.intl("JSON Text"), "").attrMarkScenarioSupported()
          .attrToProp();
  /** List of properties applying to this class. */
  public static final PropertyDefs<JsonObj> PROP_TYPES =
      new PropertyDefs<>(JsonObj.class, List.of(), PROP_JSON);

  /** The json. */
  private String d_json = "";

  @Override
  public void restoreFrom(Object obj) {
    // Restoring goes through setJson, so listeners get a change event just as for an edit.
    JsonObj c = (JsonObj) obj;
    setJson(c.d_json);
  }

  @Override
  public Object getRestoreObj() {
    // A shallow copy is enough for the snapshot because the only state is an immutable string.
    return clone();
  }

  @Override
  public JsonObj clone() {
    return (JsonObj) super.clone();
  }

  /**
   * Set the json.
   *
   * @param json new json
   */
  public void setJson(String json) {
    // There is no equality check, so setting the same text still fires a change event.
    d_json = json;
    changedEvt();
  }

  @Override
  public String getJson() {
    return d_json;
  }

  // no name support
  @Override
  public String getName() {
    return "Json";
  }

  /**
   * Does nothing, which matches isSetNameSupported returning false.
   */
  @Override
  public void setName(String name) {}

  @Override
  public boolean isSetNameSupported() {
    return false;
  }

  @Override
  public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int options) {
    return PROP_TYPES.props();
  }

  @Override
  public <T> void setProperty(Object property, T value) {
    // Any other property is silently ignored.
    if (property == PROP_JSON) setJson((String) value);
  }

  @Override
  public Object getProperty(Object property) {
    if (property == PROP_JSON) return getJson();
    return NOT_SUPPORTED;
  }
}
