package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.MeasurementRegion;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.MeshVertex;
import inferno.data2.Material;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.io.InputFileVersion;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.Param;
import inferno.sim.occsource.OccSource;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.Pair;

/**
 * Reads the simulator's text input (written by {@code merlin.actions.WriteMesh}) into a knowledge
 * base.
 * <p>
 * The input is UTF-8 text, one record per line; blank lines and lines starting with {@code #} are
 * ignored. Fields are separated by spaces; text fields are quoted ({@code "..."}, with {@code \"},
 * {@code \\}, {@code \n}, {@code \r} and {@code \t} escapes); numbers use Java's notation
 * ({@code Infinity}, {@code NaN} included). The first record is {@code INFERNO_INPUT <version>}, the
 * version being {@link InputFileVersion#CURR_VERSION}. Sections follow in this order, each opened by
 * a line {@code [name]}:
 * <dl>
 * <dt>{@code [params]}</dt>
 * <dd>{@code <name> "<value>"} for each parameter (see {@link Param#set}). The run's own file names
 * (the root name, the output folder and the output files) are not taken from the input: they are
 * made from the input file's name and folder.</dd>
 * <dt>{@code [tags]}</dt>
 * <dd>{@code tag <ix> <PredefTag name|-> "<name>" "<desc>" <option,...|->} for each tag of the KB, in
 * order; {@code tagged <ix> <occupant id> <time>} for each occupant that has the tag.</dd>
 * <dt>{@code [nodes]}</dt>
 * <dd>{@code node <id> "<name>" "<annotated name>" <results id>}, then for that node as it applies:
 * {@code door <id> <node1|-1> <node2|-1> <width>}, {@code stair <id> <rise> <run>},
 * {@code color <id> <r> <g> <b> <a>}, {@code anim <id> <animation id>},
 * {@code occtags <id> <tag ix>...}, {@code maxocc <id> <max> <true|false>},
 * {@code radius <id> <factor>}.</dd>
 * <dt>{@code [mesh]}</dt>
 * <dd>{@code v <id> <x> <y> <z>} for each vertex (the id being its point index);
 * {@code t <node id> <OPEN|STAIR|RAMP> <v0> <v1> <v2> [<u0> <v0> <u1> <v1> <u2> <v2>]} for each
 * triangle, in id order; {@code e <BOUNDARY|DOOR|EXIT_DOOR> <door node id|-1> <v1> <v2>} for each
 * edge that is not open; {@code counts <triangles> <edges>} to check the rebuilt mesh. The mesh is
 * rebuilt from these as the writer built it, so triangles and edges get the same ids.</dd>
 * <dt>{@code [targets]}</dt>
 * <dd>{@code target <id> "<name>" <tri id> <x> <y> <z> <priority> [<ox> <oy> <oz>]}.</dd>
 * <dt>{@code [json]}</dt>
 * <dd>{@code json "<text>"} for each JSON text of the model (custom scripts, measurement regions,
 * user JSON).</dd>
 * <dt>{@code [objects]}</dt>
 * <dd>The rest of the KB (door queues, materials, capacities, blockages, animated geometry, cameras,
 * timed events, elevators, triggers, queues, assisted evacuation teams, groups, sources and the
 * occupants with their profiles and behaviors) as Java serialization of an {@link ObjectData},
 * Base64 encoded in lines of at most 76 characters. Nodes, triangles, edges, vertices, tags,
 * occupant targets, the KB, its parameters, mesh and elevator model are not serialized but written
 * as references ({@link Ref}) to the records above.</dd>
 * </dl>
 * The input ends with a line {@code end}.
 */
public class SimpleParser
{
	public static final String MAGIC = "INFERNO_INPUT";
	public static final String SEC_PARAMS = "params";
	public static final String SEC_TAGS = "tags";
	public static final String SEC_NODES = "nodes";
	public static final String SEC_MESH = "mesh";
	public static final String SEC_TARGETS = "targets";
	public static final String SEC_JSON = "json";
	public static final String SEC_OBJECTS = "objects";
	public static final String END = "end";

	/** Parameters that name the run's files; the reader makes them from the input file instead. */
	public static final Set<String> FILE_PARAMS = Set.of("root_name", "out_dir", "out_summary", "out_summary_json",
			"out_snapshot_base", "out_results", "out_occ_history", "out_doors", "out_rooms", "out_occ_cumulative",
			"out_occ_detailed", "out_occ_individual", "out_occ_params", "out_stuck", "imported_geom", "views");

	/**
	 * The part of the KB kept in the objects section. Lists that are per node are indexed by node
	 * id.
	 */
	public static class ObjectData implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final List<Material> nodeMaterials = new ArrayList<>();
		public final List<ANode.Capacity> nodeCapacities = new ArrayList<>();
		public final List<DoorQueue> nodeDoorQueues = new ArrayList<>();
		public final List<Blockage> blockages = new ArrayList<>();
		public final List<AnimatedGeom> animatedGeoms = new ArrayList<>();
		public final List<Camera> cameras = new ArrayList<>();
		public final List<KB.Event> events = new ArrayList<>();
		public final List<Elevator> elevators = new ArrayList<>();
		public final List<List<Elevator>> linkedElevators = new ArrayList<>();
		public final List<AttractorSim> attractors = new ArrayList<>();
		public final List<QBaseQueue> baseQueues = new ArrayList<>();
		public final List<QMetaQueue> metaQueues = new ArrayList<>();
		public final List<AssistedEvacTeam> teams = new ArrayList<>();
		public final List<OccGroup> groups = new ArrayList<>();
		public final List<OccGroupType> groupTypes = new ArrayList<>();
		public final List<OccSource> sources = new ArrayList<>();
		public final List<Occupant> occs = new ArrayList<>();
	}

	/** A reference, in the objects section, to an object written as a record of its own. */
	public static final class Ref implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public static final char NODE = 'N', TRI = 'T', EDGE = 'E', VERTEX = 'V', TAG = 'G', TARGET = 'O',
				KB_ = 'K', PARAM = 'P', MESH = 'M', ELEVATOR_MODEL = 'L';

		public final char kind;
		public final int id;

		public Ref(char kind, int id)
		{
			this.kind = kind;
			this.id = id;
		}
	}

	/** Writes the objects section's serialization, replacing the objects written as records by references. */
	public static class RefOutputStream extends ObjectOutputStream
	{
		private final Map<Object, Ref> d_refs = new IdentityHashMap<>();

		public RefOutputStream(OutputStream out, KB kb) throws IOException
		{
			super(out);
			enableReplaceObject(true);
			d_refs.put(kb, new Ref(Ref.KB_, 0));
			d_refs.put(kb.getParams(), new Ref(Ref.PARAM, 0));
			d_refs.put(kb.getElevatorModel(), new Ref(Ref.ELEVATOR_MODEL, 0));
			for (ANode node : kb.getNodes())
				d_refs.put(node, new Ref(Ref.NODE, node.getId()));
			List<Tag> tags = kb.getTags();
			for (int m = 0; m < tags.size(); m++)
				d_refs.put(tags.get(m), new Ref(Ref.TAG, m));
			for (OccTarget t : kb.getOccTargets().getAll())
				d_refs.put(t, new Ref(Ref.TARGET, t.id));
			Mesh mesh = kb.getMesh();
			if (mesh != null)
			{
				d_refs.put(mesh, new Ref(Ref.MESH, 0));
				for (Tri t : mesh.getTris())
					d_refs.put(t, new Ref(Ref.TRI, t.id));
				for (WingedEdge e : mesh.getEdges())
					d_refs.put(e, new Ref(Ref.EDGE, e.id));
				for (MeshVertex v : mesh.getVertices())
					d_refs.put(v, new Ref(Ref.VERTEX, v.id));
			}
		}

		@Override
		protected Object replaceObject(Object obj) throws IOException
		{
			Ref ref = d_refs.get(obj);
			return ref != null ? ref : obj;
		}
	}

	/**
	 * The classes the objects section may hold: the programs' own, the libraries' that they keep
	 * (geometry, units), and the JDK's values and collections; any other class is refused.
	 */
	private static final ObjectInputFilter OBJECTS_FILTER = ObjectInputFilter.Config.createFilter(
			"inferno.**;common.**;merlin.**;thunderheadeng.**;javax.vecmath.*;javax.measure.**;org.jscience.**;"
					+ "java.lang.*;java.lang.invoke.SerializedLambda;java.util.*;java.awt.Color;!*");

	/** Reads the objects section's serialization, resolving the references. */
	private class RefInputStream extends ObjectInputStream
	{
		RefInputStream(InputStream in) throws IOException
		{
			super(in);
			enableResolveObject(true);
			setObjectInputFilter(OBJECTS_FILTER);
		}

		@Override
		protected Object resolveObject(Object obj) throws IOException
		{
			if (!(obj instanceof Ref))
				return obj;
			Ref ref = (Ref) obj;
			switch (ref.kind)
			{
			case Ref.NODE:
				return get(d_kb.getNodes(), ref);
			case Ref.TRI:
				return d_kb.getMesh().getTris()[ref.id];
			case Ref.EDGE:
				return d_kb.getMesh().getEdges()[ref.id];
			case Ref.VERTEX:
				return d_vertices.get(ref.id);
			case Ref.TAG:
				return d_tags.get(ref.id);
			case Ref.TARGET:
				return d_kb.getOccTargets().get(ref.id);
			case Ref.KB_:
				return d_kb;
			case Ref.PARAM:
				return d_kb.getParams();
			case Ref.MESH:
				return d_kb.getMesh();
			case Ref.ELEVATOR_MODEL:
				return d_kb.getElevatorModel();
			default:
				throw new IOException("Unknown reference kind " + ref.kind);
			}
		}

		private <T> T get(List<T> list, Ref ref) throws IOException
		{
			if (ref.id < 0 || ref.id >= list.size())
				throw new IOException("No object " + ref.kind + ref.id);
			return list.get(ref.id);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			try
			{
				return Class.forName(desc.getName(), false, SimpleParser.class.getClassLoader());
			}
			catch (ClassNotFoundException e)
			{
				return super.resolveClass(desc);
			}
		}
	}

	private final BufferedReader d_in;
	private final File d_parent;
	private final String d_name;
	private String d_lastLine;
	private int d_lastLineN;
	private String d_pushedBack;

	private Param d_param;
	private KB d_kb;
	private int d_version;
	private final List<Tag> d_tags = new ArrayList<>();
	private final Map<Integer, MeshVertex> d_vertices = new HashMap<>();

	/**
	 * @param parent the folder of the input: the run's outputs go there
	 * @param name the input file's name: its root gives the outputs' names
	 */
	public SimpleParser(InputStream is, File parent, String name)
	{
		d_in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		d_parent = parent;
		d_name = name;
	}

	public Param getParam()
	{
		return d_param;
	}

	public KB getKB()
	{
		return d_kb;
	}

	/** @return the number (from 1) of the line read last. */
	public int getLastLineN()
	{
		return d_lastLineN;
	}

	public String getLastLine()
	{
		return d_lastLine;
	}

	/** Reads the whole input and builds the KB. */
	public void run() throws IOException
	{
		List<String> header = nextRecord();
		if (header == null || header.size() < 2 || !MAGIC.equals(header.get(0)))
			throw new IOException("Not a simulator input file");
		d_version = Integer.parseInt(header.get(1));
		if (d_version > InputFileVersion.CURR_VERSION)
			throw new IOException("Input file version " + d_version + " is newer than this simulator ("
					+ InputFileVersion.CURR_VERSION + ")");
		if (d_version < InputFileVersion.CURR_VERSION)
			throw new IOException("Input file version " + d_version + " is no longer supported; write it again");

		readParams();
		d_kb = new KB(d_param);
		readTags();
		readNodes();
		readMesh();
		readTargets();
		readJson();
		readObjects();
		List<String> end = nextRecord();
		if (end == null || !END.equals(end.get(0)))
			throw new IOException("Missing \"" + END + "\"");

		d_kb.init(EmptyTaskProgress.INSTANCE);
	}

	// ---------------------------------------------------------------- sections

	private void expectSection(String name) throws IOException
	{
		List<String> rec = nextRecord();
		if (rec == null || rec.size() != 1 || !rec.get(0).equals("[" + name + "]"))
			throw new IOException("Expected section [" + name + "]");
	}

	/** @return the next record of the section, or null at the start of the next section or the end. */
	private List<String> nextInSection() throws IOException
	{
		String line = nextLine();
		if (line == null)
			return null;
		if (line.startsWith("[") || line.trim().equals(END))
		{
			d_pushedBack = line;
			return null;
		}
		return tokenize(line);
	}

	private void readParams() throws IOException
	{
		expectSection(SEC_PARAMS);
		Map<String, String> vals = new LinkedHashMap<>();
		List<String> rec;
		while ((rec = nextInSection()) != null)
		{
			if (rec.size() != 2)
				throw new IOException("Expected: <name> \"<value>\"");
			vals.put(rec.get(0), rec.get(1));
		}
		String root = d_name;
		int dot = root.lastIndexOf('.');
		if (dot > 0)
			root = root.substring(0, dot);
		String simFile = vals.getOrDefault("simulations_file", "");
		String scenario = vals.getOrDefault("scenario", "");
		File dir = d_parent != null ? d_parent : new File(".");
		d_param = new Param(root, simFile, scenario, dir.getAbsolutePath());
		for (Map.Entry<String, String> e : vals.entrySet())
		{
			if (FILE_PARAMS.contains(e.getKey()))
				continue;
			d_param.set(e.getKey(), e.getValue());
		}
	}

	private void readTags() throws IOException
	{
		expectSection(SEC_TAGS);
		List<Tag> newTags = new ArrayList<>();
		List<String> rec;
		while ((rec = nextInSection()) != null)
		{
			switch (rec.get(0))
			{
			case "tag":
			{
				int ix = Integer.parseInt(rec.get(1));
				if (ix != d_tags.size())
					throw new IOException("Tags must be in order");
				Tag tag;
				if (!rec.get(2).equals("-"))
				{
					tag = d_kb.getPredefTag(PredefTag.valueOf(rec.get(2)));
				}
				else
				{
					Set<Tag.Options> options = EnumSet.noneOf(Tag.Options.class);
					if (!rec.get(5).equals("-"))
						for (String o : rec.get(5).split(","))
							options.add(Tag.Options.valueOf(o));
					tag = new Tag(rec.get(3), rec.get(4), options);
					newTags.add(tag);
				}
				d_tags.add(tag);
				break;
			}
			case "tagged":
				d_tags.get(Integer.parseInt(rec.get(1))).tag(Integer.parseInt(rec.get(2)), parseDouble(rec.get(3)));
				break;
			default:
				throw new IOException("Unknown record \"" + rec.get(0) + "\"");
			}
		}
		d_kb.addTags(newTags);
	}

	private void readNodes() throws IOException
	{
		expectSection(SEC_NODES);
		List<String> rec;
		List<ANode> nodes = new ArrayList<>();
		List<int[]> doors = new ArrayList<>();
		List<Double> widths = new ArrayList<>();
		while ((rec = nextInSection()) != null)
		{
			String kind = rec.get(0);
			if (kind.equals("node"))
			{
				int id = Integer.parseInt(rec.get(1));
				if (id != nodes.size())
					throw new IOException("Nodes must be in order");
				ANode node = new ANode(rec.get(2), rec.get(3));
				node.setResultsID(Long.parseLong(rec.get(4)));
				nodes.add(node);
				d_kb.addNode(node);
				continue;
			}
			ANode node = nodes.get(Integer.parseInt(rec.get(1)));
			switch (kind)
			{
			case "door":
				doors.add(new int[] { node.getId(), Integer.parseInt(rec.get(2)), Integer.parseInt(rec.get(3)) });
				widths.add(parseDouble(rec.get(4)));
				break;
			case "stair":
				node.createStairData(d_kb, parseDouble(rec.get(2)), parseDouble(rec.get(3)));
				break;
			case "color":
				node.setColor(new Color(Integer.parseInt(rec.get(2)), Integer.parseInt(rec.get(3)),
						Integer.parseInt(rec.get(4)), Integer.parseInt(rec.get(5))));
				break;
			case "anim":
				node.setAnimationId(Integer.parseInt(rec.get(2)));
				break;
			case "occtags":
			{
				List<Tag> tags = new ArrayList<>();
				for (int m = 2; m < rec.size(); m++)
					tags.add(d_tags.get(Integer.parseInt(rec.get(m))));
				node.setOccTags(tags.isEmpty() ? Collections.emptyList() : tags);
				break;
			}
			case "maxocc":
				node.setMaxOccupants(Integer.parseInt(rec.get(2)), Boolean.parseBoolean(rec.get(3)));
				break;
			case "radius":
				node.setRadiusModifier(parseDouble(rec.get(2)));
				break;
			default:
				throw new IOException("Unknown record \"" + kind + "\"");
			}
		}
		// doors last: they need both their nodes
		for (int m = 0; m < doors.size(); m++)
		{
			int[] d = doors.get(m);
			nodes.get(d[0]).setDoor(d[1] >= 0 ? nodes.get(d[1]) : null, d[2] >= 0 ? nodes.get(d[2]) : null, widths.get(m));
		}
	}

	private void readMesh() throws IOException
	{
		expectSection(SEC_MESH);
		Map<Integer, Point3d> points = new HashMap<>();
		List<List<String>> tris = new ArrayList<>();
		List<List<String>> edges = new ArrayList<>();
		int[] counts = null;
		List<String> rec;
		while ((rec = nextInSection()) != null)
		{
			switch (rec.get(0))
			{
			case "v":
				points.put(Integer.parseInt(rec.get(1)),
						new Point3d(parseDouble(rec.get(2)), parseDouble(rec.get(3)), parseDouble(rec.get(4))));
				break;
			case "t":
				tris.add(rec);
				break;
			case "e":
				edges.add(rec);
				break;
			case "counts":
				counts = new int[] { Integer.parseInt(rec.get(1)), Integer.parseInt(rec.get(2)) };
				break;
			default:
				throw new IOException("Unknown record \"" + rec.get(0) + "\"");
			}
		}
		int n = 0;
		for (int id : points.keySet())
			n = Math.max(n, id + 1);
		List<Point3d> pointList = new ArrayList<>(n);
		for (int m = 0; m < n; m++)
			pointList.add(points.getOrDefault(m, new Point3d()));

		List<ANode> nodes = d_kb.getNodes();
		MeshBuilder mb = new MeshBuilder(pointList);
		for (List<String> t : tris)
		{
			ANode node = nodes.get(Integer.parseInt(t.get(1)));
			Tri.Terrain terrain = Tri.Terrain.valueOf(t.get(2));
			Point2f[] uv = null;
			if (t.size() >= 12)
			{
				uv = new Point2f[3];
				for (int k = 0; k < 3; k++)
					uv[k] = new Point2f(Float.parseFloat(t.get(6 + 2 * k)), Float.parseFloat(t.get(7 + 2 * k)));
			}
			if (mb.addTri(node, terrain, Integer.parseInt(t.get(3)), Integer.parseInt(t.get(4)), Integer.parseInt(t.get(5)),
					uv) == null)
				throw new IOException("Degenerate triangle");
		}
		for (List<String> e : edges)
		{
			WingedEdge.Type type = WingedEdge.Type.valueOf(e.get(1));
			int doorId = Integer.parseInt(e.get(2));
			ANode door = doorId >= 0 ? nodes.get(doorId) : null;
			int i1 = Integer.parseInt(e.get(3)), i2 = Integer.parseInt(e.get(4));
			switch (type)
			{
			case DOOR:
				mb.addDoorEdge(door, i1, i2);
				break;
			case EXIT_DOOR:
				mb.addExitDoorEdge(door, i1, i2);
				break;
			case BOUNDARY:
				mb.addBoundaryEdge(i1, i2);
				break;
			default:
				break;
			}
		}
		List<MeshBuilder.Error> errors = new ArrayList<>();
		Mesh mesh = mb.finish(d_param, errors, null);
		if (counts != null && (counts[0] != mesh.getTris().length || counts[1] != mesh.getEdges().length))
			throw new IOException(String.format("The mesh has %d triangles and %d edges; the input says %d and %d",
					mesh.getTris().length, mesh.getEdges().length, counts[0], counts[1]));
		for (MeshVertex v : mesh.getVertices())
			d_vertices.put(v.id, v);
		d_kb.setMesh(mesh);
	}

	private void readTargets() throws IOException
	{
		expectSection(SEC_TARGETS);
		List<String> rec;
		Tri[] tris = d_kb.getMesh().getTris();
		while ((rec = nextInSection()) != null)
		{
			if (!rec.get(0).equals("target"))
				throw new IOException("Unknown record \"" + rec.get(0) + "\"");
			int triId = Integer.parseInt(rec.get(3));
			TriPoint tp = new TriPoint(triId >= 0 ? tris[triId] : null,
					new Point3d(parseDouble(rec.get(4)), parseDouble(rec.get(5)), parseDouble(rec.get(6))));
			Vector3d orient = rec.size() >= 11
					? new Vector3d(parseDouble(rec.get(8)), parseDouble(rec.get(9)), parseDouble(rec.get(10)))
					: null;
			d_kb.getOccTargets().add(new OccTarget(Integer.parseInt(rec.get(1)), rec.get(2), tp, orient, parseDouble(rec.get(7))));
		}
		d_kb.getOccTargets().initTargets();
	}

	private void readJson() throws IOException
	{
		expectSection(SEC_JSON);
		List<String> rec;
		while ((rec = nextInSection()) != null)
		{
			if (!rec.get(0).equals("json"))
				throw new IOException("Unknown record \"" + rec.get(0) + "\"");
			parseJSON(d_kb, rec.get(1));
		}
	}

	private void readObjects() throws IOException
	{
		expectSection(SEC_OBJECTS);
		StringBuilder b64 = new StringBuilder();
		String line;
		while ((line = nextLine()) != null)
		{
			if (line.trim().equals(END))
			{
				d_pushedBack = line;
				break;
			}
			b64.append(line.trim());
		}
		ObjectData data;
		try (RefInputStream in = new RefInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(b64.toString()))))
		{
			data = (ObjectData) in.readObject();
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException("Could not read the objects section", e);
		}
		apply(data);
	}

	/** Puts the objects section's contents into the KB. */
	private void apply(ObjectData data)
	{
		KB kb = d_kb;
		List<ANode> nodes = kb.getNodes();
		for (int m = 0; m < nodes.size(); m++)
		{
			ANode node = nodes.get(m);
			if (m < data.nodeMaterials.size() && data.nodeMaterials.get(m) != null)
				node.setMaterial(data.nodeMaterials.get(m));
			if (m < data.nodeCapacities.size() && data.nodeCapacities.get(m) != null)
				node.setCapacity(data.nodeCapacities.get(m));
			if (m < data.nodeDoorQueues.size() && data.nodeDoorQueues.get(m) != null)
				node.doorQueue = data.nodeDoorQueues.get(m);
		}
		for (Blockage b : data.blockages)
			kb.addBlockage(b);
		for (AnimatedGeom g : data.animatedGeoms)
			kb.addAnimatedGeom(g);
		for (Camera c : data.cameras)
			kb.addCamera(c);
		for (KB.Event e : data.events)
			kb.addEvent(e.t, e.op);

		ElevatorModel em = kb.getElevatorModel();
		for (Elevator e : data.elevators)
		{
			em.addElevator(e);
			for (ElevatorLevel level : e.getLevels())
				level.pickupNode.setElevatorLevel(level);
		}
		for (List<Elevator> linked : data.linkedElevators)
			em.linkElevators(linked);
		for (ANode node : nodes)
			node.calcElevatorRestrictions(em);
		em.initTriSearchConnections(kb.getMesh().getTris());

		for (AttractorSim a : data.attractors)
			kb.addAttractor(a);
		for (QBaseQueue q : data.baseQueues)
			kb.addBaseQueue(q);
		for (QMetaQueue q : data.metaQueues)
			kb.addMetaQueue(q);
		kb.setAssistedEvacTeams(data.teams);
		kb.addOccupantGroups(data.groups);
		kb.setOccupantGroupTypes(data.groupTypes);
		for (OccSource s : data.sources)
		{
			kb.addOccSource(s);
			if (s.getComponent() != null)
				s.getComponent().addOccSource(s);
		}
		for (Occupant occ : data.occs)
			kb.addOcc(occ);
	}

	// ---------------------------------------------------------------- JSON

	/**
	 * Adds JSON text of the model (custom scripts, measurement regions, user JSON) to the KB.
	 *
	 * @throws IllegalArgumentException if the text is not a JSON object
	 */
	public static void parseJSON(KB kb, String json)
	{
		Object parsed;
		try
		{
			parsed = new JSONParser().parse(json);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Invalid JSON: " + e, e);
		}
		if (!(parsed instanceof JSONObject))
			throw new IllegalArgumentException("The JSON text is not an object");
		kb.addJson(json);
	}

	/**
	 * @return the measurement regions given in the KB's JSON texts (key "density-regions": objects
	 *         with "name", and "min" and "max" corners as "(x, y, z)").
	 */
	public static List<MeasurementRegion> getMeasurementRegions(KB kb)
	{
		List<MeasurementRegion> result = new ArrayList<>();
		for (JSONObject obj : getJsonObjects(kb, "density-regions"))
		{
			Point3d min = parsePoint(String.valueOf(obj.get("min")));
			Point3d max = parsePoint(String.valueOf(obj.get("max")));
			if (min == null || max == null)
				continue;
			Object name = obj.get("name");
			result.add(new MeasurementRegion(name != null ? name.toString() : "", new AABox(min, max)));
		}
		return result;
	}

	/**
	 * @return the custom scripts given in the KB's JSON texts (key "custom-scripts": objects with
	 *         "name" and the script's text Base64 encoded as "src_base64"), as (name, script).
	 */
	public static List<Pair<String, String>> getCustomScripts(KB kb)
	{
		List<Pair<String, String>> result = new ArrayList<>();
		for (JSONObject obj : getJsonObjects(kb, "custom-scripts"))
		{
			Object src = obj.get("src_base64");
			if (src == null)
				continue;
			String script = new String(Base64.getDecoder().decode(src.toString()));
			Object name = obj.get("name");
			result.add(new Pair<>(name != null ? name.toString() : "", script));
		}
		return result;
	}

	private static List<JSONObject> getJsonObjects(KB kb, String key)
	{
		List<JSONObject> result = new ArrayList<>();
		JSONParser parser = new JSONParser();
		for (String json : kb.getJson())
		{
			try
			{
				Object parsed = parser.parse(json);
				if (!(parsed instanceof JSONObject))
					continue;
				Object list = ((JSONObject) parsed).get(key);
				if (list instanceof JSONArray)
				{
					for (Object o : (JSONArray) list)
						if (o instanceof JSONObject)
							result.add((JSONObject) o);
				}
			}
			catch (ParseException e)
			{
				// checked when added
			}
		}
		return result;
	}

	/** Parses "(x, y, z)". */
	private static Point3d parsePoint(String s)
	{
		String[] parts = s.replace("(", "").replace(")", "").split(",");
		if (parts.length != 3)
			return null;
		try
		{
			return new Point3d(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
					Double.parseDouble(parts[2].trim()));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	// ---------------------------------------------------------------- lines and fields

	private String nextLine() throws IOException
	{
		if (d_pushedBack != null)
		{
			String line = d_pushedBack;
			d_pushedBack = null;
			return line;
		}
		String line;
		while ((line = d_in.readLine()) != null)
		{
			d_lastLineN++;
			d_lastLine = line;
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#"))
				continue;
			return t;
		}
		return null;
	}

	private List<String> nextRecord() throws IOException
	{
		String line = nextLine();
		return line != null ? tokenize(line) : null;
	}

	/** Splits a record into its fields, unquoting quoted ones. */
	public static List<String> tokenize(String line) throws IOException
	{
		List<String> result = new ArrayList<>();
		int n = line.length();
		int m = 0;
		while (m < n)
		{
			char c = line.charAt(m);
			if (c == ' ' || c == '\t')
			{
				m++;
				continue;
			}
			if (c == '"')
			{
				StringBuilder sb = new StringBuilder();
				m++;
				boolean closed = false;
				while (m < n)
				{
					char d = line.charAt(m++);
					if (d == '"')
					{
						closed = true;
						break;
					}
					if (d == '\\' && m < n)
					{
						char e = line.charAt(m++);
						switch (e)
						{
						case 'n':
							sb.append('\n');
							break;
						case 'r':
							sb.append('\r');
							break;
						case 't':
							sb.append('\t');
							break;
						default:
							sb.append(e);
							break;
						}
					}
					else
						sb.append(d);
				}
				if (!closed)
					throw new IOException("Unterminated text");
				result.add(sb.toString());
			}
			else
			{
				int start = m;
				while (m < n && line.charAt(m) != ' ' && line.charAt(m) != '\t')
					m++;
				result.add(line.substring(start, m));
			}
		}
		return result;
	}

	/** @return the text as a quoted field. */
	public static String quote(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (int m = 0; m < s.length(); m++)
		{
			char c = s.charAt(m);
			switch (c)
			{
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				sb.append(c);
			}
		}
		sb.append('"');
		return sb.toString();
	}

	/** @return the number as a field (exact: it reads back to the same value). */
	public static String num(double d)
	{
		return Double.toString(d);
	}

	private static double parseDouble(String s)
	{
		return Double.parseDouble(s);
	}

	/**
	 * Writes the objects section's data: its serialization, Base64 encoded in lines.
	 */
	public static void writeObjects(PrintWriter out, KB kb, ObjectData data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (RefOutputStream oos = new RefOutputStream(bytes, kb))
		{
			oos.writeObject(data);
		}
		String b64 = Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
		for (String line : b64.split("\r\n"))
			out.println(line);
	}
}
