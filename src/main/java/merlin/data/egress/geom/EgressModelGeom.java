package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ACompositeGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.Filters;

/**
 * The geometry of a room's floor model as plain geometry: its primitives are the model's faces,
 * then its walls, then (except for display) the other edges in use by doors and corridors.
 * Filters choose which faces and edges take part. Transforming it transforms the model, so a
 * room takes the transformed model back from it.
 */
public class EgressModelGeom extends ACompositeGeom
{
	static final long serialVersionUID = 1L;

	/** Option: the faces are primitives; without it only edges are. */
	public static final int OPT_FACES = 1;
	/** Option: the room may be changed, so the geometry may be transformed. */
	public static final int OPT_EDITABLE = 2;
	/** Option: geometry for display, without the edges in use. */
	public static final int OPT_DISPLAY = 4;

	/** The room's floor model; not copied and not to be changed. */
	public final Model model;
	/**
	 * A combination of the OPT_ flags, fixed at construction; transform passes it on unchanged.
	 */
	public final int options;

	// filters are only needed while the parts are built
	private transient Predicate<Edge> d_inUseEdgeFilter;
	private transient Predicate<Face> d_faceFilter;
	private transient Predicate<Edge> d_boundaryEdgeFilter;

	/**
	 * d_faces, d_edges and d_parts are made on first use by build(). Being transient, they are
	 * made again after the geometry is read.
	 */
	private transient List<IGeom> d_faces;
	private transient List<IGeom> d_edges;
	private transient List<IGeom> d_parts;

	/**
	 * All faces, with the walls (edges of group 1 on a face) as edges; editable.
	 */
	public EgressModelGeom(Model model)
	{
		this(model, Filters.rejectAll(Edge.class), Filters.acceptAll(Face.class),
				e -> !e.faces.isEmpty() && e.partOfGroup(RoomUtil.BOUNDARY_GROUP), OPT_FACES | OPT_EDITABLE);
	}

	/**
	 * @param inUseEdgeFilter edges used by doors and corridors
	 * @param faceFilter faces that are primitives
	 * @param boundaryEdgeFilter edges drawn as walls
	 * @param options OPT_ flags
	 */
	public EgressModelGeom(Model model, Predicate<Edge> inUseEdgeFilter, Predicate<Face> faceFilter,
			Predicate<Edge> boundaryEdgeFilter, int options)
	{
		this.model = model;
		this.options = options;
		d_inUseEdgeFilter = inUseEdgeFilter;
		d_faceFilter = faceFilter;
		d_boundaryEdgeFilter = boundaryEdgeFilter;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// the filters are not stored; a read geometry shows all faces and the walls
		d_inUseEdgeFilter = Filters.rejectAll(Edge.class);
		d_faceFilter = Filters.acceptAll(Face.class);
		d_boundaryEdgeFilter = e -> !e.faces.isEmpty() && e.partOfGroup(RoomUtil.BOUNDARY_GROUP);
	}

	private void build()
	{
		// Built once. d_parts is assigned last, so when it is non-null the face and wall lists are
		// ready too.
		if (d_parts != null)
			return;

		List<IGeom> faces = new ArrayList<>();
		if ((options & OPT_FACES) != 0)
		{
			for (Face face : model.getFaces())
			{
				if (!d_faceFilter.test(face))
					continue;
				// Faces for which no geometry face is made (null) are skipped.
				IFace gface = GeomUtil.toGeomFace(face);
				if (gface != null)
					faces.add(gface);
			}
		}

		List<IGeom> edges = new ArrayList<>();
		List<IGeom> inUse = new ArrayList<>();
		for (Edge edge : model.getEdges())
		{
			// An edge that passes the wall filter is added only as a wall, even when it is also in
			// use. Display geometry leaves in-use edges out entirely.
			if (d_boundaryEdgeFilter.test(edge))
				edges.add(new LineSeg(edge.v1.loc, edge.v2.loc));
			else if ((options & OPT_DISPLAY) == 0 && d_inUseEdgeFilter.test(edge))
				inUse.add(new LineSeg(edge.v1.loc, edge.v2.loc));
		}

		// The primitives come in this order: faces, then walls, then in-use edges.
		List<IGeom> parts = new ArrayList<>(faces.size() + edges.size() + inUse.size());
		parts.addAll(faces);
		parts.addAll(edges);
		parts.addAll(inUse);

		d_faces = faces;
		d_edges = edges;
		d_parts = parts;
	}

	@Override
	protected List<? extends IGeom> getParts()
	{
		build();
		return d_parts;
	}

	/**
	 * Passes each face primitive.
	 */
	public void getFaceGeom(Consumer<? super IGeom> faces)
	{
		build();
		d_faces.forEach(faces);
	}

	/**
	 * Passes each wall primitive.
	 */
	public void getEdgeGeom(Consumer<? super IGeom> edges)
	{
		build();
		d_edges.forEach(edges);
	}

	@Override
	public IDOF getDOF()
	{
		// Only editable geometry can be moved; otherwise it has no degrees of freedom.
		return (options & OPT_EDITABLE) != 0 ? IDOF.INVERTIBLE : IDOF.NONE;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return getDOF();
	}

	@Override
	public IGeom transform(TransformInfo ti, int opts)
	{
		// An identity transform gives back this geometry, and no model is transformed.
		if (ti.isIdentity())
			return this;
		Model moved = GeomUtil.transform(model, ti.xform, ti.getMatrix());
		// The result keeps the filters and options. A geometry that was read uses the default
		// filters, so its transformed copy does too.
		return new EgressModelGeom(moved, d_inUseEdgeFilter, d_faceFilter, d_boundaryEdgeFilter, options);
	}

	@Override
	public IGeom optimize(IPointOptimizer pointOptimizer)
	{
		// Points are never optimized.
		return this;
	}

	@Override
	public boolean isShell()
	{
		// It is a shell only when faces are primitives.
		return (options & OPT_FACES) != 0;
	}
}
