/*
 * Appends the current behavior mode, Steering or SFPE, to a log parameter list, chosen by the
 * reactive-steering flag in the running app's simulation parameters.
 */
package merlin;

import java.util.List;

import merlin.data.SimParams;

import thunderheadeng.gui.IAdditionalLogParams;

public class AdditionalLogParams implements IAdditionalLogParams{
	/**
	 * Shared instance; the class holds no state, so one object serves every caller.
	 */
	public static final AdditionalLogParams INSTANCE = new AdditionalLogParams();

	@Override
	public void getAdditionalParams(List<String> params) {
		var behaviorType = MerlinApp.getApp().getData().simParams.get(SimParams.REACTIVE_STEERING) ? Intl.intl("Steering") : Intl.intl("SFPE");
		// The label and the mode name both pass through Intl.intl.
		params.add(Intl.intl("Behavior Mode") + ": " + behaviorType);
	}

}
