package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import merlin.data.AssistedEvacTeam;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.WaitForAssistance;

/** Test for assisted evacuation: a client who cannot move on their own waits for an assistant of
 * their team, who walks to them and takes them out; without an assistant the client stays put.
 */
public class AssistedEvacuation
{
	private static final String GROUP = "AssistedEvacuation";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "assisted", m -> room(m, true), Prob.allCompleted(2), Prob.occTime("Client", 12, 60)),
			new Prob(GROUP, "unassisted", m -> room(m, false), Prob.notCompleted("Client"), Prob.completed(0))
					.maxTime(60));
	}

	/** A room 16 m long, the client at its far end from the exit, and the assistant by the exit. */
	static void room(ProbModel m, boolean withAssistant)
	{
		m.room("Room", 0, 0, 16, 6);
		m.door("Exit", 16, 2.5, 16, 3.5);
		AssistedEvacTeam team = addTeam(m, "Team");
		OccProfile client = m.profile("Client");
		ProbModel.setFlag(client, OccProfile.PROP_REQUIRES_ASSISTANCE, true);
		// The client is 12 m from the assistant at x = 14, which gives the 12 s lower bound on the
		// client's time.
		m.occ("Client", client, m.behavior("Wait For Help", new WaitForAssistance(Set.of(team)), new GotoExits()), 2, 3);
		if (withAssistant)
			m.occ("Assistant", m.defProfile(), m.behavior("Help", new AssistOccupants(team), new GotoExits()), 14, 3);
	}

	/**
	 * This adds a named team to the model. AssistedEvacAwareness uses it too.
	 */
	static AssistedEvacTeam addTeam(ProbModel m, String name)
	{
		AssistedEvacTeam team = new AssistedEvacTeam();
		team.setName(name);
		m.md.assistedEvacTeams.add(team);
		return team;
	}
}
