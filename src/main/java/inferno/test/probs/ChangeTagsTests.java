package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.tag.Tag;

/** Tests of the ChangeTags action: occupants that pass a checkpoint are tagged there, those that
 * do not are not, and a tag added and then removed is gone at the end.
 */
public class ChangeTagsTests
{
	private static final String GROUP = "ChangeTagsTests";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "add_tag", ChangeTagsTests::addTag, Prob.allCompleted(5), Prob.tagged("Checked", 3, 3)),
			new Prob(GROUP, "add_then_remove", ChangeTagsTests::addThenRemove, Prob.allCompleted(2),
					Prob.tagged("Checked", 0, 0), Prob.tagged("Done", 2, 2)));
	}

	/**
	 * Each tag is also added to the model's tag list, and Prob.tagged counts holders by the tag's
	 * name.
	 */
	static Tag tag(ProbModel m, String name)
	{
		Tag tag = new Tag(name);
		m.md.tags.add(tag);
		return tag;
	}

	static GotoWaypoint checkpoint(EgressRoom room)
	{
		return new GotoWaypoint("Checkpoint", new Point3d(5, 3, 0), room, new Vector3d(0, 0, 1), ProbModel.m(0.5));
	}

	static void addTag(ProbModel m)
	{
		EgressRoom room = m.room("Room", 0, 0, 10, 6);
		m.door("Exit", 10, 2.5, 10, 3.5);
		Tag checked = tag(m, "Checked");
		var check = m.behavior("Check", checkpoint(room), new ChangeTags(ChangeTags.Operation.ADD, Set.of(checked)),
				new GotoExits());
		// Only the C group (y 1 to 2) goes through the checkpoint. The N group (y 4 to 5) heads
		// straight for the exit, so exactly 3 of the 5 end up tagged.
		m.occs("C", 3, m.defProfile(), check, 0.0, 1, 1, 4, 2, 1.0);
		m.occs("N", 2, m.defProfile(), m.gotoExits(), 0.0, 1, 4, 4, 5, 1.0);
	}

	static void addThenRemove(ProbModel m)
	{
		EgressRoom room = m.room("Room", 0, 0, 10, 6);
		m.door("Exit", 10, 2.5, 10, 3.5);
		Tag checked = tag(m, "Checked");
		Tag done = tag(m, "Done");
		// Order matters here. Checked is added first and removed after the checkpoint, then Done
		// is added, so at the end no one holds Checked and both hold Done.
		var check = m.behavior("Check", new ChangeTags(ChangeTags.Operation.ADD, Set.of(checked)), checkpoint(room),
				new ChangeTags(ChangeTags.Operation.REMOVE, Set.of(checked)),
				new ChangeTags(ChangeTags.Operation.ADD, Set.of(done)), new GotoExits());
		m.occs("P", 2, m.defProfile(), check, 0.0, 1, 1, 4, 2, 1.0);
	}
}
