/*
 * EgressStair is a corridor component that also stores a rise and a run per step. It turns the
 * corridor geometry into a stepped mesh for display and lets the rise drive the corridor boundary.
 * Setters and the generic property methods keep the two values and fire change events.
 * getStairGeom wraps the corridor geometry, converted to Geometry.LENGTH_UNIT, in a StairGeom, and
 * getDisplayGeom draws it through DispStairGeom. BoundaryGen extends a starting edge along the
 * slope of one step until it meets a termination plane.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.CorridorUtil;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;

/**
 * A corridor whose rise and run are kept as UnitDouble values, so the unit the user chose is kept;
 * geometry code works on plain doubles in Geometry.LENGTH_UNIT.
 */
public class EgressStair extends EgressCorridor
{
    static final long serialVersionUID = 1;

    /**
     * Defaults to 7 inches. setProperty and getProperty match this key by reference identity.
     */
    public static final DisplayProp<UnitDouble> TREAD_RISE = ((DisplayProps.Builder) DisplayProps.build("Stairway.RISE", new UnitDouble(7, NonSI.INCH), (Intl.intl("Riser")),  "", 6).attrMarkScenarioSupported()).attrToProp();

    /**
     * Defaults to 11 inches and is matched by reference identity, like TREAD_RISE.
     */
    public static final DisplayProp<UnitDouble> TREAD_RUN = ((DisplayProps.Builder) DisplayProps.build("Stairway.RUN", new UnitDouble(11, NonSI.INCH), (Intl.intl("Tread")), "", 6).attrMarkScenarioSupported()).attrToProp();

    /**
     * Adds the two stair properties to the inherited corridor definitions; both
     * getAllLocalProperties and getPropTypes return this set.
     */
    public static final PropertyDefs<EgressStair> PROP_TYPES = new PropertyDefs<>(EgressStair.class, EgressCorridor.PROP_TYPES,
                                                                                  TREAD_RISE, TREAD_RUN);
    
    /**
     * The CorridorGeom constructor does not assign this field; setGeom with a StairGeom fills it.
     */
    private UnitDouble d_rise;
    private UnitDouble d_run;

    static {
        PROP_TYPES.markWrapperProps(TREAD_RISE);
    }
    
    /**
     * Stores rise and run as given, in their own units; conversion happens only when geometry is
     * built.
     */
    public EgressStair(String name, IEgressOccupiable conn1, IEgressOccupiable conn2,
                       LineSeg attachedEdge1, LineSeg attachedEdge2, UnitDouble rise, UnitDouble run, Point3d[] boundary)
    {
        super(name, conn1, conn2, attachedEdge1, attachedEdge2, boundary);
        d_rise = rise;
        d_run = run;
    }

    /**
     * Leaves d_rise and d_run unassigned; only the corridor state comes from geom.
     */
    public EgressStair(String name, IEgressOccupiable conn1, IEgressOccupiable conn2, CorridorGeom geom)
    {
        super(name, conn1, conn2, geom);
    }

    @Override
    public boolean surrogateEquals(Object obj)
    {
        return surrogateEqualsHelper(obj);
    }

    private int surrogateHashCode()
    {
        return hashCode();
    }

    /**
     * Two stairs match when the corridor state matches and both rise and run are equal as
     * UnitDouble values, so the same length in different units does not match.
     */
    @Override
    protected boolean surrogateEqualsHelper(Object obj)
    {
        if (obj == this)
            return true;
        else if (!(obj instanceof EgressStair))
            return false;

        EgressStair stair = (EgressStair)obj;
        return super.surrogateEqualsHelper(stair)
            && d_run.equals(stair.d_run)
            && d_rise.equals(stair.d_rise);
    }

    @Override
    public PropertyDefs<EgressStair> getAllLocalProperties()
    {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int options)
    {
        return PROP_TYPES.props();
    }

    /**
     * Dispatches by reference identity; the unchecked cast throws ClassCastException when the
     * value is not a UnitDouble.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object property, T value)
    {
        if (property == TREAD_RISE)
            setTreadRise((UnitDouble)value);
        else if (property == TREAD_RUN)
            setTreadRun((UnitDouble)value);
        else
            super.setProperty(property, value);
    }

    @Override
    public Object getProperty(Object property)
    {
        if (property == TREAD_RISE)
            return getTreadRise();
        else if (property == TREAD_RUN)
            return getTreadRun();
        else
            return super.getProperty(property);
    }

    /**
     * Returns early when the value is unchanged, so no event fires. Otherwise it marks the
     * topology dirty, because getBoundaryGen uses the rise to shape the boundary, and then
     * announces the change.
     */
    public void setTreadRise(UnitDouble rise)
    {
        if (Objects.equals(d_rise, rise))
            return;

        d_rise = rise;
        markTopoDirty();
        changedEvt(TREAD_RISE);
    }

    public UnitDouble getTreadRise()
    {
        return d_rise;
    }

    /**
     * Returns early on an equal value (null included); otherwise stores it and fires TREAD_RUN.
     */
    public void setTreadRun(UnitDouble run)
    {
        if (Objects.equals(d_run, run))
            return;

        d_run = run;
        changedEvt(TREAD_RUN);
    }

    public UnitDouble getTreadRun()
    {
        return d_run;
    }

    /**
     * Converts both values to Geometry.LENGTH_UNIT because BoundaryGen works on raw doubles.
     */
    @Override
    protected CorridorUtil.IBoundaryGen getBoundaryGen()
    {
        return new BoundaryGen(d_rise.getValue(Geometry.LENGTH_UNIT),
                               d_run.getValue(Geometry.LENGTH_UNIT));
    }

    /**
     * Reads the inherited moving-walkway flag directly, because this class's own isMovingWalkway
     * override always returns false.
     */
    public boolean isEscalator()
    {
        return super.isMovingWalkway();
    }

    @Override
    public boolean isWalkway()
    {
        return false;
    }

    @Override
    public boolean isMovingWalkway()
    {
        return false;
    }

    /**
     * A non-Merlin props object gives an empty display. Otherwise the group's children are read by
     * position: faces at 0, border at 1, then edges and arrow only if drawn. Property blocks are
     * added to the PropsBuilder in that same order, so each block lines up with its primitives.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dprops)
    {
        if (!(dprops instanceof IMerlinDispProps))
            return DisplayGeom.EMPTY;

        IMerlinDispProps props = (IMerlinDispProps)dprops;
        int drawOptions = props.getCorridorDrawOptions();

        // bit 1: draw edges, bit 2: draw direction arrow
        DispStairGeom sgeom = new DispStairGeom(getStairGeom(),
                                                (drawOptions & 1) != 0,
                                                (drawOptions & 2) != 0);
        IGeom geom = sgeom;
        GeomGroup ggroup = (GeomGroup)sgeom.getGeom(false);
        assert ggroup.children.size() >= 2;
        PropsBuilder psrc = new PropsBuilder();

        IGeom faces = (IGeom)ggroup.children.get(0);
        IGeom border = (IGeom)ggroup.children.get(1);
        IPrimProps fprops = props.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, getMaterial(), getColor(), getOpacity());
        IPrimProps bprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());
        psrc.add(fprops, faces.getNumPrims(1));
        psrc.add(bprops, border.getNumPrims(2));

        // Starts past faces and border. Each optional child moves it on, so the arrow is read at
        // index 3 when edges are drawn and at index 2 when they are not.
        int dispIx = 2;
        IPrimProps eprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, null, getOpacity());
        if (sgeom.edges) {
            IGeom edges = (IGeom)ggroup.children.get(dispIx++);
            psrc.add(eprops, edges.getNumPrims(2));
        }
            
        if (sgeom.dirArrow) {
            IGeom arrow = (IGeom)ggroup.children.get(dispIx++);
            IPrimProps aprops = new IPrimProps.GenericProps(eprops.getColor(), null,
                                                            2, IPrimProps.DEF_STIPPLE, 1, 0);
            psrc.add(aprops, arrow.getNumPrims(7)); // line seg primitive has 7
                                                                    // components
        }

        // Runs before finalizeProps so that any one-way geometry and its properties are part of
        // the finalized source.
        geom = appendOnewayGeom(props, geom, psrc, sgeom);
        
        IPropsSrc propsSrc = psrc.finalizeProps();
        
        IGeomNode node = GeomNodeUtil.newNode(geom);
        node = GeomUtil.finalizeTexCoords(node, propsSrc);
        
        return new DisplayGeom(node, propsSrc);
    }
    
    @Override
    public StairGeom getCorrGeom()
    {
        return getStairGeom();
    }

    /**
     * Builds a new StairGeom on each call from the current corridor geometry, with rise and run
     * converted to Geometry.LENGTH_UNIT.
     */
    public StairGeom getStairGeom()
    {
        CorridorGeom cg = super.getCorrGeom();
        return new StairGeom(cg,
                             d_rise.getValue(Geometry.LENGTH_UNIT),
                             d_run.getValue(Geometry.LENGTH_UNIT));
    }

    /**
     * For a StairGeom, updates are paused so the corridor change and the new rise and run go out
     * as one changedEvt. Any other geometry leaves rise and run untouched.
     */
    @Override
    public void setGeom(CorridorGeom geom, boolean markTopoDirty)
    {
        if (geom instanceof StairGeom) {
            StairGeom sg = (StairGeom)geom;
            pauseUpdates();
            super.setGeom(geom, markTopoDirty);
            d_rise = newLenVal(d_rise, sg.rise);
            d_run = newLenVal(d_run, sg.run);
            changedEvt();
            resumeUpdates();
        }
        else
            super.setGeom(geom, markTopoDirty);
    }

    /**
     * A null new value clears the property. With no old value the result is in
     * Geometry.LENGTH_UNIT. Otherwise the value is converted into the old value's unit, so a rise
     * the user gave in inches stays in inches.
     */
    private static UnitDouble newLenVal(UnitDouble oldVal, Double newVal)
    {
        if (newVal == null)
            return null;
        else if (oldVal == null)
            return new UnitDouble(newVal, Geometry.LENGTH_UNIT);

        return UnitDouble.from(newVal, Geometry.LENGTH_UNIT, oldVal.getUnit());
    }

    /**
     * Specialization of StairGeom that allows display of edges and arrow.
     */
    public static class DispStairGeom extends StairGeom
    {
        private static final long serialVersionUID = -7528613232315665519L;

        /**
         * getDisplayGeom reads these flags to know which optional children follow faces and
         * border.
         */
        public final boolean edges;
        public final boolean dirArrow;

        public DispStairGeom(StairGeom sg, boolean edges, boolean dirArrow)
        {
            super(sg.edge1, sg.edge2, sg.door1Width, sg.door2Width, sg.dirVec, sg.boundary, sg.rise, sg.run);
            this.edges = edges;
            this.dirArrow = dirArrow;
        }

        @Override
        protected boolean includeEdges()
        {
            return edges;
        }

        @Override
        protected boolean includeDirArrow()
        {
            return dirArrow;
        }
    }

    /**
     * Immutable corridor geometry plus rise and run per step as plain doubles; each derived copy
     * is wrapped again so the two values survive.
     */
    public static class StairGeom extends CorridorGeom
    {
        static final long serialVersionUID = 1;

        /**
         * Rise per tread.
         */
        public final double rise;
        
        /**
         * Run per tread.
         */
        public final double run;

        public StairGeom(LineSeg edge1, LineSeg edge2, Double door1Width, Double door2Width, Vector2d onewayDir,
                         Point3d[] boundary, double rise, double run)
        {
            super(edge1, edge2, door1Width, door2Width, onewayDir, boundary);
            this.rise = rise;
            this.run = run;
        }
            
        protected StairGeom(CorridorGeom cg, double rise, double run)
        {
            this(cg.edge1, cg.edge2, cg.door1Width, cg.door2Width, cg.dirVec, cg.boundary, rise, run);
        }

        /**
         * Returns this when the corridor result is unchanged, keeping identity; otherwise rewraps
         * the new corridor geometry with the same rise and run.
         */
        @Override
        public CorridorGeom setDirection(Vector2d onewayVec)
        {
            CorridorGeom geom = super.setDirection(onewayVec);
            if (geom == this) {
                return geom;
            }
            else {
                return new StairGeom(geom, rise, run);
            }
        }
            
        @Override
        public StairGeom optimize(IPointOptimizer pointOptimizer)
        {
            CorridorGeom corr = super.optimize(pointOptimizer);
            if (corr == this)
                return this;
            else
                return new StairGeom(corr, rise, run);
        }

        /**
         * A result that is not a CorridorGeom yields this stair untransformed.
         */
        @Override
        public IGeom transform(TransformInfo ti, int options)
        {
            IGeom transformed = super.transform(ti, options);
            if (transformed == this)
                return transformed;
            else if (transformed instanceof CorridorGeom)
                return new StairGeom((CorridorGeom)transformed, rise, run);
            else
                return this;
        }

        /**
         * The base stair draws no inner step lines; DispStairGeom turns them on through its flag.
         */
        protected boolean includeEdges()
        {
            return false;
        }

        @Override
        protected IGeom constructGeom(boolean selectable)
        {
            boolean faces = includeFaces();
            boolean border = includeBorder();
            boolean dirArrow = includeDirArrow();
            boolean edges = includeEdges();

            // Corners 0 and 1 lie on the starting edge; corner 3 is across from 0 and corner 2
            // across from 1.
            Point3d[] stairPoints = getBoundary();
            if (stairPoints == null)
                return EmptyGeom.INSTANCE;

            Point3d p1 = stairPoints[0];
            Point3d p2 = stairPoints[1];
            Point3d p1a = stairPoints[3];
            Point3d p2a = stairPoints[2];
            // Each side may climb a different height; the larger one sets the step count.
            double totRise1 = p1a.z - p1.z;
            double totRise2 = p2a.z - p2.z;
            double riseTot = Math.max(totRise1, totRise2);
            
            // When rise and run are both zero the stair is one step. Zero rise alone selects the
            // flat branch, which divides by run. Otherwise the count is the rounded total rise
            // over rise, at least 1, or 0 when the total rise is 0. Example: riseTot 3.0 with rise
            // 0.18 gives 16.67, rounded to 17.
            double numSteps;
            if (rise == 0 && run == 0)
                numSteps = 1;
            else if (rise == 0)
                numSteps = 0;
            else
                numSteps = riseTot == 0 ? 0 : Math.max(1, Math.round(Math.abs(riseTot / rise)));
            
            // Each side splits its own total rise evenly; for example 3.0 over 17 steps gives
            // about 0.176 per step.
            double rise1 = (numSteps == 0) ? 0 : totRise1 / numSteps;
            double rise2 = (numSteps == 0) ? 0 : totRise2 / numSteps;

            // p1h is the top of the first riser. p1ah is one rise below the far corner, so riser
            // bottoms run from p1 to p1ah and riser tops from p1h to p1a.
            Point3d p1h = new Point3d(p1.x, p1.y, p1.z + rise1);
            Point3d p1ah = new Point3d(p1a.x, p1a.y, p1a.z - rise1);
            Point3d p2h = new Point3d(p2.x, p2.y, p2.z + rise2);
            Point3d p2ah = new Point3d(p2a.x, p2a.y, p2a.z - rise2);

            Point3d[] points;
            int[] faceIndices;
            int[] borderIndices;
            int[] edgeIndices;

            if (Math.abs(numSteps) == 1) {
                // Single step: one riser (p1-p2-p2h-p1h) and one tread (p1h-p2h-p2a-p1a)
                points = new Point3d[] { p1, p2, p2h, p1h, p2a, p1a };
                faceIndices = new int[] { 0,1,2,3,
                                          3,2,4,5 };
                // Lines are given as index pairs and trace only the two side profiles. Index pair
                // 2,3 is the line where riser meets tread.
                borderIndices = new int[] { 1,2, 2,4, 0,3, 3,5 };
                edgeIndices = new int[] { 2,3 };
            }
            else if (numSteps == 0) {
                // Horizontal length only. Example: runTot 5.5 with run 0.28 gives 19.6, rounded to
                // 20 segments.
                double totRun1 = dist2d(p1, p1a);
                double totRun2 = dist2d(p2, p2a);
                double runTot = Math.max(totRun1, totRun2);

                numSteps = Math.max(1, Math.round(Math.abs(runTot / run)));
                int iNumSteps = (int)numSteps;
                // There are two start points plus two per segment. Each segment adds one quad (4
                // face indices) and two side lines (4 border indices). A dividing line falls
                // between each pair of neighbouring segments.
                int numPoints = 2 + iNumSteps * 2;
                int numFaceIndices = iNumSteps * 4;
                int numBorderIndices = iNumSteps * 4;
                int numEdgeIndices = (iNumSteps - 1) * 2;
                
                points = new Point3d[numPoints];
                faceIndices = new int[numFaceIndices];
                borderIndices = new int[numBorderIndices];
                edgeIndices = new int[numEdgeIndices];

                double invt = 1 /numSteps;
                points[0] = p1;
                points[1] = p2;
                int pix = 2;
                int ixix = 0;
                int eix = 0;
                
                // Segment m ends at t = (m+1)/n on each side. Its quad joins the previous pair
                // (pix-2, pix-1) to the new pair (pix, pix+1).
                for (int m = 0; m < iNumSteps; ++m) {
                    double t = (m + 1) * invt;
                    points[pix] = Util3D.linesegPoint(p1, p1a, t);
                    points[pix + 1] = Util3D.linesegPoint(p2, p2a, t);
                    faceIndices[ixix] = pix - 1;
                    faceIndices[ixix + 1] = pix - 2;
                    faceIndices[ixix + 2] = pix;
                    faceIndices[ixix + 3] = pix + 1;
                    borderIndices[ixix] = pix - 1;
                    borderIndices[ixix + 1] = pix + 1;
                    borderIndices[ixix + 2] = pix - 2;
                    borderIndices[ixix + 3] = pix;
                    // At t = 1 the new pair lies on the far corners, so no dividing line is
                    // emitted for it.
                    if (m != iNumSteps - 1) {
                        edgeIndices[eix] = pix;
                        edgeIndices[eix + 1] = pix + 1;
                        eix += 2;
                    }
                    pix += 2;
                    ixix += 4;
                }
            }
            else {
                // With n steps there are n risers and n-1 treads, so 2n-1 quads. Example: n = 3
                // gives 12 points, 20 face indices and 8 edge indices.
                int numPoints = (int)(4 * numSteps);
                int numFaceIndices = 4 * (int)(2 * numSteps - 1);
                int numBorderIndices = numFaceIndices;
                int numEdgeIndices = 2 * (int)(2 * (numSteps - 1));

                points = new Point3d[numPoints];
                faceIndices = new int[numFaceIndices];
                borderIndices = new int[numBorderIndices];
                edgeIndices = new int[numEdgeIndices];
                
                // Start with inner rise rectangle -> 0-3
                /*
                  p1h------p2h
                  |        |
                  p1-------p2
                */
                points[0] = p1;
                points[1] = p2;
                points[2] = p2h;
                points[3] = p1h;
                faceIndices[0] = 0;
                faceIndices[1] = 1;
                faceIndices[2] = 2;
                faceIndices[3] = 3;
                borderIndices[0] = 0;
                borderIndices[1] = 3;
                borderIndices[2] = 1;
                borderIndices[3] = 2;

                // The first riser is points 0-3; each iteration adds a tread and the following riser
                // for the remaining numSteps-1 steps.
                double invt = 1.0 / (numSteps - 1);
                // Here n is at least 2, so dividing by n-1 is safe. At m = n-1, t is 1, and the
                // last riser's top lands exactly on the far corners.
                int pix = 4;
                int ixix = 4;
                int eix = 0;
                for (double m = 1; m < numSteps; ++m) {
                    double t = m * invt;
                    points[pix] = Util3D.linesegPoint(p1, p1ah, t);
                    points[pix + 1] = Util3D.linesegPoint(p2, p2ah, t);
                    points[pix + 2] = Util3D.linesegPoint(p2h, p2a, t);
                    points[pix + 3] = Util3D.linesegPoint(p1h, p1a, t);
                    // The first quad is the tread from the previous riser top (pix-1, pix-2) to
                    // the new riser bottom (pix+1, pix). The second quad is the new riser, pix
                    // through pix+3.
                    faceIndices[ixix] = pix - 1;
                    faceIndices[ixix + 1] = pix - 2;
                    faceIndices[ixix + 2] = pix + 1;
                    faceIndices[ixix + 3] = pix;
                    faceIndices[ixix + 4] = pix;
                    faceIndices[ixix + 5] = pix + 1;
                    faceIndices[ixix + 6] = pix + 2;
                    faceIndices[ixix + 7] = pix + 3;
                    // On each side the profile runs from the previous riser top to the new riser
                    // bottom, then up to the new riser top.
                    borderIndices[ixix] = pix - 1;
                    borderIndices[ixix + 1] = pix;
                    borderIndices[ixix + 2] = pix;
                    borderIndices[ixix + 3] = pix + 3;
                    borderIndices[ixix + 4] = pix - 2;
                    borderIndices[ixix + 5] = pix + 1;
                    borderIndices[ixix + 6] = pix + 1;
                    borderIndices[ixix + 7] = pix + 2;
                    // Two lines each iteration: the previous riser's top and the new riser's
                    // bottom.
                    edgeIndices[eix] = pix - 2;
                    edgeIndices[eix + 1] = pix - 1;
                    edgeIndices[eix + 2] = pix + 1;
                    edgeIndices[eix + 3] = pix;
                    pix += 4;
                    ixix += 8;
                    eix += 4;
                }
            }

            // Children are added in a fixed order: faces, border, end lines when selectable,
            // edges, arrow. getDisplayGeom depends on this order.
            ArrayList<IGeom> geoms = new ArrayList<>(4);
            if (faces) {
                geoms.add(new Mesh(points, faceIndices, (byte) 3));
            }
            if (border) {
                geoms.add(new Mesh(points, borderIndices, (byte) 1));
                // When selectable, add the two end edges of the boundary explicitly
                if (selectable) {
                    // The border meshes trace only the sides, so the starting and far edges are
                    // added as separate segments.
                    geoms.add(new LineSeg(stairPoints[0], stairPoints[1]));
                    geoms.add(new LineSeg(stairPoints[2], stairPoints[3]));
                }
            }
            if (edges) {
                geoms.add(new Mesh(points, edgeIndices, (byte) 1));
            }
            if (dirArrow) {
                // There are two outlines to choose from: the one raised by one rise at the start,
                // and the one lowered by one rise at the far end.
                geoms.add(generateArrow(edge1, edge2, new Point3d[] { p1h, p2h, p2a, p1a},
                                        new Point3d[] { p1, p2, p2ah, p1ah }));
            }
                    
            geoms.trimToSize();
            return thunderheadeng.geometry.objs.GeomUtil.group(geoms);
        }

        private static double dist2d(Point3d p1, Point3d p2)
        {
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;
            return Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * On an ascending stair p1h is above p1, so border1 is chosen. With a negative total rise,
         * rise1 is negative and border2 wins.
         */
        private static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] border1, Point3d[] border2)
        {
            // Use the border whose first point is higher.
            Point3d[] border = (border1[0].z > border2[0].z) ? border1 : border2;
            return CorridorGeom.generateArrow(edge1, edge2, border);
        }
    }

    /**
     * Builds a four-corner boundary by sweeping the starting edge along the slope of one step
     * until it reaches the plane from the termination criteria.
     */
    public static class BoundaryGen implements CorridorUtil.IBoundaryGen
    {
        private final double d_rise;
        private final double d_run;

        public BoundaryGen(double rise, double run)
        {
            d_rise = rise;
            d_run = run;
        }
        
        @Override
        public Point3d[] getBoundary(LineSeg edge1, Point3d e1p1, Point3d e1p2, CorridorUtil.ITermCriteria termCriteria)
        {
            // Horizontal perpendicular to the edge with length run, plus z = rise, so the ray
            // follows the slope of a step.
            Vector3d stairDir = getStairDir(edge1);
            
            Plane3d termPlane = termCriteria.getTermPlane(e1p1, e1p2, stairDir);
            
            // No boundary is produced when Util3D.areParallel does not report the plane and edge
            // direction as parallel within 1e-6.
            if (!Util3D.areParallel(termPlane, Util3D.vector(edge1.p1, edge1.p2), 1e-6)) {
                return null;
            }

            // If the plane cuts the first riser segment, the sweep starts at that cut; otherwise
            // it starts at the riser top.
            Point3d p1rise1 = new Point3d(e1p1.x, e1p1.y, e1p1.z + d_rise);
            Point3d p2rise1 = new Point3d(e1p2.x, e1p2.y, e1p2.z + d_rise);
            Point3d p1 = Inter3D.lineSegPlaneIntersection(e1p1, p1rise1, termPlane, 1e-6);
            if (p1 == null)
                p1 = p1rise1;
            Point3d p2 = Inter3D.lineSegPlaneIntersection(e1p2, p2rise1, termPlane, 1e-6);
            if (p2 == null)
                p2 = p2rise1;
            // The far corners are where the sloped rays meet the plane. If either ray misses,
            // there is no boundary.
            Point3d p1a = Inter3D.rayPlaneIntersection(p1, stairDir, termPlane, 1e-6);
            Point3d p2a = Inter3D.rayPlaneIntersection(p2, stairDir, termPlane, 1e-6);

            if (p1a == null || p2a == null)
                return null;

            // The order puts the starting edge at indices 0 and 1, with each far corner at the
            // index constructGeom pairs it with: index 3 matches index 0.
            return new Point3d[] { e1p2, e1p1, p1a, p2a };
        }

        /**
         * Example: an edge direction of (1,0,0) with run 0.28 and rise 0.18 gives (0,-0.28,0.18).
         */
        private Vector3d getStairDir(LineSeg edge1)
        {
            Vector3d edgeDir = Util3D.vector(edge1.p1, edge1.p2);
            Vector3d stairDir = new Vector3d(edgeDir.y, -edgeDir.x, 0); // rotate 90 degrees clockwise
            stairDir.normalize();
            stairDir.scale(d_run);
            stairDir.z = d_rise;
            return stairDir;
        }
    }
}
