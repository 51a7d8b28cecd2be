/*
 * Holds the state of an interactive occupant placement: a working profile derived from a chosen
 * parent, a behavior, a name, a seed, and a location snapped to a room. setLocation finds a valid
 * spot in a room, and canCreate needs a room and no preventing blockage. createAndAddAgent builds
 * the agent, switches to a fresh profile and seed for the next one, and adds and selects the agent
 * in one undo step. It observes model events so that a removed parent profile or behavior gets a
 * replacement. Each change fires a property event.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * Places new agents in the model.
 */
public class AgentDropper extends MerlinProps implements IEventObserver
{
  public static final Object NAME_CHANGED = "AgentDropper.NAME_CHANGED";
  public static final Object LOC_CHANGED = "AgentDropper.LOC_CHANGED";
  public static final Object CREATE_AGENT = "AgentDropper.CREATE_AGENT";
  public static final Object PROFILE_CHANGED = "AgentDropper.PROFILE_CHANGED";
  public static final Object BEHAVIOR_CHANGED = "AgentDropper.BEHAVIOR_CHANGED";

  private final MerlinData d_data;
  private String d_name;
  private UnitPoint3D d_location = new UnitPoint3D(0, 0, 0, SI.METER);
  private IEgressOccupiable d_room = null;
  private boolean d_insideBlockage = false;
  private OccProfile d_parentProfile;
  private OccProfile d_currentProfile;
  private Behavior d_behavior;
  /**
   * Seed for the profile's per-agent values; replaced after every created agent.
   */
  private long d_profileSeed = MerlinUtil.newSeed();

  public AgentDropper(MerlinData data)
  {
    d_data = data;
    
    // Needs at least one profile and one behavior in the model, since iterator().next() throws
    // NoSuchElementException on an empty collection.
    d_parentProfile = (OccProfile) data.profiles.getMembers().iterator().next();
    // Child of the parent profile; setProfile only repoints its parent, so settings made here,
    // such as orientation, survive a profile change.
    d_currentProfile = new OccProfile(d_parentProfile);
    d_behavior = (Behavior) data.behaviors.getMembers().iterator().next();
    d_name = null; //don't init this to anything, keeps last name in field at runtime
    
    //hook events
    d_data.getEvents().addObserver(this);
  }

  public MerlinData getData()
  {
    return d_data;
  }

  public void setProfile(OccProfile prof)
  {
    if (!lock()) return;

    d_parentProfile = prof;
    d_currentProfile.setProfParent(d_parentProfile);
    firePropChanged(PROFILE_CHANGED);

    release();
  }

  public OccProfile getProfile()
  {
    return d_currentProfile;
  }
  
  public OccProfile getParentProfile()
  {
    return d_parentProfile;
  }

  public void setBehavior(Behavior behavior)
  {
    if (!lock()) return;

    d_behavior = behavior;
    firePropChanged(BEHAVIOR_CHANGED);

    release();
  }

  public Behavior getBehavior()
  {
    return d_behavior;
  }
  
  @Override
  public void update(Events events)
  {
    //profile removal check
    if (events.getEvents(OccProfile.class).getRemovedObjs().contains(d_parentProfile))
      setProfile(d_data.profiles.getDeepMembers(OccProfile.class).iterator().next());
    
    //behavior removal check
    if (events.getEvents(Behavior.class).getRemovedObjs().contains(d_behavior))
      setBehavior(d_data.behaviors.getDeepMembers(Behavior.class).iterator().next());
  }

  public long getProfileSeed()
  {
    return d_profileSeed;
  }

  public boolean canCreate()
  {
    return d_room != null && !d_insideBlockage;
  }

  public void setName(String name)
  {
    if (!lock()) return;

    d_name = name;

    firePropChanged(NAME_CHANGED);
    release();
  }

  public String getName()
  {
    return d_name;
  }

  public Pair<IEgressOccupiable, UnitPoint3D> findRoom(UnitPoint3D loc)
  {
    // The search radius defaults to the largest diameter in the profile.
    return findRoom(loc, getShoulderWidth().get(Geometry.LENGTH_UNIT));
  }

  public Pair<IEgressOccupiable, UnitPoint3D> findRoom(UnitPoint3D loc, double maxDist)
  {
    //find closest room on or beneath mouse
    int options = 8;
    double angleRad = getOrientation().getValue(SI.RADIAN);
    Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(d_currentProfile);
    OccLocation result = d_data.findValidOccLocation(d_currentProfile.getProperty(OccProfile.PROP_SHAPE),
      loc.getPoint3dValue(Geometry.LENGTH_UNIT), getShoulderWidth(), maxDist, angleRad, options,
      roomFilter, Predicates.alwaysFalse());

    // A spot is accepted only with a room, no agent or wall overlap, and a passing filter; the
    // point is converted back to the caller's unit, so feet in gives feet out.
    if (result.room != null && !result.isOverlappingAgents() && !result.overlapsWalls && !result.failsFilter) //for now don't allow occ to float
      return new Pair<>(result.room, UnitPoint3D.convert(result.point, Geometry.LENGTH_UNIT, loc.getUnit()));

    return null;
  }

  public void setLocation(IEgressOccupiable room, UnitPoint3D locOnRoom)
  {
    // The raw location is kept even when room is null, which leaves canCreate false.
    d_location = locOnRoom;
    d_room = room;
    updateInsideBlockage();
    
    firePropChanged(LOC_CHANGED); //no lock required
  }

  public void setLocation(UnitPoint3D loc)
  {
    if (!lock()) return;

    try
    {
      Pair<IEgressOccupiable, UnitPoint3D> roomLoc = findRoom(loc);
      if (roomLoc == null)
        setLocation(null, loc);
      else
        setLocation(roomLoc.v1, roomLoc.v2);
    }
    finally
    {
      release();
    }
  }

  public void setOrientation(UnitDouble orientation)
  {
    if (!lock()) return;

    // A constant curve gives every agent from this profile the same starting angle.
    d_currentProfile.setProp(OccProfile.PROP_INIT_ORIENT, new ConstantCurve(orientation));
    firePropChanged(PROFILE_CHANGED); //also change orientation

    release();
  }

  public void removeOrientation()
  {
    if (!lock()) return;

    d_currentProfile.remove(OccProfile.PROP_INIT_ORIENT);
    firePropChanged(PROFILE_CHANGED); //also change orientation

    release();
  }

  public UnitPoint3D getLocation()
  {
    return d_location;
  }

  public IEgressOccupiable getRoom()
  {
    return d_room;
  }
  
  /**
   * Get location, does not actually assign to an occupant.
   */
  public OccLocation getOccLocation()
  {
    // Built with an empty agent list and both flags false, because no overlap check is done here.
    return new OccLocation(d_room, Collections.EMPTY_LIST, false, false,
      d_location.getPoint3dValue(Geometry.LENGTH_UNIT));
  }

  public UnitDouble getShoulderWidth()
  {
    //dumb but good enough to consistently pick a marker size
    ICurve diam = d_currentProfile.getProperty(OccProfile.PROP_DIAMETER);
    // The maximum of the diameter curve gives one fixed width whatever the seed.
    return diam.getMax();
  }

  public UnitDouble getOrientation()
  {
    //calculate orientation from profile
    return d_currentProfile.toOccValue(
      OccProfile.PROP_INIT_ORIENT, d_profileSeed, d_profileSeed);
  }

  /**
   * Gets the geom diameter.
   */
  public UnitDouble getGeomShoulderWidth()
  {
    return getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);
  }

  public void reset()
  {
    removeOrientation();
  }
  
  public boolean isDefinedLocally(IPropertySet.Prop<?> prop)
  {
    return d_currentProfile.isDefinedLocally(prop);
  }

  public EgressAgent createAgent()
  {
    if (!canCreate()) return null;

    //set behavior
    EgressAgent agent = new EgressAgent(d_currentProfile, d_behavior, d_profileSeed);
    // The name comes from the model's generator, not from d_name.
    agent.setName(d_data.occNameGen.nextName(false));
    agent.setLocation(getOccLocation());
    
    return agent;
  }
  
  public void createAndAddAgent(Component c)
  {
    EgressAgent agent = createAgent();
    if (agent == null) return;

    //make a new profile seed
    boolean orientWasDefined = isDefinedLocally(OccProfile.PROP_INIT_ORIENT);
    UnitDouble prevOrient = getOrientation();
    d_profileSeed = MerlinUtil.newSeed();
    // The created agent keeps the previous profile object, so later edits through the dropper
    // affect only agents made afterwards.
    d_currentProfile = new OccProfile(d_parentProfile);
    if (orientWasDefined) setOrientation(prevOrient);
    
    //add op
    AMerlinOp op = new AMerlinOp()
    {
      @Override
      public void run(MerlinApp app, MerlinData data)
      {
        try (MerlinData.WriteLock lock = data.lockWrite())
        {
          Undo.begin(Intl.intl("New Occupant"));

          // The undo entry that deletes the agent is recorded before it is added, and the
          // selection is saved before being replaced, so one undo removes the agent and restores
          // the old selection.
          Undo.insertUndoEntry_delete(d_data, d_data.agents, agent);
          d_data.agents.add(agent);

          //select new agent
          Undo.insertUndoEntry_restoreSelection(d_data);
          d_data.selection.set(agent);

          Undo.end(data);
        }
      }
    };

    UIHook.run(c, "AgentDropper.createAndAddAgent", op, 4);
    
    pause(); //pause firing event
    firePropChanged(CREATE_AGENT);
    resume();
  }

  private void updateInsideBlockage()
  {
    // The current point is tested with zero margin against preventing blockages only.
    OccLocation loc = getOccLocation();
    //try prevent first testing for now, just don't drop in inside wall
    d_insideBlockage = GeomUtil.isPoint3dInPreventingBlockage(d_data, loc.point, 0); //can drop in agents
  }

  public boolean isLocInObstacle()
  {
    return d_insideBlockage;
  }
}
