package merlin.legacy.v0013.data.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.HashPool;

/**
 * Old polygon mesh: shared vertices and sets of faces, each set with its own display properties.
 * Read back as a group of polygons, in face set order, each colored as its set.
 */
public class Mesh extends Geom3D {
	static final long serialVersionUID = 1L;

	/**
	 * Faces sharing display properties; each face is a loop of vertex indices.
	 */
	public static class FaceSet implements Serializable {
		static final long serialVersionUID = 1L;

		private int[][] d_faces;
		/** Properties of the faces, or null to use the mesh's. */
		private FaceProp d_props;
	}

	private Point3d[] d_verts;
	private List<FaceSet> d_faceSets;

	/**
	 * Null face sets read as none, giving an empty group.
	 */
	private List<FaceSet> getFaceSets() {
		return d_faceSets != null ? d_faceSets : Collections.emptyList();
	}

	/**
	 * @return whether face is a polygon (at least three vertices); others are left out
	 */
	private static boolean isPolygon(int[] face) {
		return face != null && face.length >= 3;
	}

	@Override
	protected IGeom toGeom() {
		// All vertices are mapped to world once, and faces then index into this array.
		Point3d[] verts = toWorld(d_verts);
		List<IGeom> polys = new ArrayList<>();
		for (FaceSet set : getFaceSets()) {
			for (int[] face : set.d_faces) {
				if (!isPolygon(face))
					continue;
				Point3d[] pts = new Point3d[face.length];
				for (int i = 0; i < face.length; i++)
					pts[i] = new Point3d(verts[face[i]]);
				// Three and four vertex faces get their own types, and larger ones become an NGon.
				if (pts.length == 3)
					polys.add(new Triangle(pts[0], pts[1], pts[2]));
				else if (pts.length == 4)
					polys.add(new Quad(pts[0], pts[1], pts[2], pts[3]));
				else
					polys.add(new NGon(pts));
			}
		}
		return new GeomGroup(polys);
	}

	/**
	 * One properties entry per polygon made by {@link #toGeom()}, taken from its face set.
	 */
	@Override
	protected IPropsSrc toPropsSrc(IGeom geom, HashPool<IPrimProps> propsPool) {
		// Must skip the same faces as toGeom, in the same order, or the entries no longer line up
		// with the polygons.
		PropsBuilder builder = new PropsBuilder();
		for (FaceSet set : getFaceSets()) {
			FaceProp fprops = set.d_props != null ? set.d_props : getFaceProp();
			// Looked up once per set, so every face of the set shares that pooled object.
			IPrimProps props = propsPool.get(fprops.toPrimProps(IGeom.PRIM_FACE));
			for (int[] face : set.d_faces) {
				if (isPolygon(face))
					builder.add(props);
			}
		}
		return builder.finalizeProps();
	}
}
