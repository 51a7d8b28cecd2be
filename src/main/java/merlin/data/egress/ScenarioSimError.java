/*
 * Pairs a SimError with its Scenario: warning info of type WARNINGINFO_SCENARIO gives the
 * HTML-escaped scenario name, and every other type is delegated to the wrapped error.
 */
package merlin.data.egress;

import merlin.data.scenario.Scenario;
import merlin.gui.guiUtil;

import thunderheadeng.util.IWarning;

/** A SimError that also includes its Scenario. */
public class ScenarioSimError implements IWarning
{
	public static final int WARNINGINFO_SCENARIO = 3;
	
	public final Scenario scenario;
	public final SimError error;
	
	public ScenarioSimError(Scenario scenario, SimError error)
	{
		this.scenario = scenario;
		this.error = error;
	}
	
	/////////// IWarning Methods ///////////
	@Override
	public Comparable<?> getWarningInfo(int type)
	{
		if (type == WARNINGINFO_SCENARIO)
		{
			return guiUtil.escapeHTML(scenario.getName());
		}
		// default behavior
		return error.getWarningInfo(type);
	}
}
