package merlin.actions;

import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshVertex;
import inferno.data2.OccTarget;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.io.InputFileVersion;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.Param;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javafx.stage.FileChooser;

import javax.swing.JOptionPane;
import javax.vecmath.Point2f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.TaskProgress;

/**
 * Writes the simulator's text input for the model (see {@link SimpleParser} for the format): the
 * knowledge base the simulation of the active scenario starts from.
 */
public class WriteMesh extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new WriteMesh(),
			Intl.intl("Export Simulator Input File...,-,Write the simulator input file of the active scenario"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		// The dialog's suggested name and folder come from the model's own file path with a .txt
		// extension. When that path has no folder, the last folder the user opened is used
		// instead.
		Path defaultFile = md.getNewFilePath(".txt");
		guiJFXFileChooser chooser = new guiJFXFileChooser(defaultFile.getFileName().toString(),
				defaultFile.getParent() != null ? defaultFile.getParent().toString() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
				null, false, false, false, new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_INFERNO });
		File f = chooser.showSaveDialog();
		if (f == null)
			return;
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

		// This resolves the path first, so that a bare file name still yields a parent folder to
		// write into.
		File dir = f.getAbsoluteFile().getParentFile();
		String rootFn = InfernoUtil.rootFn(f.getName());
		// The task fills this list. It is read only after execLongTask has returned.
		List<SimError> errors = new ArrayList<>();
		try
		{
			TaskProgress progress = new TaskProgress();
			// A cancel arrives here as CancellationException, and a failure inside the task as
			// ExecutionException carrying its cause.
			MerlinUtil.execLongTask(app.getActiveFrame(), Intl.intl("Writing Simulator Input"), progress, () -> {
				Param p = InfernoUtil.mkInfernoParam(app, md, dir, rootFn, null, false);
				InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(md, p, errors, progress);
				writeInputFile(md, dir, rootFn, kbi, p, progress);
				return null;
			});
		}
		catch (CancellationException e)
		{
			// A cancel is not reported to the user.
			return;
		}
		catch (ExecutionException e)
		{
			guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Could not write the simulator input file."),
					e.getCause());
			return;
		}

		// Problems in the model do not stop the file being written, so they are shown as a warning
		// and not as an error.
		if (!errors.isEmpty())
		{
			StringBuilder sb = new StringBuilder(String.format(
					Intl.intl("The simulator input was written, but the model has %d problem(s):"), errors.size()));
			int shown = 0;
			for (SimError err : errors)
			{
				// At most 10 causes are listed. With 12 problems the dialog shows 10 lines and
				// then "...", while with exactly 10 it shows all of them and no "...".
				if (shown++ == 10)
				{
					sb.append("\n...");
					break;
				}
				sb.append("\n - ").append(err.cause);
			}
			JOptionPane.showMessageDialog(app.getActiveFrame(), sb.toString(), Intl.intl("Simulator Input"),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Writes the input file of the knowledge base, {@code <dir>/<rootFn>.txt}.
	 *
	 * @param md the model the knowledge base was made from
	 * @param p the parameters of the run
	 */
	public static void writeInputFile(MerlinData md, File dir, String rootFn, InfernoUtil.KBInfo kbi, Param p,
			ITaskProgress progress) throws IOException
	{
		progress.setMessage(Intl.intl("Writing simulator input"));
		KB kb = kbi.kb;
		File file = FileUtil.getInputFn(dir, rootFn);
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)))
		{
			// A comment line comes before the magic line. md may be null, and then no model file
			// name is given.
			out.println("# Simulator input" + (md != null && md.filename != null ? " for " + md.filename : ""));
			out.println(SimpleParser.MAGIC + " " + InputFileVersion.CURR_VERSION);
			writeParams(out, p);
			// Progress is checked between sections, so a cancel takes effect at a section
			// boundary.
			progress.check();
			// The order of sections matters. Node lines refer to tags by their index here,
			// triangles refer to node ids, and targets refer to triangle ids.
			writeTags(out, kb);
			writeNodes(out, kb);
			progress.check();
			writeMesh(out, kb);
			progress.check();
			writeTargets(out, kb);
			writeJson(out, kb);
			out.println("[" + SimpleParser.SEC_OBJECTS + "]");
			SimpleParser.writeObjects(out, kb, collectObjects(kb));
			out.println(SimpleParser.END);
			// PrintWriter does not throw on write errors. checkError flushes and reports whether
			// any write failed.
			if (out.checkError())
				throw new IOException("Could not write " + file);
		}
	}

	private static void writeParams(PrintWriter out, Param p)
	{
		out.println("[" + SimpleParser.SEC_PARAMS + "]");
		for (Map.Entry<String, String> e : p.getAll().entrySet())
		{
			// A parameter with no value gets no line at all.
			if (e.getValue() == null)
				continue;
			out.println(e.getKey() + " " + SimpleParser.quote(e.getValue()));
		}
	}

	private static void writeTags(PrintWriter out, KB kb)
	{
		out.println("[" + SimpleParser.SEC_TAGS + "]");
		List<Tag> tags = kb.getTags();
		for (int ix = 0; ix < tags.size(); ix++)
		{
			Tag tag = tags.get(ix);
			List<String> options = new ArrayList<>();
			for (Tag.Options o : tag.options)
				options.add(o.name());
			// A tag that is not predefined is written as "-". A missing description becomes an
			// empty quoted string, and no options are written as "-", not as an empty list.
			out.println("tag " + ix + " " + (tag.isPredefined() ? tag.predef.name() : "-") + " " + SimpleParser.quote(tag.name)
					+ " " + SimpleParser.quote(tag.desc != null ? tag.desc : "") + " "
					+ (options.isEmpty() ? "-" : String.join(",", options)));
		}
		// The tagged agents are written only after every tag line, and they refer to tags by the
		// same list index.
		for (int ix = 0; ix < tags.size(); ix++)
		{
			Tag tag = tags.get(ix);
			for (int occId : tag.getTaggedAgents())
				out.println("tagged " + ix + " " + occId + " " + SimpleParser.num(tag.getTagTime(occId)));
		}
	}

	private static void writeNodes(PrintWriter out, KB kb) throws IOException
	{
		out.println("[" + SimpleParser.SEC_NODES + "]");
		List<ANode> nodes = kb.getNodes();
		List<Tag> tags = kb.getTags();
		for (int id = 0; id < nodes.size(); id++)
		{
			ANode node = nodes.get(id);
			// Other lines refer to nodes by id, so each node's id must equal its place in the
			// list.
			if (node.getId() != id)
				throw new IOException("Node " + node.name + " is not numbered");
			out.println("node " + id + " " + SimpleParser.quote(node.name) + " " + SimpleParser.quote(node.annotatedName) + " "
					+ node.getResultsId());
			// A door side with no node is written as -1.
			if (node.isDoor())
				out.println("door " + id + " " + nodeId(node.getNode1()) + " " + nodeId(node.getNode2()) + " "
						+ SimpleParser.num(node.getWidth()));
			if (node.getStairData() != null)
				out.println("stair " + id + " " + SimpleParser.num(node.getStairData().rise) + " "
						+ SimpleParser.num(node.getStairData().run));
			Color c = node.getColor();
			if (c != null)
				out.println("color " + id + " " + c.getRed() + " " + c.getGreen() + " " + c.getBlue() + " " + c.getAlpha());
			if (node.getAnimationId() >= 0)
				out.println("anim " + id + " " + node.getAnimationId());
			if (!node.getOccTags().isEmpty())
			{
				StringBuilder sb = new StringBuilder("occtags " + id);
				for (Tag t : node.getOccTags())
				{
					// Occupant tags are written as indexes into the KB's tag list, so a tag that
					// is not in the list cannot be written.
					int ix = tags.indexOf(t);
					if (ix < 0)
						throw new IOException("Tag " + t.name + " is not in the KB");
					sb.append(' ').append(ix);
				}
				out.println(sb);
			}
			// Integer.MAX_VALUE means no limit, and then no line is written. Likewise, a radius
			// modifier of 1.0 gets no line.
			if (node.getMaxOccupantsLimit() != Integer.MAX_VALUE)
				out.println("maxocc " + id + " " + node.getMaxOccupantsLimit() + " " + node.isMaxIncludingEntering());
			if (node.getRadiusModifier() != 1.0)
				out.println("radius " + id + " " + SimpleParser.num(node.getRadiusModifier()));
		}
	}

	private static int nodeId(ANode node)
	{
		return node != null ? node.getId() : -1;
	}

	private static void writeMesh(PrintWriter out, KB kb)
	{
		out.println("[" + SimpleParser.SEC_MESH + "]");
		Mesh mesh = kb.getMesh();
		// With no mesh, only the counts line is written, as zero triangles and zero edges.
		if (mesh == null)
		{
			out.println("counts 0 0");
			return;
		}
		for (MeshVertex v : mesh.getVertices())
			out.println("v " + v.id + " " + SimpleParser.num(v.p.x) + " " + SimpleParser.num(v.p.y) + " "
					+ SimpleParser.num(v.p.z));
		for (Tri t : mesh.getTris())
		{
			StringBuilder sb = new StringBuilder("t ");
			sb.append(nodeId(t.node)).append(' ').append(t.terrain.name());
			for (MeshVertex v : t.v)
				sb.append(' ').append(v.id);
			// UV pairs are appended after the vertex ids, one x y pair per entry, and only when
			// the triangle has them.
			if (t.uv != null)
				for (Point2f uv : t.uv)
					sb.append(' ').append(Float.toString(uv.x)).append(' ').append(Float.toString(uv.y));
			out.println(sb);
		}
		for (WingedEdge e : mesh.getEdges())
		{
			// Walls where the mesh ends or between different rooms are made again by themselves;
			// only doors and walls inside a room are written.
			boolean inRoomWall = e.isBoundary() && e.t1 != null && e.t2 != null && e.t1.node == e.t2.node;
			if (!e.isDoor() && !inRoomWall)
				continue;
			out.println("e " + e.getType().name() + " " + nodeId(e.getDoor()) + " " + e.base.n1.id + " " + e.base.n2.id);
		}
		// The counts are the full triangle and edge totals, not the number of "e" lines written
		// above.
		out.println("counts " + mesh.getTris().length + " " + mesh.getEdges().length);
	}

	private static void writeTargets(PrintWriter out, KB kb)
	{
		out.println("[" + SimpleParser.SEC_TARGETS + "]");
		for (OccTarget t : kb.getOccTargets().getAll())
		{
			StringBuilder sb = new StringBuilder("target ");
			// A target whose location has no triangle is written with triangle id -1.
			sb.append(t.id).append(' ').append(SimpleParser.quote(t.name)).append(' ')
					.append(t.loc.tri != null ? t.loc.tri.id : -1).append(' ').append(SimpleParser.num(t.loc.p.x)).append(' ')
					.append(SimpleParser.num(t.loc.p.y)).append(' ').append(SimpleParser.num(t.loc.p.z)).append(' ')
					.append(SimpleParser.num(t.priority));
			// Orientation is optional: either three more numbers or nothing.
			if (t.orient != null)
				sb.append(' ').append(SimpleParser.num(t.orient.x)).append(' ').append(SimpleParser.num(t.orient.y))
						.append(' ').append(SimpleParser.num(t.orient.z));
			out.println(sb);
		}
	}

	private static void writeJson(PrintWriter out, KB kb)
	{
		out.println("[" + SimpleParser.SEC_JSON + "]");
		for (String json : kb.getJson())
			out.println("json " + SimpleParser.quote(json));
	}

	private static SimpleParser.ObjectData collectObjects(KB kb)
	{
		SimpleParser.ObjectData data = new SimpleParser.ObjectData();
		// These three lists are filled in node order, so entry i belongs to node id i.
		for (ANode node : kb.getNodes())
		{
			data.nodeMaterials.add(node.getMaterial());
			data.nodeCapacities.add(node.getCapacity());
			data.nodeDoorQueues.add(node.doorQueue);
		}
		data.blockages.addAll(kb.getBlockages());
		data.animatedGeoms.addAll(kb.getAnimatedGeoms());
		data.cameras.addAll(kb.getCameras());
		data.events.addAll(kb.getEvents());
		data.elevators.addAll(kb.getElevatorModel().getElevators());
		for (Set<Elevator> linked : kb.getElevatorModel().getLinkedElevators())
			data.linkedElevators.add(new ArrayList<>(linked));
		data.attractors.addAll(kb.getRootAttractors());
		data.baseQueues.addAll(kb.getBaseQueues());
		data.metaQueues.addAll(kb.getMetaQueues());
		data.teams.addAll(kb.getAssistedEvacTeams());
		data.groups.addAll(kb.getOccupantGroups());
		data.groupTypes.addAll(kb.getOccupantGroupTypes());
		data.sources.addAll(kb.getOccSources());
		data.occs.addAll(kb.getOccs());
		return data;
	}
}
