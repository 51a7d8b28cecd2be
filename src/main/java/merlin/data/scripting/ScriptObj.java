/*
 * Holds a named script source as a model element and exposes the name and script through the
 * generic property accessors, so editors can read and write them by key. Every setter raises a
 * change event. Undo snapshots come from a clone, and restoreFrom copies both fields back through
 * the setters so that listeners are notified. getJson wraps the Base64-encoded script and its name
 * in a one-element "custom-scripts" array.
 */
package merlin.data.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IRestorable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ScriptObj extends AMerlinObj implements ICompElement, Cloneable, IRestorable, IGetJson {
	static final long serialVersionUID = 1;

	public static final Object PROP_NAME = "ScriptObj.Name";
	/**
	 * Only the script is listed in PROP_TYPES, so getPropTypes does not report PROP_NAME even
	 * though setProperty and getProperty accept it.
	 */
	public static final DisplayProp<String> PROP_SCRIPT = DisplayProps.build("ScriptObj.Script", "", Intl.intl("Javascript"), "")
			.attrMarkScenarioSupported().attrToProp();
	public static final PropertyDefs<ScriptObj> PROP_TYPES = new PropertyDefs<>(ScriptObj.class, List.of(), PROP_SCRIPT);

	private String d_name = "";
	private String d_script = "";

	public ScriptObj() {
		super();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	@Override
	public void restoreFrom(Object obj) {
		// Expects the object that getRestoreObj produced; any other type throws ClassCastException
		// at this cast.
		ScriptObj c = (ScriptObj) obj;
		setName(c.d_name);
		setScript(c.d_script);
	}

	@Override
	public Object getRestoreObj() {
		return this.clone();
	}
	
	@Override 
	public ScriptObj clone() {
		return (ScriptObj) super.clone();
	}

	public void setScript(String src) {
		d_script = src;
		changedEvt();
	}

	public String getScript() {
		return d_script;
	}

	@Override
	public String getJson() {
		JSONObject obj = new JSONObject();
		// getBytes uses the platform default charset, so the encoded bytes of non-ASCII script
		// text depend on that setting.
		String encoded = Base64.getEncoder().encodeToString(d_script.getBytes());
		obj.put("src_base64", encoded);
		obj.put("name", getName());
		JSONArray list = new JSONArray();
		list.add(obj);
		JSONObject obj2 = new JSONObject();
		obj2.put("custom-scripts", list);
		return obj2.toJSONString();
	}

	@Override
	public String getName() {
		return d_name;
	}
	
	@Override
	public void setName(String name) {
		d_name = name;
		changedEvt(PROP_NAME);
	}

	@Override
	public PropertyDefs<ScriptObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Keys are matched by identity against the static constants, and unknown keys are ignored.
		// A value that is not a String throws ClassCastException.
		if (property == PROP_NAME)
			setName((String) value);

		if (property == PROP_SCRIPT)
			setScript((String) value);
	}

	@Override
	public Object getProperty(Object property) {
		if (property == PROP_NAME) {
			return getName();
		}

		if (property == PROP_SCRIPT) {
			return getScript();
		}
		
		return ICompElement.NOT_SUPPORTED;
	}
	
}
