package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The occupant stops being a client of some assisted evacuation teams (all teams for
 * {@link #DETACH_ALL}); their assistants attached to it then detach and go on.
 */
public class DetachGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;
  /**
   * Detaches from every team.
   */
  public static final DetachGoal DETACH_ALL = new DetachGoal(null);

  /**
   * The teams to leave, null for all.
   */
  public final Set<AssistedEvacTeam> teams;

  public DetachGoal(Collection<AssistedEvacTeam> teams)
  {
    // A null collection means all teams. An empty collection means no team, and the goal then does
    // nothing.
    this.teams = (teams == null) ? null : Collections.unmodifiableSet(new LinkedIdentityHashSet<>(teams));
  }

  private Object readResolve() throws ObjectStreamException
  {
    // Keeps a deserialized "all teams" goal as the one shared DETACH_ALL instance.
    return (teams == null) ? DETACH_ALL : this;
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    // For all teams, these are the teams the simulation knows when the goal runs.
    Collection<AssistedEvacTeam> from = (teams != null) ? teams : kb.getAssistedEvacTeams();
    // A team that does not have the occupant as a client ignores the removal.
    for (AssistedEvacTeam team : from)
      team.removeClient(agent);
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof DetachGoal))
      return false;
    DetachGoal g = (DetachGoal)obj;
    return (teams == null) ? g.teams == null : teams.equals(g.teams);
  }

  @Override
  public int hashCode()
  {
    // Sum of identity hashes, independent of order. Null and an empty set give the same hash;
    // equals tells them apart.
    int h = 0x4b29d7e3;
    if (teams != null)
      for (AssistedEvacTeam team : teams)
        h += System.identityHashCode(team);
    return h;
  }

  @Override
  public String toString()
  {
    return (teams == null) ? "Detach all assistants" : "Detach assistants of " + teams;
  }
}
