package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;

/** Tests of queues: six occupants are served one at a time at a counter taking 5 s each, queueing
 * along a path to it, before they leave; the last one cannot be out before 30 s of service. Two
 * counters of the same queue halve that.
 */
public class Queues
{
	private static final String GROUP = "Queues";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "one_counter", m -> room(m, 1), Prob.allCompleted(6), Prob.exitTime(32, 90)),
			new Prob(GROUP, "two_counters", m -> room(m, 2), Prob.allCompleted(6), Prob.exitTime(17, 60)));
	}

	/** A queue of the given number of counters against the north wall of a room, its path running
	 * south from the first counter. */
	static QueueObject queue(ProbModel m, EgressRoom room, int counters, double serviceTime)
	{
		// Counters and path nodes are all given +z as up.
		Vector3d up = new Vector3d(0, 0, 1);
		QueueObject queue = new QueueObject("Counter Queue");
		for (int k = 0; k < counters; k++)
			queue.add(new QueueService("Counter " + (k + 1), new Point3d(6 + 2 * k, 9, 0), ProbModel.secs(serviceTime),
					room, up));
		QueuePath path = new QueuePath("Line");
		List<QueuePathNode> nodes = new ArrayList<>();
		// Head is added first and sits 1 m south of Counter 1. The line then runs 5 m south to
		// Tail.
		nodes.add(new QueuePathNode("Head", new Point3d(6, 8, 0), room, up));
		nodes.add(new QueuePathNode("Tail", new Point3d(6, 3, 0), room, up));
		path.addAll(nodes);
		queue.add(path);
		// The queue is added to the model data; the behavior built in room refers to this same
		// object.
		m.md.queues.add(queue);
		return queue;
	}

	static void room(ProbModel m, int counters)
	{
		EgressRoom room = m.room("Room", 0, 0, 14, 10);
		m.door("Exit", 14, 0.5, 14, 1.5);
		QueueObject queue = queue(m, room, counters, 5);
		// Each occupant goes to the queue, then to the exits. They start at x 1 to 5, y 0 to 3,
		// south of the tail.
		m.occs("P", 6, m.defProfile(), m.behavior("Served", new GotoQueue(queue), new GotoExits()), 0.0, 1, 0, 5, 3, 1.0);
	}
}
