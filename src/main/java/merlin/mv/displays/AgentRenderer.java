package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Shows the model's occupants in a view (one {@link AgentDisplay} for the person and, for an
 * occupant with a vehicle, one for the vehicle) and lets them be picked: each occupant is picked as
 * an upright cylinder of its profile's diameter and height standing at its location. Hits are
 * reported on the occupant itself.
 */
public class AgentRenderer implements IPickable, IMerlinDispMgr<EgressAgent>
{
	/** Size of an occupant whose profile gives none. */
	private static final double DEF_DIAM = 0.45, DEF_HEIGHT = 1.8;

	private final ModelScene d_scene;
	private final Map<EgressAgent, AgentDisplay[]> d_displays = new LinkedIdentityHashMap<>();
	/**
	 * A key here means the agent is hidden. The value is never read.
	 */
	private final Map<EgressAgent, Boolean> d_hidden = new LinkedIdentityHashMap<>();

	public AgentRenderer(ModelScene scene)
	{
		d_scene = scene;
	}

	// DISPLAYS
	//--------------------------------------------

	private static AgentDisplay[] newDisplays(EgressAgent agent)
	{
		OccProfile profile = agent.getProfile();
		// An agent without a profile has no vehicle, so it gets only the HUMAN display.
		VehicleShape vehicle = profile != null ? profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE) : VehicleShape.NONE;
		if (vehicle != VehicleShape.NONE)
			return new AgentDisplay[] { new AgentDisplay(AgentDisplayType.HUMAN, agent),
				new AgentDisplay(AgentDisplayType.VEHICLE, agent) };
		return new AgentDisplay[] { new AgentDisplay(AgentDisplayType.HUMAN, agent) };
	}

	public void add(EgressAgent agent)
	{
		// Adding an agent a second time keeps its first displays.
		if (agent == null || d_displays.containsKey(agent))
			return;
		d_displays.put(agent, newDisplays(agent));
		d_scene.repaint();
	}

	public void remove(EgressAgent agent)
	{
		// The hidden state goes with the agent, so an agent removed and added again is shown.
		if (d_displays.remove(agent) != null)
		{
			d_hidden.remove(agent);
			d_scene.repaint();
		}
	}

	public void update(EgressAgent agent)
	{
		AgentDisplay[] displays = d_displays.get(agent);
		if (displays == null)
			return;
		// The fresh displays replace the old ones only when their count differs. Otherwise the
		// existing displays are kept and updated.
		AgentDisplay[] fresh = newDisplays(agent);
		// a new vehicle (or none) changes the displays an agent needs
		if (fresh.length != displays.length)
			displays = fresh;
		// The hidden state is applied again because fresh displays do not carry it.
		boolean visible = !d_hidden.containsKey(agent);
		for (AgentDisplay disp : displays)
		{
			disp.setVisible(visible);
			disp.update();
		}
		d_displays.put(agent, displays);
		d_scene.repaint();
	}

	@Override
	public void removeAll()
	{
		d_displays.clear();
		d_hidden.clear();
		d_scene.repaint();
	}

	public boolean contains(Object obj)
	{
		return d_displays.containsKey(obj);
	}

	public Collection<EgressAgent> getObjects()
	{
		return Collections.unmodifiableCollection(new ArrayList<>(d_displays.keySet()));
	}

	public void setVisible(Object obj, boolean visible)
	{
		// GlobalDisplayMgr passes geometry sources here too. They have no displays and return
		// early, so the cast below only sees agents.
		AgentDisplay[] displays = d_displays.get(obj);
		if (displays == null)
			return;
		if (visible)
			d_hidden.remove(obj);
		else
			d_hidden.put((EgressAgent) obj, Boolean.TRUE);
		for (AgentDisplay disp : displays)
			disp.setVisible(visible);
		d_scene.repaint();
	}

	/** @return whether the agent is shown and not hidden */
	public boolean isShown(Object agent)
	{
		return d_displays.containsKey(agent) && !d_hidden.containsKey(agent);
	}

	@Override
	public void getScenes(Consumer<ModelScene> function)
	{
		function.accept(d_scene);
	}

	// PICKING
	//--------------------------------------------

	/** @return {radius, height} of the agent's pick cylinder, in meters */
	private static double[] getSize(EgressAgent agent)
	{
		// The defaults stay when there is no profile, when a sampled size is not positive, or when
		// sampling throws.
		double diam = DEF_DIAM, height = DEF_HEIGHT;
		OccProfile profile = agent.getProfile();
		if (profile != null)
		{
			try
			{
				UnitDouble d = profile.toOccValue(OccProfile.PROP_DIAMETER, agent.getProfileSeed(), agent.getOrientSeed());
				UnitDouble h = profile.toOccValue(OccProfile.PROP_HEIGHT, agent.getProfileSeed(), agent.getOrientSeed());
				if (d != null && d.get(Geometry.LENGTH_UNIT) > 0)
					diam = d.get(Geometry.LENGTH_UNIT);
				if (h != null && h.get(Geometry.LENGTH_UNIT) > 0)
					height = h.get(Geometry.LENGTH_UNIT);
			}
			catch (RuntimeException e)
			{
				// a profile that cannot be sampled keeps the default size
			}
		}
		// The diameter is halved to give the radius: the default 0.45 m gives 0.225 m.
		return new double[] { diam * 0.5, height };
	}

	private static AABox getBounds(EgressAgent agent, double[] size)
	{
		Point3d loc = agent.getLocPoint();
		AABox box = new AABox();
		// The box spans the cylinder from the agent's location (its feet) up to its height.
		box.add(new Point3d(loc.x - size[0], loc.y - size[0], loc.z));
		box.add(new Point3d(loc.x + size[0], loc.y + size[0], loc.z + size[1]));
		return box;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester, IDisplayProps dprops)
	{
		// The loop iterates a copy of the keys, so the map can change while agents are picked.
		for (EgressAgent agent : new ArrayList<>(d_displays.keySet()))
		{
			if (!isShown(agent))
				continue;
			double[] size = getSize(agent);
			if (tester != null)
			{
				// Agents whose box does not touch the search region are skipped. A null tester
				// checks every agent.
				Containment ctmt = tester.test(getBounds(agent, size));
				if (ctmt == null || !ctmt.touches())
					continue;
			}
			isects.validate();
			Point3d loc = agent.getLocPoint();
			if (filter == null || filter.accept(agent, GeomType.VERTEX))
			{
				// the agent's location, for snapping to it
				double t = new Vector3d(loc.x - rayBegin.x, loc.y - rayBegin.y, loc.z - rayBegin.z).dot(rayDirN);
				if (t >= 0 && t <= maxDist)
				{
					Point3d q = new Point3d(rayDirN);
					q.scaleAdd(t, rayBegin);
					if (q.distance(loc) <= Math.max(1e-6, 0.005 * t))
						isects.addNonFace(agent, new Point3d(loc), GeomType.VERTEX, 0, null);
				}
			}
			// Face hits need their own acceptance, so a filter accepting only vertices still gets
			// the location snap.
			if (filter != null && !filter.accept(agent, GeomType.FACE))
				continue;
			double[] hit = intersectCylinder(rayBegin, rayDirN, loc, size[0], size[1]);
			if (hit != null && hit[0] <= maxDist)
			{
				Point3d p = new Point3d(rayDirN);
				p.scaleAdd(hit[0], rayBegin);
				// Part 1 is the bottom cap (normal down), part 2 is the top cap (normal up), and
				// part 0 is the side (radial normal).
				final Vector3d normal = hit[1] > 0 ? new Vector3d(0, 0, hit[1] > 1.5 ? 1 : -1) : radialNormal(p, loc);
				// Each call gets its own copy, so a caller may change the vector it gets.
				Supplier<Vector3d> getNormal = () -> new Vector3d(normal);
				isects.addFace(agent, p, 0, null, getNormal, null, null);
			}
		}
	}

	private static Vector3d radialNormal(Point3d p, Point3d axis)
	{
		Vector3d n = new Vector3d(p.x - axis.x, p.y - axis.y, 0);
		// A point on the axis has no radial direction, so +x is used.
		if (n.lengthSquared() < 1e-24)
			n.set(1, 0, 0);
		n.normalize();
		return n;
	}

	/**
	 * Nearest hit of the ray with the closed upright cylinder of radius r and height h whose base
	 * is centred at base.
	 *
	 * @return {ray parameter, 0 for the side, 1 for the bottom cap, 2 for the top cap}, or null
	 */
	static double[] intersectCylinder(Point3d o, Vector3d d, Point3d base, double r, double h)
	{
		double best = Double.POSITIVE_INFINITY;
		double part = -1;
		double ox = o.x - base.x, oy = o.y - base.y;
		// side: (ox + t dx)^2 + (oy + t dy)^2 = r^2
		double a = d.x * d.x + d.y * d.y;
		// A vertical ray has a = 0 and can only hit the caps.
		if (a > 1e-18)
		{
			double b = 2 * (ox * d.x + oy * d.y);
			double c = ox * ox + oy * oy - r * r;
			double disc = b * b - 4 * a * c;
			if (disc >= 0)
			{
				double sq = Math.sqrt(disc);
				// Both roots are checked. The nearer one may be behind the origin or above or
				// below the cylinder while the farther one still lies on the side, as for a ray
				// starting inside.
				for (double t : new double[] { (-b - sq) / (2 * a), (-b + sq) / (2 * a) })
				{
					double z = o.z + t * d.z;
					if (t >= 0 && z >= base.z && z <= base.z + h && t < best)
					{
						best = t;
						part = 0;
					}
				}
			}
		}
		// caps
		if (Math.abs(d.z) > 1e-18)
		{
			double[] capZ = { base.z, base.z + h };
			for (int ix = 0; ix < 2; ix++)
			{
				double t = (capZ[ix] - o.z) / d.z;
				// A cap farther than a side hit already found cannot be the nearest.
				if (t < 0 || t >= best)
					continue;
				double x = ox + t * d.x, y = oy + t * d.y;
				// A hit exactly on the rim counts as a cap hit.
				if (x * x + y * y <= r * r)
				{
					best = t;
					part = ix + 1;
				}
			}
		}
		return part < 0 ? null : new double[] { best, part };
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dprops)
	{
		for (EgressAgent agent : new ArrayList<>(d_displays.keySet()))
		{
			if (!isShown(agent))
				continue;
			if (filter != null && !filter.acceptPickObject(agent))
				continue;
			// an occupant is found by its location
			if (region.contains(agent.getLocPoint()))
				result.add(agent, Containment.INSIDE);
		}
	}
}
