/*
 * A checklist dialog over object properties, in which each property is selected, semi-selected or
 * clear, used to pick which properties the active scenario customizes. The MixedOverrideState
 * overloads map overrides to the selected set and mixed properties to the semi-selected set. The
 * deprecated overrides point callers toward those overloads.
 */
package merlin.gui;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;

public class ScenarioSetupDlg extends ABooleanListDlg<IDisplayProp<?>> {
	private static final long serialVersionUID = 1L;
	
	public ScenarioSetupDlg(Window parent, int options, boolean showSelDef) {
		super(parent, Intl.intl("Scenario Setup"), Intl.intl("Object Properties"), Intl.intl("Select object properties to customize for the active scenario:"),
				options, showSelDef);
	}
	
	@Override
	public String format(IDisplayProp<?> mobj){
		return mobj.getDisplayName();
	}
	
	@Override
	@Deprecated
	public void setObjectSelectionState(Set<IDisplayProp<?>> selObjs) {
		super.setObjectSelectionState(selObjs);
	}

	@Override
	@Deprecated
	public void setObjectSelectionState(Set<IDisplayProp<?>> selObjs, Set<IDisplayProp<?>> semiSelObjs) {
		super.setObjectSelectionState(selObjs, semiSelObjs);
	}
	
	@Override
	public void setAvailObjs(List<IDisplayProp<?>> availObjs) {
		super.setAvailObjs(availObjs);
	}
	
	@Override
	@Deprecated
	public <T2> Set<T2> getSelectedObjs(Class<T2> clazz){
		return super.getSelectedObjs(clazz);
	}
	
	@Override
	@Deprecated
	public <T2> Set<T2> getSemiSelectedObjs(Class<T2> clazz){
		return super.getSemiSelectedObjs(clazz);
	}
	
	public void setObjectSelectionState(MixedOverrideState overrides) {
		// Overrides become fully selected and mixed properties become semi-selected.
		setObjectSelectionState(overrides.overrides(), overrides.mixed());
	}
	
	/**
	 * The base class returns sets typed by the raw IDisplayProp class, so they are cast through
	 * Set<?> to the wildcard element type.
	 */
	@SuppressWarnings("unchecked")
	public MixedOverrideState getObjectSelectionState() {
		return new MixedOverrideState((Set<IDisplayProp<?>>)(Set<?>)getSelectedObjs(IDisplayProp.class), 
				(Set<IDisplayProp<?>>)(Set<?>)getSemiSelectedObjs(IDisplayProp.class));
	}
}
