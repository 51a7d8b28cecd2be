package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.IdentityHashSet;

/**
 * Moves the occupant off doors, stairs and ramps into the nearest room, so that it does not block
 * a way when it stops there (e.g. before its assistants leave it). An occupant already in a room
 * stays where it is.
 */
public class FillRoomGoal
    implements ISeekGoal, Serializable
{
  /**
   * Bump only when the serialized form changes; readResolve keeps deserialized copies pointing at
   * the shared instance.
   */
  private static final long serialVersionUID = 1L;
  /**
   * Moves the occupant only if it is not in a room.
   */
  public static final FillRoomGoal ONLY_IF_NECESSARY = new FillRoomGoal();

  private FillRoomGoal()
  {
  }

  /**
   * Deserialization would otherwise create a second instance; this returns the shared one instead.
   */
  private Object readResolve() throws ObjectStreamException
  {
    return ONLY_IF_NECESSARY;
  }

  /**
   * @return whether an occupant can stop in the node without blocking a way through.
   */
  static boolean isRoom(ANode node)
  {
    return node != null && !node.isDoor() && !node.isStair() && !node.isRamp();
  }

  /**
   * @return the rooms fewest connections away from the node (the node itself if it is a room).
   */
  static List<ANode> findNearestRooms(ANode start)
  {
    // Returns an empty list when start is null or no room can be reached.
    List<ANode> result = new ArrayList<>();
    if (start == null)
      return result;
    // Nodes are compared by identity. Each node is queued at most once, so cycles in the node
    // graph do not loop forever.
    Set<ANode> seen = new IdentityHashSet<>();
    Deque<ANode> level = new ArrayDeque<>();
    level.add(start);
    seen.add(start);
    // Goes breadth-first, one level per pass, and stops after the first level that holds a room.
    // Every room at that same fewest-hop distance is returned. The next level built in that pass
    // is dropped.
    while (!level.isEmpty() && result.isEmpty())
    {
      Deque<ANode> next = new ArrayDeque<>();
      for (ANode node : level)
      {
        if (isRoom(node))
          result.add(node);
        for (ANode adj : node.getAdjacentNodes())
          if (seen.add(adj))
            next.add(adj);
      }
      level = next;
    }
    return result;
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  @Override
  public ISeekGoalInstance begin(KB kb, OccAgent agent)
  {
    // The nearest rooms are found once, from the node the occupant is on when the goal begins.
    // They are not recomputed later.
    return new Instance(this, findNearestRooms(agent.getOcc().curNode));
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof FillRoomGoal;
  }

  @Override
  public int hashCode()
  {
    // All instances are equal, so every instance must share this one hash.
    return 0x0f4a6c8e;
  }

  @Override
  public String toString()
  {
    return "Move into room";
  }

  private static class Instance
      implements ISeekGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final FillRoomGoal d_goal;
    private final List<ANode> d_rooms;
    private final PathSeeker d_seeker = new PathSeeker();

    public Instance(FillRoomGoal goal, List<ANode> rooms)
    {
      d_goal = goal;
      d_rooms = rooms;
    }

    @Override
    public FillRoomGoal getGoal()
    {
      return d_goal;
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      // Keeps the current idle area while moving; the room is set in end.
      return null;
    }

    /**
     * Reached in any room; with no room to go to, there is nothing to do.
     */
    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      // An empty list means no room can be reached, so the goal counts as reached at once instead
      // of leaving the occupant stuck.
      return d_rooms.isEmpty() || isRoom(agent.getOcc().curNode);
    }

    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      ANode node = agent.getOcc().curNode;
      // A null result leaves the previous idle area in place when the occupant ended up outside
      // any room.
      return isRoom(node) ? new RoomSeekArea(Collections.singleton(node)) : null;
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      return new RoomSeekArea(new IdentityHashSet<>(d_rooms));
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      return d_seeker.needsNew(kb);
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      // The path may end in any of the equally near rooms.
      return d_seeker.generate(kb, agent, new PathGen.NodesGoal(d_rooms), 0);
    }

    @Override
    public void processLost(KB kb, OccAgent agent)
    {
      d_seeker.lost(kb);
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
      return d_seeker.getProgress();
    }

    @Override
    public String toString()
    {
      return d_goal.toString();
    }
  }
}
