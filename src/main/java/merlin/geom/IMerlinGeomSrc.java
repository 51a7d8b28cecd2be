package merlin.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * A model object that has geometry: it is drawn in the views, can be picked there, and is found
 * by location through the model's {@link GeomLocation}. Its geometry ({@link #getGeom()}) is in
 * model coordinates, {@link Geometry#LENGTH_UNIT}.
 * <p>
 * By default an object is picked against its pick geometry ({@link #getPickGeom}), and its
 * visibility is its {@link MerlinData#VISIBILITY} property.
 */
public interface IMerlinGeomSrc extends IDisplayableGeomSrc, IMerlinObj, IMutableGeomSrc
{
	/**
	 * Display settings used where no view is involved (searches, picking by the model): a view's
	 * default settings, nothing drawn as a wireframe. They must be model display settings, since
	 * rooms, stairs and the like build no display geometry for other settings.
	 */
	public static final IDisplayProps DEF_DISPLAY_PROPS = new merlin.mv.displays.MerlinDispProps(null, null, obj -> false);

	/** @return the object's geometry in model coordinates */
	public IGeomNode getGeom();

	/** Replaces the object's geometry, e.g. after a transform; derived objects ignore it. */
	public void setGeom(IGeomNode geom);

	/** Moves the object's geometry by the transform. */
	public default void transform(TransformInfo ti)
	{
		setGeom(getGeom().transform(ti));
	}

	/**
	 * @return false only if the object's {@link MerlinData#VISIBILITY} property is false
	 */
	@Override
	public default boolean isVisible()
	{
		// Objects that are not ICompElement are always visible. A missing or non-Boolean property
		// also counts as visible.
		if (this instanceof ICompElement)
		{
			Object vis = ((ICompElement) this).getProperty(MerlinData.VISIBILITY);
			return !(vis instanceof Boolean) || (Boolean) vis;
		}
		return true;
	}

	/** Shows or hides the object by its {@link MerlinData#VISIBILITY} property. */
	public default void setVisible(boolean visible)
	{
		// For other objects this does nothing, and isVisible stays true.
		if (this instanceof ICompElement)
			((ICompElement) this).setProperty(MerlinData.VISIBILITY, visible);
	}

	/** @return the bounding box of {@link #getGeom()}; not valid when the geometry is empty */
	public default AABox getBounds()
	{
		IGeomNode geom = getGeom();
		AABox box = new AABox();
		// Null geometry gives an empty box that is not valid, which GeomLocator skips.
		if (geom != null)
			geom.getBoundingBox(box);
		return box;
	}

	/** Picks with the default display settings, as searches outside the views do. */
	public default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
		double maxDist, ITest<AABox> tester)
	{
		pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester, DEF_DISPLAY_PROPS);
	}

	/**
	 * Reports the hits of the ray on the pick geometry, each face hit with the display properties
	 * of the face, and every hit with this object as the picked object.
	 */
	@Override
	public default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
		double maxDist, ITest<AABox> tester, IDisplayProps dprops)
	{
		if (filter != null && !filter.acceptPickObject(this))
			return;
		DisplayGeom dgeom = getPickGeom(dprops, isects::validate);
		if (dgeom == null || dgeom.node.isGeomEmpty(true))
			return;
		// Inside the anonymous collector, this would be the collector. Every hit is reported with
		// this object, not with the source passed in.
		IMerlinGeomSrc self = this;
		thunderheadeng.geometry.objs.IIsectCollector geomIsects = new thunderheadeng.geometry.objs.IIsectCollector() {
			@Override
			public void validate()
			{
				isects.validate();
			}

			@Override
			public void addFace(Object source, Point3d p, int primIx, java.util.function.Supplier<thunderheadeng.geometry.objs.IFace> getPrim,
				java.util.function.Supplier<Vector3d> getNormal, thunderheadeng.geometry.objs.elem.IPrimElements faceElements)
			{
				if (filter == null || filter.acceptGeomType(GeomType.FACE))
					isects.addFace(self, p, primIx, getPrim, getNormal, faceElements, dgeom.props.get(primIx));
			}

			@Override
			public void addNonFace(Object source, Point3d p, byte primType, int primIx,
				thunderheadeng.geometry.objs.elem.IPrimElements primElements)
			{
				// Every non-face primitive other than a point is reported as an edge.
				GeomType type = primType == IGeom.PRIM_POINT ? GeomType.VERTEX : GeomType.EDGE;
				if (filter == null || filter.acceptGeomType(type))
					isects.addNonFace(self, p, type, primIx, primElements);
			}
		};
		dgeom.node.pickPoints(geomIsects, filter, this, rayBegin, rayDirN, maxDist, tester);
	}

	/**
	 * Reports this object once if its pick geometry lies in the region: INSIDE when every
	 * primitive is inside, otherwise INTERSECTS when any primitive touches it.
	 */
	@Override
	public default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dprops)
	{
		if (filter != null && !filter.acceptPickObject(this))
			return;
		DisplayGeom dgeom = getPickGeom(dprops, () -> {});
		if (dgeom == null || dgeom.node.isGeomEmpty(true))
			return;
		List<Containment> found = new ArrayList<>();
		try
		{
			dgeom.node.pickBox(this, filter, region, (source, primIx, prim, ctmt) -> {
				// Only primitives touching the region are kept. Outside ones make found smaller
				// than numPrims.
				if (ctmt.touches())
					found.add(ctmt);
			});
		}
		catch (CancelObjectPicking e)
		{
			// A cancel from the node drops this object, and nothing is reported for it.
			return;
		}
		if (found.isEmpty())
			return;
		int numPrims = dgeom.node.getNumPrims(IGeom.ALL_PRIMS);
		// INSIDE needs as many touching primitives as the geometry has, all of them INSIDE. With 3
		// primitives, 2 inside and 1 outside, found has 2 entries, so the result is INTERSECTS.
		boolean allInside = found.size() >= numPrims && found.stream().allMatch(c -> c == Containment.INSIDE);
		result.add(this, allInside ? Containment.INSIDE : Containment.INTERSECTS);
	}
}
