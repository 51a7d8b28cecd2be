package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.scripting.ScriptObj;

/** Scripting tests: custom JavaScript run with the model. A script that ends the run at 10 s stops
 * it then, with the occupant still walking; a script that takes all influence from a trigger at
 * the start lets the occupant walk past the trigger.
 */
public class Scripting
{
	private static final String GROUP = "Scripting";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "end_at_10s", Scripting::endAt10, Prob.completed(0), Prob.endTime(9.9, 11)),
			// 19 m straight out, past the trigger
			new Prob(GROUP, "trigger_influence", Scripting::triggerInfluence, Prob.allCompleted(1),
					Prob.exitTime(15.5, 19.5)));
	}

	static void script(ProbModel m, String name, String src)
	{
		// Scripts run only once added to md.customScripts.
		ScriptObj script = new ScriptObj();
		script.setName(name);
		script.setScript(src);
		m.md.customScripts.add(script);
	}

	static void endAt10(ProbModel m)
	{
		m.room("Corridor", 0, 0, 40, 2);
		m.door("Exit", 40, 0, 40, 2);
		m.occ("P1", 0.5, 1);
		// The check runs on each update, so the run ends at the first update at or after 10 s,
		// hence the end window of 9.9 to 11 s. P1 has 39.5 m to walk, so it is still inside.
		script(m, "End", String.join("\n",
				"api.simctl.v1.addOnUpdate(function(t) {",
				"  if (t >= 10) api.simctl.v1.endSimulation();",
				"});"));
	}

	/** The room and trigger of {@link Attractors}, the trigger's influence set to nothing by the
	 * script. */
	static void triggerInfluence(ProbModel m)
	{
		// The script looks the trigger up by the name 'Trigger', so it depends on the name used in
		// Attractors.room.
		Attractors.room(m, 100);
		script(m, "No Influence", String.join("\n",
				"var trigger = api.triggers.v1.find('Trigger');",
				"api.triggers.v1.setInfluenceChance(trigger, 0.0);"));
	}
}
