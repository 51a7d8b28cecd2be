/*
 * Models a door's egress state: open both ways (ALL), closed (NONE), or one-way along a world
 * axis, each with a display label and, for the four axis directions, a unit vector in the XY
 * plane. toDir snaps a travel vector or a door segment's normal to an axis direction, and
 * adjustForDoor turns a door segment's normal toward a one-way direction. generateDisplayGeom
 * turns a one-way vector into a black arrow triangle on the door boundary, tilted onto the
 * adjacent room's floor face when one is found. The variant converters map ALL and NONE to true
 * and false for const and discrete variants, keeping each entry's time.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.LinkedIdentityHashMap;

public enum EgressDoorDir {
    ALL(null, Intl.intl("Open")), NONE(null, Intl.intl("Closed")), 
    EAST(new Vector2d(1,0), Intl.intl("+X")), 
    WEST(new Vector2d(-1,0), Intl.intl("-X")), 
    NORTH(new Vector2d(0,1), Intl.intl("+Y")), 
    SOUTH(new Vector2d(0,-1), Intl.intl("-Y"));

    /**
     * Unit travel vector in the XY plane; null for ALL and NONE, which have no direction.
     */
    public final Vector2d vec;
    /**
     * Display label from Intl; as a field it does not replace Enum.name(), which still returns the
     * constant's identifier.
     */
    public final String name;

    private EgressDoorDir(final Vector2d vec, final String name) {
        this.vec = vec;
        this.name = name;
    }

    /**
     * ALL and NONE both fall to the default branch, so flipping a closed door yields ALL, not
     * NONE.
     */
    public EgressDoorDir flip() {
        switch(this) {
        case EAST: return WEST;
        case WEST: return EAST;
        case NORTH: return SOUTH;
        case SOUTH: return NORTH;
        default: return ALL;
        }
    }

    /**
     * Snaps a vector to an axis direction by testing the normalized components in order, x first,
     * so diagonals go to EAST or WEST: (1,1) normalizes to (0.707,0.707) and gives EAST, and
     * (-1,-1) gives WEST. A null vector means no direction and gives ALL.
     */
    public static EgressDoorDir toDir(Vector2d vec) {
        if(vec == null) return ALL;
        // Copy before normalizing so the caller's vector is left unchanged.
        vec = new Vector2d(vec);
        vec.normalize();
        if(vec.x >= 0.5) {
            return EAST;
        } else if(vec.x < -0.5) {
            return WEST;
        } else if(vec.y >= 0.5) {
            return NORTH;
        } else {
            // After normalization, |x| < 0.5 forces |y| > 0.866, so reaching here means y is
            // negative.
            return SOUTH;
        }
    }

    /**
     * Returns null for ALL and NONE, whose vec is null.
     */
    public Vector2d adjustForDoor(LineSeg doorSeg) {
        return adjustForDoor(vec, doorSeg);
    }

    /**
     * Returns the door segment's unit normal in the XY plane, turned to the side the one-way
     * direction points to. Z cross the tangent (dx,dy) gives (-dy,dx): for a door along +X that is
     * (0,1), and SOUTH (0,-1) has a negative dot with it, so the result is negated to (0,-1). A
     * direction exactly along the door has a dot of zero and keeps (-dy,dx).
     */
    public static Vector2d adjustForDoor(Vector2d onewayDir, LineSeg doorSeg) {
        if(onewayDir == null) return null;
        final Vector3d doorDir = doorSeg.getTangent(0, ICurve.Orient.POSITIVE, true);
        final Vector3d crossDir = Util3D.cross(GeomConstants.VEC3D_ZPOS, doorDir);
        final Vector2d crossDir2d = new Vector2d(crossDir.x, crossDir.y);
        crossDir2d.normalize();
        if(onewayDir.dot(crossDir2d) < 0) {
            crossDir2d.negate();
        }
        return crossDir2d;
    }

    /**
     * Classifies the door's left-hand normal, Z cross tangent, as an axis direction; into picks
     * the POSITIVE or NEGATIVE tangent orientation. For a segment along +X with POSITIVE
     * orientation the normal is (0,1) and the result is NORTH.
     */
    public static EgressDoorDir toDir(LineSeg doorSeg, boolean into) {
        final ICurve.Orient orient = into ? ICurve.Orient.POSITIVE : ICurve.Orient.NEGATIVE;
        final Vector3d doorDir = doorSeg.getTangent(0, orient, true);
        final Vector3d travelDir = Util3D.cross(GeomConstants.VEC3D_ZPOS, doorDir);
        final Vector2d dir = new Vector2d(travelDir.x, travelDir.y);
        return toDir(dir);
    }

    /**
     * Builds the arrow only when onewayDir is non-null and bit 1 of the door draw options is set;
     * otherwise it returns an empty geometry and leaves props untouched. Props get a face style,
     * then an edge style, in the same order as the triangle and outline in the returned group.
     */
    public static IGeom generateDisplayGeom(final IEgressObj src, final IMerlinDispProps dispProps, 
            final Vector2d onewayDir, Point3d[] boundary,
            IEgressOccupiable adjRoom1, IEgressOccupiable adjRoom2,
            final PropsBuilder props)
    {
        final int doorOpts = dispProps.getDoorDrawOptions();
        if(onewayDir != null 
                && (doorOpts & 1) != 0) 
        {
            /* figure out which direction of travel */
            /* find midpoint */
            final Vector3d onewayDir3d = new Vector3d(onewayDir.x, onewayDir.y, 0);
            // The sign of the cross product's z tells which side of the last boundary segment the
            // one-way direction points to; zero counts as positive.
            final boolean dirPositive = Util3D.cross(onewayDir3d, Util3D.vector(boundary[boundary.length-2], boundary[boundary.length-1])).z >= 0;
            final IEgressOccupiable adjRoom = dirPositive ? adjRoom2 : adjRoom1;
            final Point3d p1, p2;
            // A two-point boundary is a single segment; otherwise points 0-1 and 2-3 are read as
            // two segments, and dirPositive picks which one carries the arrow.
            if(boundary.length == 2) {
                p1 = boundary[0];
                p2 = boundary[1];
            } else if(!dirPositive) {
                p1 = boundary[0];
                p2 = boundary[1];
            } else {
                p1 = boundary[2];
                p2 = boundary[3];
            }
            // Arrow width is two feet or half the segment, whichever is smaller: a 3 m segment
            // gives 0.6096 m, and a 1 m segment gives 0.5 m.
            final double arrowSize = Math.min(Util.feetToMeters(2d), 0.5 * p1.distance(p2));
            final Point3d center = Util3D.getMidPoint(p1, p2);

            /* align vector with the adjacent face's plane, if possible */
            if(adjRoom != null) {
                // If the adjacent room has a face at the center, the direction is tilted into that
                // face's plane so the arrow follows the surface; otherwise it stays horizontal.
                final Face adjFace = adjRoom.getModel().findFace(center);
                if(adjFace != null) {
                    final Plane3d alignPlane = adjFace.plane;
                    // Passing onewayDir3d as both result and dir works because projectAlongZ reads
                    // every input component and the length before it sets result.
                    EgressDoorDir.projectAlongZ(onewayDir3d, alignPlane, onewayDir3d, true);
                }
            }

            // t1 and t3 sit half the arrow width on either side of the center along the segment,
            // and t2 is the tip toward travel; the tip length relies on onewayDir being unit
            // length.
            final Vector3d dir = Util3D.vectorN(p1, p2);
            dir.scale(arrowSize * 0.5);
            final Point3d t1 = Util3D.add(center, dir);
            final Point3d t2 = Util3D.add(center, Util3D.scale(onewayDir3d, arrowSize * 0.5));
            final Point3d t3 = Util3D.sub(center, dir);
            Triangle t = new Triangle(t1, t2, t3);
            // Raises the triangle 0.003 in z so it does not lie exactly on the surface it is drawn
            // over.
            t = t.transform(
                    TransformUtil.translate(0, 0, 0.003).getInfo(), 0);

            props.add(new IPrimProps.Face(Color.BLACK, null, 0));
            // Closing the polyline back on t1 draws all three sides of the triangle.
            final PolyLine outline = new PolyLine(new Point3d[] {
                    t.p1, t.p2, t.p3, t.p1
            });
            props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));

            return GeomUtil.group(new IGeom[] {t, outline});
        } else {
            return EmptyGeom.INSTANCE;
        }
    }

    /** Projects <code>dir</code> onto <code>plane</code> by adjusting its z component.
     * @param result resultant direction vector
     * @param plane Plane3d to project onto
     * @param dir the direction vector to project along its z axis
     * @param reLengthen whether to keep the length of <code>dir</code>
     * @return <code>result</code> */
    private static Vector3d projectAlongZ(final Vector3d result, final Plane3d plane, 
            final Vector3d dir, final boolean reLengthen) 
    {
        // A vector with no horizontal part, or one already in the plane (normal dot dir is zero),
        // is copied unchanged.
        if((dir.x == 0 && dir.y == 0) 
                || plane.x * dir.x + plane.y * dir.y + plane.z * dir.z == 0)
        {
            result.set(dir.x, dir.y, dir.z);
            return result;
        }
        // With plane.z zero, changing z cannot change the dot product, so the plane can't be
        // reached this way and straight up is returned.
        if(plane.z == 0) {
            result.set(0, 0, 1);
            return result;
        }

        // Solves nx*x + ny*y + nz*z = 0 for z using the plane's normal. For normal (0,-0.5,1) and
        // dir (0,1,0), z is 0.5; with reLengthen, (0,1,0.5) is rescaled to length 1, giving about
        // (0,0.894,0.447).
        final double dirz = (-plane.x * dir.x - plane.y * dir.y) / plane.z;
        if(reLengthen) {
            final double len = dir.length();
            result.set(dir.x, dir.y, dirz);
            result.normalize();
            result.scale(len);
        } else {
            result.set(dir.x, dir.y, dirz);
        }

        return result;
    }

    /**
     * Maps each constant that passes filter to its label, put in the order of values().
     */
    public static Map<EgressDoorDir, String> getMap(Predicate<EgressDoorDir> filter) {
        Map<EgressDoorDir, String> map = new LinkedIdentityHashMap<>();

        for(EgressDoorDir state : EgressDoorDir.values()) {
            if(filter.test(state)) {
                map.put(state, state.name);
            }
        }
        return map;
    }

    /**
     * Only ALL and NONE have a boolean meaning; any one-way direction throws
     * IllegalArgumentException.
     */
    private static boolean toBooleanDir(EgressDoorDir dir) {
        return switch(dir) {
        case ALL -> true;
        case NONE -> false;
        default -> throw new IllegalArgumentException();
        };
    }

    public static EgressDoorDir fromBooleanDir(boolean dir) {
        return dir ? ALL : NONE;
    }

    /**
     * Keeps each discrete entry's time t and maps its value through toBooleanDir, so a variant
     * holding any one-way direction throws. Other variant types fail the assertion, or return null
     * when assertions are off.
     */
    public static IVariant<Boolean> getBooleanEgressDoorDirVariant(IVariant<EgressDoorDir> state){
        if(state instanceof ConstVariant) {
            @SuppressWarnings("unchecked")
            final ConstVariant<EgressDoorDir> constVarState = (ConstVariant<EgressDoorDir>) state;
            return new ConstVariant<>(toBooleanDir(constVarState.value));
        } else if(state instanceof DiscreteVariant) {
            @SuppressWarnings("unchecked")
            final DiscreteVariant<EgressDoorDir> discreteVarState = (DiscreteVariant<EgressDoorDir>) state;
            final Boolean initVal = toBooleanDir(discreteVarState.initVal);
            @SuppressWarnings("unchecked")
            final DiscreteVariant.Entry<Boolean>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
            for(int i = 0; i < discreteVarState.entries.length; i++) {
                entries[i] = new DiscreteVariant.Entry<>(discreteVarState.entries[i].t, toBooleanDir(discreteVarState.entries[i].val));
            }
            return VariantUtil.newVariant(initVal, entries);
        } else {
            assert false;
            return null;
        }
    }

    /**
     * Inverse of getBooleanEgressDoorDirVariant: true becomes ALL and false becomes NONE, and
     * entry times are kept. Other variant types return null when assertions are off.
     */
    public static IVariant<EgressDoorDir> getEgressDoorDirBooleanVariant(IVariant<Boolean> state){
        if(state instanceof ConstVariant) {
            @SuppressWarnings("unchecked")
            final ConstVariant<Boolean> constVarState = (ConstVariant<Boolean>) state;
            return new ConstVariant<>(fromBooleanDir(constVarState.value));
        } else if(state instanceof DiscreteVariant) {
            @SuppressWarnings("unchecked")
            final DiscreteVariant<Boolean> discreteVarState = (DiscreteVariant<Boolean>) state;
            final EgressDoorDir initVal = fromBooleanDir(discreteVarState.initVal);
            @SuppressWarnings("unchecked")
            final DiscreteVariant.Entry<EgressDoorDir>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
            for(int i = 0; i < discreteVarState.entries.length; i++) {
                entries[i] = new DiscreteVariant.Entry<>(discreteVarState.entries[i].t, fromBooleanDir(discreteVarState.entries[i].val));
            }
            return VariantUtil.newVariant(initVal, entries);
        } else {
            assert false;
            return null;
        }
    }
}
