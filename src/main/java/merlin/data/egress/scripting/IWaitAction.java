/*
 * Common contract for behavior actions that make an occupant wait. It defines a scenario-supported
 * wait mode property that defaults to AVOID and is shown by the mode's name field, a property set
 * of name plus mode, and typed get/set accessors. By default these actions are not immediate.
 */
package merlin.data.egress.scripting;

import common.data.WaitMode;

import java.util.List;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;

public interface IWaitAction extends IBehaviorAction
{
	public static final DisplayProp<WaitMode> MODE = DisplayProps.build("IWaitAction.MODE", WaitMode.class, WaitMode.AVOID, //$NON-NLS-1$
			Intl.intl("Wait Mode"), Intl.intl("Defines how the occupant will wait during this action.")) //$NON-NLS-1$
		.attrMarkScenarioSupported()
		// format depends on mode
		.attrFormatValue(mode -> (((WaitMode) mode).name))
		.attrToProp();

	public static final PropertyDefs<IWaitAction> PROP_TYPES = new PropertyDefs<>(IWaitAction.class, List.of(),
			NamedMerlinObj.NAME, MODE);

	@Override default boolean isImmediate() {
		return false;
	}

	public <T> T get(IPropertySet.Prop<T> prop);

	public <T> void set(IPropertySet.Prop<T> prop, T value);


}
