/*
 * Finds conflicts between egress edges and the model's components, returned as pairs of component
 * and conflict type. For each edge, the spatial locator in MerlinData is queried with the edge's
 * bounding box, and a callback tests each hit. Doors and corridors are checked for collinear
 * overlap with their boundary segments. Rooms are checked for how many face sides lie along the
 * edge, and too many sides on one edge marks every such room as non-manifold. removeConflict drops
 * one component's entries, and clears all non-manifold entries when one of them is involved.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp.ConflictType;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class EgressGeomUtil {
    /**
     * Edge-overlap results come first, then non-manifold ones; a component can appear in both, and
     * duplicates are not merged.
     */
    public static Collection<Pair<IEgressComp, ConflictType>> computeConflicts(
            final MerlinData md, final Predicate<? super IEgressComp> filter,
            final boolean edge, final boolean manifold, final int numAllowedConns,
            final LineSeg ... edges)
    {
        List<Pair<IEgressComp, ConflictType>> conflicts = new ArrayList<>();
        if(edge) {
            conflicts.addAll(computeEdgeOverlap(md, filter, edges));
        }
        if(manifold) {
            conflicts.addAll(computeNonManifoldConnections(md, filter, numAllowedConns, edges));
        }
        return conflicts;
    }

    /* this represents overlap, not containment */
    public static Collection<Pair<IEgressComp, ConflictType>> computeEdgeOverlap(
            final MerlinData md, final Predicate<? super IEgressComp> filter, 
            final LineSeg ... edges)
    {
        // One box is reused for every edge and reset before each query.
        final AABox bounds = new AABox();
        List<Pair<IEgressComp, ConflictType>> result = new ArrayList<>();

        for(final LineSeg edge : edges) {
            // Created per edge so the callback captures that edge; hits are filtered by type and
            // by filter before the exact segment test.
            final IResult<IDisplayableGeomSrc> fresult = new IResult<IDisplayableGeomSrc>() {
                @Override public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                    if(obj instanceof IEgressComp 
                            && filter.test((IEgressComp) obj)
                            && overlaps(edge, (IEgressComp) obj)) 
                    {
                        result.add(new Pair<>((IEgressComp) obj, ConflictType.EDGE));
                    }
                }
            };
            bounds.reset();
            edge.getBoundingBox(bounds);
            // The box test uses a 1e-6 tolerance; a component hit by several edges is added once
            // per edge.
            md.geomLocation.getLocator().find(
                    new AABoxTest(bounds, 1e-6), fresult, 1);
        }
        return result;
    }

    /**
     * Reads the boundary as consecutive point pairs (0-1, 2-3, ...), each one a segment, and
     * returns true at the first segment that overlaps edge. Components other than corridors and
     * doors never overlap.
     */
    public static boolean overlaps(final LineSeg edge, final IEgressComp comp) {
        Point3d[] boundary = null;
        if(comp instanceof EgressCorridor) {
            final EgressCorridor corr = (EgressCorridor) comp;
            boundary = corr.getBoundary();
        } else if(comp instanceof EgressDoor) {
            final EgressDoor door = (EgressDoor) comp;
            boundary = door.getDoorGeom().getBoundary();
        }
        if(boundary == null) {
            return false;
        } else {
            for(int m = 0; m < boundary.length; m += 2) {
                /* TODO should this epsilon test be configurable? */
                final double[] overlap = Inter3D.lineSeglineSegOverlap(
                        edge.p1, edge.p2, boundary[m], boundary[m + 1],
                        1e-9, 1e-12);
                // A result whose two values are within 1e-6 of each other is treated as no
                // overlap.
                if(overlap != null
                        && !theUtil.eq(overlap[0], overlap[1], 1e-6)) 
                {
                    return true; 
                }
            }
        }
        return false;
    }

    public static Collection<Pair<IEgressComp, ConflictType>> computeNonManifoldConnections(
            final MerlinData md, final Predicate<? super IEgressComp> filter, final int numAllowedConns,
            final LineSeg ... edges) 
    {
        /* steps:
         *  1. find overlapping faces (rooms) with this edge 
         *  2. does number exceed maximum conn for the given door type?
         *  3. if so, mark each overlapping room
         *      as a non-manifold conflict */
        final AABox bounds = new AABox();
        List<Pair<IEgressComp, ConflictType>> result = new ArrayList<>(); 

        /* TODO optimize: create single pass for all edges with AND
         *  group algorithm */
        for(final LineSeg edge : edges) {
            // Rooms with a nonzero adjacency count for this edge, paired with that count; rebuilt
            // for each edge so counts from different edges never mix.
            final List<Pair<EgressRoom, Integer>> adjRooms = new ArrayList<>();
            final IResult<IDisplayableGeomSrc> fresult = new IResult<IDisplayableGeomSrc>() {
                @Override public void mark(final IDisplayableGeomSrc obj, final Containment ctmt) {
                    if(obj instanceof EgressRoom 
                            && filter.test((EgressRoom)obj)) 
                    {
                        final int count = getAdjacentCount((EgressRoom) obj, edge);
                        if(count > 0) {
                            adjRooms.add(new Pair<>((EgressRoom) obj, count));
                        }
                    }
                };
            };
            bounds.reset();
            edge.getBoundingBox(bounds);
            md.geomLocation.getLocator().find(
                    new AABoxTest(bounds, 1e-6), fresult, 1);

            /* find number of adjacent rooms
             *  (by means of adjacent edges ) */
            int numConns = 0;
            // The sum counts face sides along the edge across all rooms. With numAllowedConns 2,
            // two rooms each bordering the edge once give 2 and no conflict; a third room gives 3,
            // and all three are marked.
            for(final Pair<EgressRoom, Integer> adj : adjRooms) {
                numConns += adj.v2;
            }
            if(numConns > numAllowedConns) {
                /* we have a conflict: mark all faces */
                for(final Pair<EgressRoom, Integer> adj : adjRooms) {
                    result.add(new Pair<>((IEgressComp) adj.v1, ConflictType.NON_MANIFOLD));
                }
            }
        }
        return result;
    }

    /**
     * Each room edge that shares more than a point with edge adds 1 per adjacent face, or 2 when
     * that face reports it as an internal edge.
     */
    public static int getAdjacentCount(final EgressRoom room, final LineSeg edge) {
        /* find adjacent edges */
        final List<Edge> nearEdges = room.getModel().findEdges(
                edge.getBoundingBox(new AABox()));
        int count = 0;
        for(Edge redge : nearEdges) {
            final double[] overlap = Inter3D.lineSeglineSegOverlap(
                    edge.p1, edge.p2, redge.v1.loc, redge.v2.loc,
                    1e-9, 1e-12);
            if(overlap != null
                    && !theUtil.eq(overlap[0], overlap[1], 1e-6)) 
            {
                /* check for internal edge */
                for(Face face : redge.faces) {
                    if(face.isInternalEdge(redge)) {
                        count += 2;
                    } else {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Result of removeConflict: removed tells whether any entry was dropped, and recompute whether
     * every non-manifold entry was cleared as well.
     */
    public enum ConflictRemovalStatus {
        NONE(false,false),
        REMOVED(true,false),
        REMOVED_ALL_NONMANIFOLD(true,true)
        ;

        public final boolean removed, recompute;

        private ConflictRemovalStatus(boolean removed, boolean recompute) {
            this.removed = removed;
            this.recompute = recompute;
        }
    }

    /**
     * Removes every entry whose component is obj by reference, so the collection's iterator must
     * support remove. An object that is not a component returns NONE and leaves the collection
     * untouched.
     */
    public static ConflictRemovalStatus removeConflict(
            final Collection<Pair<IEgressComp, ConflictType>> conflicts, 
            final IEgressObj obj)
    {
        if(!(obj instanceof IEgressComp)) return ConflictRemovalStatus.NONE;
        boolean removed = false;
        boolean recalcNMConflicts = false;

        /* process all conflicts */
        Iterator<Pair<IEgressComp, ConflictType>> it = conflicts.iterator();
        while(it.hasNext()) {
            final Pair<IEgressComp, ConflictType> next = it.next();
            if(next.v1 == obj) {
                removed = true;
                recalcNMConflicts |= (next.v2 == ConflictType.NON_MANIFOLD);
                it.remove();
            }
        }

        // A non-manifold conflict comes from the summed count of all rooms on an edge, so once one
        // room's entry goes the others' entries are stale. All of them are dropped, and
        // REMOVED_ALL_NONMANIFOLD reports that they need recomputing.
        if(recalcNMConflicts) {
            it = conflicts.iterator();
            while(it.hasNext()) {
                final Pair<IEgressComp, ConflictType> next = it.next();
                if(next.v2 == ConflictType.NON_MANIFOLD) {
                    it.remove();
                }
            }
            return ConflictRemovalStatus.REMOVED_ALL_NONMANIFOLD;
        }
        return removed ? ConflictRemovalStatus.REMOVED : ConflictRemovalStatus.NONE;
    }
}
