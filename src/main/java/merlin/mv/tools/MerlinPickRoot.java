/*
 * Supplies the scene picking framework with this model's rules: what is visible to picks, what
 * occludes, what is searched, and which hit wins when several overlap. Each beginPicking call
 * creates a Session. The Session holds a read lock on the model data while its begin/end nesting
 * depth is positive, and every query method asserts that it is active. getPickConfigs returns one
 * egress config plus one or more import configs. The egress config marks the agent renderer, adds
 * extra snaps, and searches geometry that is not clipped by floors. The import configs search
 * floor-clipped geometry, either within one accept-all hull or within each visible floor's
 * clipping region.
 */
package merlin.mv.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.geom.GeomLocator;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentRenderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.util.theUtil;

public class MerlinPickRoot implements IPickRoot {
	// Preferences for selecting entity when multiple intersections are present
	// N-th shape entries are preferred to N+1-th shape entries.
	private static final Class[] PICK_PREFS = {
		IHandle.class,
		IBehaviorAction.class,
		Attractor.class,
		IQueueElement.class,
		OccTarget.class,
		EgressBlockage.class,
		IEgressConnector.class,
		EgressCorridor.class,
		IEgressComp.class,
		//last fallback: anything else, e.g. imported geometry
	};
	
	private final MerlinData d_data;
	private final ModelView d_mv;
	private final AgentRenderer d_renderer;
	
	public MerlinPickRoot(MerlinData md, ModelView mv, AgentRenderer renderer) {
		d_data = md;
		d_mv = mv;
		d_renderer = renderer;
	}
	@Override
	public IPickSession beginPicking() {return new Session();}
	
	private class Session implements IPickSession {
		private final Camera d_camera;
		private final Predicate<Object> d_isWireframe;
		/**
		 * Nesting depth of begin calls; the read lock is held exactly while this is above zero.
		 */
		private int d_active;
		private MerlinData.ReadLock d_lock;
		
		public Session() {
			d_camera = d_mv.getMainView().getCamera();
			d_isWireframe = d_mv.getDisplayManager().getWireframeTester();
			d_active = 0;
			d_lock = null;
		}
		
		@Override
		public boolean isActive() {return d_active > 0;}
		
		@Override
		public void begin() {
			// Only the outermost begin takes the lock. For example, begin, begin, end leaves the
			// lock held, and the second end releases it.
			if (d_active++ == 0) {
				assert d_lock == null;
				d_lock = d_data.lockRead(); 
			}
		}
		
		@Override
		public void end() {
			// Only the end that brings the depth back to zero closes and clears the lock.
			if (--d_active == 0) {
				assert d_lock != null;
				d_lock.close();
				d_lock = null;
			}
		}
		
		//one egress config, plus either one overall config or one config per visible floor
		@Override
		public IPickConfig[] getPickConfigs() {
			assert isActive();
			List<IPickConfig> configs = new ArrayList<>();
			configs.add(new EgressConfig());
			
			// Starts true and is ANDed with each visible floor's acceptsAll, so it stays true when
			// no floor is visible at all.
			boolean allVisible = true;
			List<IPickConfig> floorConfigs = new ArrayList<>();
			for (Floor floor : d_data.floors.getMembers(Floor.class)) {
				if (floor.isVisible()) {
					ConvexHull clip = d_data.floors.getClippingRegion(floor);
					floorConfigs.add(new ImportConfig(clip));
					allVisible &= clip.acceptsAll();
				}
			}
			
			if (allVisible) {
				// One accept-all config replaces the per-floor configs when every visible floor
				// accepts everything or no floor is visible.
				configs.add(new ImportConfig(new ConvexHull(new Plane3d[0]))); //empty hull accepts all
			} else {
				configs.addAll(floorConfigs);
			}
			return theUtil.toArray(configs, IPickConfig.class);
		}
		
		@Override
		public boolean isVisible(IPickConfig config, Object o) {
			assert isActive();
			// While a handle edit is in progress, all handles and the objects being modified are
			// hidden from picking.
			if (d_mv.getHandleMgr().isModifying() && (o instanceof IHandle || d_mv.getHandleMgr().isModifying(o)))
				return false;
			return d_data.isVisible(o);
		}
		@Override
		public boolean isWireframe(IPickConfig config, Object o) {assert isActive(); return d_isWireframe.test(o);}
		@Override
		public boolean isOcclusionTarget(Object o, boolean occludeGuides) {
			assert isActive();
			// Handles never block picks while an agent is the current handle source.
			if (o instanceof IHandle && d_mv.getHandleMgr().getCurrentSourceObj() instanceof EgressAgent)
				return false;
			if (occludeGuides) return true;
			// With occludeGuides false, the grid snapper occludes only under a perspective camera,
			// other snap constraints never occlude, and everything else does.
			if (o instanceof GridSnapper)
				return (d_camera instanceof PerspectiveCamera);
			return !(o instanceof ISnapConstraint); //block everything except snap guides
		}
		
		@Override
		public boolean isOcclusionSource(Object o) {
			assert isActive();
			// Handles never hide other objects from picks.
			if (o instanceof IHandle) return false;
			return true;
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			assert isActive();
			// Negative means o1 is preferred. For example, a handle (rank 0) against a plain
			// IEgressComp (rank 8) gives -8.
			int diff = getClassPreference(o1)-getClassPreference(o2);
			return diff;
		}

		private int getClassPreference(Object obj) {
			for (int m = 0; m < PICK_PREFS.length; m++)
				if (PICK_PREFS[m].isInstance(obj))
					return m;
			// Objects matching no entry get 9, the array length, which ranks them after every
			// listed class.
			return PICK_PREFS.length;
		}
		
		private double getVolume(Object o) {
			if (o instanceof IMerlinGeomSrc) {
				AABox bounds = ((IMerlinGeomSrc)o).getBounds();
				// Objects without bounds, and objects that are not geometry sources, report
				// Double.MAX_VALUE.
				return bounds != null ? bounds.volume(2.220446049250313e-16) : Double.MAX_VALUE;
			} else {
				return Double.MAX_VALUE;
			}
		}
		
		public boolean isFloorFilteredGeom(MerlinData md, Object object) {return d_mv.getDisplayManager().isClippedByFloor(object);}
		
		@Override
		public void pickPoints(IPickable obj, IIsectCollector isects, IIsectFilter postCull, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
			assert isActive();
			obj.pickPoints(isects, postCull, rayBegin, rayDirN, maxDist, tester, d_mv.getDisplayProps());
		}
		
		@Override
		public void pickBox(IPickable obj, IBoxCollector result, IIsectFilter postCull, ConvexHull region) {
			assert isActive();
			obj.pickBox(result, postCull, region, d_mv.getDisplayProps());
		}
		
		private void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result) {
			// The angled snap basis is fetched lazily from the current tool, and only when that
			// tool is an IAdvancedTool; otherwise null is passed.
			IPickSession.findAdditionalSnaps(test, result, d_camera, d_mv.getHandleMgr().isModifying(), () -> {
				Tool tool = d_mv.getTools().getCurrentTool();
				if (tool instanceof IAdvancedTool)
					return ((IAdvancedTool)tool).getAngledSnapBasis();
				return null;
			});
		}
		
		public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick, boolean filterByFloor) {
			assert isActive();
			GeomLocator locator = d_data.geomLocation.getLocator();
			IResult<IPickable> baseResult = result;
			// Only pickable objects whose floor-clipping status equals filterByFloor are passed
			// on, so the import configs (true) and the egress config (false) search disjoint sets
			// of geometry.
			IResult<IDisplayableGeomSrc> fresult = (obj,ctmt) -> {
				if (obj instanceof IPickable && filterByFloor == isFloorFilteredGeom(d_data, obj))
					baseResult.mark((IPickable)obj, ctmt);
			};
			int options = 0;
			// A quick search adds option bit 4 to the locator search.
			if (quick) options |= 4;
			locator.find(test, fresult, options);
		}
		
		private class ImportConfig implements IPickConfig {
			private final ConvexHull d_clip;
			
			public ImportConfig(ConvexHull ch) {d_clip = ch;}
			
			@Override
			public ConvexHull getClippingRegion() {return d_clip;}
		
			@Override
			public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick) {
				// Searches only the floor-clipped geometry.
				Session.this.find(test, result, quick, true);
			}
		}
		
		private class EgressConfig implements IPickConfig {
			@Override
			public ConvexHull getClippingRegion() {return new ConvexHull(new Plane3d[0]);}
			
			@Override
			public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick) {
				// The agent renderer is marked as intersecting on every search, before and
				// independent of the test.
				result.mark(d_renderer, Containment.INTERSECTS);
				findAdditionalSnaps(test, result);
				Session.this.find(test, result, quick, false);
			}
		}
	}
}
