package inferno.test.probs;

import common.data.ClientAwareness;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import merlin.data.AssistedEvacTeam;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.WaitForAssistance;

/** Test for the awareness attribute of the assist action: an assistant aware of clients
 * everywhere fetches a client from the next room; one aware only of clients in its starting room
 * does not, and leaves on its own.
 */
public class AssistedEvacAwareness
{
	private static final String GROUP = "AssistedEvacAwareness";

	public static List<Prob> getTestProbs()
	{
		// Back Door is used 2 to 4 times: the assistant going in and the pair coming out. When the
		// client is never fetched, the 90 s limit ends the run.
		return List.of(
			new Prob(GROUP, "global", m -> rooms(m, ClientAwareness.GLOBAL), Prob.allCompleted(2),
					Prob.usage("Back Door", 2, 4), Prob.occTime("Client", 12, 90)),
			new Prob(GROUP, "starting_room", m -> rooms(m, ClientAwareness.STARTING_ROOM), Prob.completed(1),
					Prob.notCompleted("Client"), Prob.occTime("Assistant", 1, 15))
					.maxTime(90));
	}

	/** The client in a back room, the assistant in the front room by the exit. */
	static void rooms(ProbModel m, ClientAwareness awareness)
	{
		m.room("Front", 0, 0, 10, 6);
		m.room("Back", 0, 6, 10, 12);
		// This door is on the wall y = 6 that both rooms share, so it joins them rather than being
		// an exit.
		m.door("Back Door", 4.5, 6, 5.5, 6);
		m.door("Exit", 10, 2.5, 10, 3.5);
		AssistedEvacTeam team = AssistedEvacuation.addTeam(m, "Team");
		OccProfile client = m.profile("Client");
		ProbModel.setFlag(client, OccProfile.PROP_REQUIRES_ASSISTANCE, true);
		// The client is in the back room, away from the assistant's starting room.
		m.occ("Client", client, m.behavior("Wait For Help", new WaitForAssistance(Set.of(team)), new GotoExits()), 2, 10);
		AssistOccupants assist = new AssistOccupants(team);
		assist.set(AssistOccupants.CLIENT_AWARENESS, awareness);
		// The assistant starts in the front room, 2 m from the exit.
		m.occ("Assistant", m.defProfile(), m.behavior("Help", assist, new GotoExits()), 8, 3);
	}
}
