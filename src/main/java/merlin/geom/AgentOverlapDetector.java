/*
 * Finds egress agents whose footprints overlap a given agent or shape, using a GeomLocator spatial
 * index that is refreshed lazily. add and update only mark agents as dirty, while remove drops
 * them from the index at once. Dirty agents are pushed into the locator when a query runs, so
 * moves do not reindex immediately. Each query first narrows the candidates with a box search,
 * then runs an exact circle or polygon test per candidate, chosen by both shapes' types.
 */
package merlin.geom;

import common.geom.Intersect;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**Handles detection of agents overlapping one another.<br>
 * Also allows additional methods for finding overlap of other occ profile shapes against agents.*/
public class AgentOverlapDetector {
	//Search source (simply push primitive surrogates updated on demand)
	private final GeomLocator d_locator;
	/**
	 * Holds agents whose index entries are out of date. Agents are pushed to the locator on the
	 * next query, and the set is reset by assigning a new one.
	 */
	private Set<EgressAgent> d_dirtyAgents;

	public AgentOverlapDetector(MerlinData data) {
		d_locator = new GeomLocator(data);
		clearDirty();
	}

	private void clearDirty() {
		d_dirtyAgents = new LinkedIdentityHashSet<>();
	}
	
	public GeomLocator getLocator() {
		return d_locator;
	}

	public void add(EgressAgent agent) {
		d_dirtyAgents.add(agent);
	}

	public void update(EgressAgent agent) {
		d_dirtyAgents.add(agent);
	}

	public void remove(EgressAgent agent) {
		// The agent leaves the index immediately and is dropped from the dirty set, so a later
		// refresh does not put it back.
		d_locator.remove(agent);
		d_dirtyAgents.remove(agent);
	}

	public void updateDirty() {
		if (d_dirtyAgents.isEmpty())
			return;

		for (EgressAgent agent : d_dirtyAgents)
			updateDirtyObj(agent);

		// A fresh set is assigned after the loop instead of removing entries while iterating over
		// them.
		clearDirty();
	}

	private void updateDirty(Predicate<EgressAgent> toIgnore) {
		if (d_dirtyAgents.isEmpty())
			return;

		// Only a predicate equal to Predicates.alwaysFalse() takes the full-refresh path. Any
		// other predicate goes through the per-agent loop, even one that rejects nothing.
		if (toIgnore.equals(Predicates.alwaysFalse())) {
			updateDirty();
			return;
		}

		Iterator<EgressAgent> it = d_dirtyAgents.iterator();
		while (it.hasNext()) {
			EgressAgent agent = it.next();
			// Ignored agents stay dirty, so a later query that does not ignore them refreshes them
			// first. The result callback skips them anyway.
			if (toIgnore.test(agent))
				continue;
			updateDirtyObj(agent);
			it.remove();
		}
	}

	private void updateDirtyObj(EgressAgent agent) {
		d_locator.update(agent);
	}

	private static double getRadius(EgressAgent agent) {
		// Agents are treated as circles with half their shoulder width as radius. For example, a
		// width of 0.6 gives a radius of 0.3 in Geometry.LENGTH_UNIT.
		return agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * .5;
	}

	//Find any agents overlapping the given agent's position and dimensions
	public Collection<EgressAgent> detectOverlap(EgressAgent agent) {
		// Filters.accept(agent) is passed as the ignore predicate, so the agents it accepts are
		// left out of both the refresh and the results.
		return detectOverlap(agent.getProfile().getProperty(OccProfile.PROP_SHAPE), agent.getLocPoint(), agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * .5, agent.getAngle().getValue(Geometry.ANGLE_UNIT), true, Filters.accept(agent));
	}

	//Find collisions with point outlined with given dimensions
	public Collection<EgressAgent> detectOverlap(OccProfile.OccShape occShape, Point3d loc, double radius, double angle, boolean checkAttachedPositions){
		// Nothing is ignored here, so every dirty agent is refreshed before the search runs.
		return detectOverlap(occShape, loc, radius, angle, checkAttachedPositions, Predicates.alwaysFalse());
	}

	public Collection<EgressAgent> detectOverlap(OccProfile.OccShape shape, Point3d loc, double radius, double angle, boolean checkAttachedPositions, Predicate<EgressAgent> toIgnore) {
		updateDirty(toIgnore);
		final AABox oabb;
		final Point3d[] points;
		
		//Create appropriate search based on test Shape type
		if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
			SphereSearch search = new SphereSearch(loc, radius);
			oabb = search.getBounds();
			points = null;
		} else {
			assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
			points = checkAttachedPositions 
					? shape.vehicleShape.getOuterPoints(loc, angle)
					: shape.vehicleShape.getBodyPoints(loc, angle);
			oabb = new AABox(points);
		}

		//Find proximal agents via surrogate search in appropriate box
		Set<EgressAgent> overlapping = new LinkedIdentityHashSet<>();
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ITest<AABox> test = (ITest) oabb;
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
				assert obj instanceof EgressAgent;
				EgressAgent otherAgent = (EgressAgent) obj;
				// The box search only yields nearby candidates; the exact shape tests below decide
				// whether a candidate overlaps.
				if (toIgnore.test(otherAgent))
					return;
				
				//Detect shape intersection to give positive result
				OccProfile.OccShape otherShape = otherAgent.getProfile().getProperty(OccProfile.PROP_SHAPE);
				// The candidate's polygon is placed using its profile's initial-orientation value,
				// while the query shape uses the angle passed in.
				double otherAngle = otherAgent.toOccValue(OccProfile.PROP_INIT_ORIENT).getValue(Geometry.ANGLE_UNIT);
				
				boolean isect;
				if (otherShape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
					if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
						// Two cylinders use a sphere-sphere test on centers and radii with a
						// tolerance of 1e-6.
						isect = Inter3D.sphereSphereIsect(loc, radius, otherAgent.getLocPoint(), getRadius(otherAgent), 1e-6);
					}else {
						assert shape.type.equals(VehicleShape.ShapeType.POLYGON);
						// Mixed shape pairs take the circle from whichever side is the cylinder
						// and the polygon from the other side.
						isect = Intersect.circlePoly(otherAgent.getLocPoint(), getRadius(otherAgent), points);
					}
				} else {
					assert otherShape.type.equals(VehicleShape.ShapeType.POLYGON);
					Point3d[] otherPoints = checkAttachedPositions 
							? otherShape.vehicleShape.getOuterPoints(otherAgent.getLocPoint(), otherAngle)
							: otherShape.vehicleShape.getBodyPoints(otherAgent.getLocPoint(), otherAngle);
					if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
						isect = Intersect.circlePoly(loc, radius, otherPoints);
					} else {
						// Two polygons use the coplanar convex-polygon test with a tolerance of
						// 1e-6.
						isect = Inter3D.testCoplanarCPolyCPoly(points, otherPoints, 1e-6);
					}
				}

				if (isect)
					overlapping.add(otherAgent);
			}
		};
		
		d_locator.find(test, result, 1);
		// Returns an empty immutable list when nothing overlaps, and otherwise the set built
		// during this query.
		return overlapping.isEmpty() ? Collections.emptyList() : overlapping;
	}
}
