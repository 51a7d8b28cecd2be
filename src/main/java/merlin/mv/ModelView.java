package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.ShowAllFloors;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.AQueueElementBuilder;
import merlin.builders.AbandonOccTargetActionBuilder;
import merlin.builders.AttractorBuilder;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.builders.ChangeProfilePropActionBuilder;
import merlin.builders.ChangeTagsActionBuilder;
import merlin.builders.CorridorBuilder;
import merlin.builders.CreateAttractorActionBuilder;
import merlin.builders.DefaultActionBuilder;
import merlin.builders.GotoCurrentAttractorActionBuilder;
import merlin.builders.GotoOccActionBuilder;
import merlin.builders.GotoWaypointActionBuilder;
import merlin.builders.LookAtActionBuilder;
import merlin.builders.OccGroupBuilder;
import merlin.builders.RampBuilder;
import merlin.builders.RevertProfilePropActionBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.WaitActionBuilder;
import merlin.builders.WaitUntilActionBuilder;
import merlin.builders.queues.QueuePathBuilder;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ViewProps;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditor;
import merlin.gui.PropPanel;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.MerlinDispProps;
import merlin.mv.gui.NewAttractorPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.TranslatePanel;
import merlin.mv.gui.behaviors.NewAbandonOccTargetsPnl;
import merlin.mv.gui.behaviors.NewAssistOccupantsPnl;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewChangeTagsPnl;
import merlin.mv.gui.behaviors.NewCreateAttractorPnl;
import merlin.mv.gui.behaviors.NewDefaultActionPnl;
import merlin.mv.gui.behaviors.NewGotoCurrentAttractorPnl;
import merlin.mv.gui.behaviors.NewGotoOccPanel;
import merlin.mv.gui.behaviors.NewGotoWaypointPnl;
import merlin.mv.gui.behaviors.NewJoinGroupPnl;
import merlin.mv.gui.behaviors.NewLookAtPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.mv.gui.behaviors.NewWaitActionPnl;
import merlin.mv.gui.behaviors.NewWaitForAssistancePnl;
import merlin.mv.gui.behaviors.NewWaitUntilPnl;
import merlin.mv.gui.queues.NewQueueElemPnl;
import merlin.mv.gui.queues.NewQueueServicePnl;
import merlin.mv.gui.queues.QueueElemCreatePnl;
import merlin.mv.manip.HandleHook;
import merlin.mv.tools.AMerlinTool;
import merlin.mv.tools.CorridorTool;
import merlin.mv.tools.DoorTool;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.MeasureTool;
import merlin.mv.tools.MerlinPickRoot;
import merlin.mv.tools.OccupantTool;
import merlin.mv.tools.RoomFromFloorTool;
import merlin.mv.tools.ThinWallTool;
import merlin.util.MerlinProps;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IModelView;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.stat.Urn;

/**
 * The 3D model view: the scene showing the model (its geometry, occupants, editing handles and tool
 * previews), its camera, the tools that work in it (select and edit handles, measure, split rooms,
 * move, rotate, pick points for others, add behavior actions and queue elements), the tool
 * properties panel beside it (the selection's properties when no tool has its own), and its View
 * menu. The renderer is not available in this build, so the scene draws nothing; everything else,
 * picking included, works.
 */
public class ModelView implements IModelView, IEventObserver
{
	/** Model event (on the model itself) that makes the view frame the whole model again. */
	public static final Object EVT_RESET_CAMERAS = "ModelView.EVT_RESET_CAMERAS";

	/** Zoom factor of one mouse wheel step. */
	private static final double WHEEL_ZOOM = 1.15;

	/**
	 * The component the scene is drawn in.
	 */
	public static class RenderComp extends JPanel
	{
		private static final long serialVersionUID = 1L;

		private final ModelScene d_scene;

		RenderComp(ModelScene scene)
		{
			super(new BorderLayout());
			d_scene = scene;
			add(scene, BorderLayout.CENTER);
			setPreferredSize(new Dimension(640, 480));
		}

		/** @return a description of the graphics driver the scene is drawn with */
		public String getOpenGLInfo()
		{
			return Intl.intl("Renderer: none (the 3D renderer is not available in this build)") + "\n"
				+ "java.version: " + System.getProperty("java.version") + "\n"
				+ "os.name: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\n"
				+ "os.arch: " + System.getProperty("os.arch");
		}
	}

	/**
	 * The tools of the view: one is current at a time and gets the view's mouse events; when a tool
	 * finishes its job, the select tool becomes current again.
	 */
	public class Tools
	{
		private Tool d_current;

		public Tool getCurrentTool()
		{
			return d_current;
		}

		/** Makes tool (null for the select tool) the current tool. */
		public void setCurrentTool(Tool tool)
		{
			// Null always means the select tool, so after the first call there is always a current
			// tool.
			Tool next = tool != null ? tool : d_selectTool;
			// Choosing the current tool again does nothing; it is not deactivated and activated
			// again.
			if (next == d_current)
				return;
			Tool prev = d_current;
			// The current tool is cleared while the previous one deactivates. That way
			// stopChoosingPoints, reached through toolDeactivated, sees no current pick tool and
			// does not switch tools again from inside this call.
			d_current = null;
			if (prev != null)
			{
				// The order is deactivate, then remove the tool's displays, then run the view's
				// own cleanup for that tool.
				prev.deactivate();
				addToolDisplays(prev, false);
				toolDeactivated(prev);
			}
			// The new tool is current before its activate runs, so anything activate triggers
			// already sees it.
			d_current = next;
			next.activate();
			addToolDisplays(next, true);
			d_scene.setCursor(next.getCursor());
			// Resets every toolbar button's selected state from the tool that is now current.
			updateToolButtons();
			repaint();
		}
	}

	private final MerlinData d_data;
	private final MerlinColors d_colors;
	private final ModelScene d_scene = new ModelScene();
	/** The layer of transform previews (drawn over the model with the previewed transform). */
	private final ModelScene d_xformScene = new ModelScene();
	private final RenderComp d_renderComp = new RenderComp(d_scene);
	private final MerlinDispProps d_dispProps;
	private final GlobalDisplayMgr d_dispMgr;
	private final GlobalDisplayMgr d_xformDispMgr;
	private final HandleMgr d_handleMgr = new HandleMgr();
	private final HandleHook d_handleHook;
	private final MerlinPickRoot d_pickRoot;
	private final Snappers.GridSnapper d_gridSnapper;
	private boolean d_snapToGrid = false;
	private final Set<Object> d_hiddenTypes = new LinkedHashSet<>();

	private final Tools d_tools = new Tools();
	private final SelectTool d_selectTool;
	private final MeasureTool d_measureTool;
	private final ThinWallTool d_thinWallTool;
	private final TransformTool d_moveTool;
	private final TransformTool d_rotateTool;
	private final TranslateManip d_translateManip;
	private final RotateManip d_rotateManip;
	private PointPickTool d_pickTool;
	private final TriggerTool d_triggerTool;
	private final Tool d_roomTool, d_doorTool, d_stairTool, d_rampTool, d_occupantTool;

	private final PropPanel d_toolPropsPanel = new PropPanel();
	private final SelectionEditorPanel d_selectionEditor;
	private final JLabel d_statusLbl = new JLabel(" ");
	private final JPanel d_mainPanel = new JPanel(new BorderLayout());
	private final Map<Tool, JToggleButton> d_toolButtons = new HashMap<>();
	private JMenu d_mainMenu;

	private final guiAction[] d_newBehaviorActionActions;
	private final guiAction[] d_newQueueElemActions;
	private final UIHook d_queueServiceHook;
	private final UIHook d_queuePathHook;
	private final UIHook d_queueNodeHook;
	private final UIHook d_resetViewToSelHook;

	/**
	 * @param md the model shown
	 * @param colors the colour scheme of the view
	 */
	public ModelView(MerlinData md, MerlinColors colors)
	{
		d_data = md;
		d_colors = colors;

		// d_dispMgr is assigned only on the next line. The lambda reaches it through
		// getDisplayManager() only when it runs, so it must not run before then.
		d_dispProps = new MerlinDispProps(md, colors, obj -> getDisplayManager().getWireframeTester().test(obj));
		d_dispMgr = new GlobalDisplayMgr(md, d_scene, d_dispProps, true);
		d_xformDispMgr = new GlobalDisplayMgr(md, d_xformScene, d_dispProps, false);
		// Any change to the display settings redraws the main manager's displays. The preview
		// manager is not updated here.
		d_dispProps.addChangeListener(() -> d_dispMgr.updateAll());
		d_pickRoot = new MerlinPickRoot(md, this, d_dispMgr.getAgentRenderer());
		// Spacing and working height are read through method references on every snap. Changes to
		// the grid or the active floor therefore apply without rebuilding the snapper.
		d_gridSnapper = new Snappers.GridSnapper(this::getGridSpacing, this::getWorkingZ);
		d_handleHook = new HandleHook(this, d_handleMgr);
		// Runs after the display managers exist, because it sets their colouring and wireframe
		// state.
		loadPreferences();

		// tools
		d_selectTool = new SelectTool(this);
		d_measureTool = new MeasureTool(this);
		d_measureTool.setListener(m -> JOptionPane.showMessageDialog(d_renderComp,
			String.format(Intl.intl("Total length: %s"), d_measureTool.toString(m.getValue(Geometry.LENGTH_UNIT))),
			Intl.intl("Measure"), JOptionPane.INFORMATION_MESSAGE));
		d_thinWallTool = new ThinWallTool(this, md);
		d_translateManip = new TranslateManip(this, d_dispMgr, d_xformDispMgr);
		d_rotateManip = new RotateManip(this, d_dispMgr, d_xformDispMgr);
		TranslatePanel movePnl = new TranslatePanel(md);
		movePnl.setProps(d_translateManip);
		RotatePanel rotatePnl = new RotatePanel(md);
		// Each panel edits its manip directly, so a panel change goes straight to the manip.
		rotatePnl.setProps(d_rotateManip);
		d_triggerTool = new TriggerTool(this);
		d_roomTool = new RoomFromFloorTool(this);
		d_doorTool = new DoorTool(this);
		d_stairTool = new CorridorTool(this, data -> new StairBuilder(data, CorridorBuilder.Mode.TWO_POINT, null));
		d_rampTool = new CorridorTool(this, data -> new RampBuilder(data, CorridorBuilder.Mode.TWO_POINT, null));
		d_occupantTool = new OccupantTool(this);
		d_moveTool = new TransformTool(d_translateManip, movePnl, Intl.intl("Move"));
		d_rotateTool = new TransformTool(d_rotateManip, rotatePnl, Intl.intl("Rotate"));
		// The measure and split-room tools hand back to the select tool when they finish.
		// invokeLater defers the switch until the event that finished them has been handled.
		for (CursorTool tool : new CursorTool[] { d_measureTool, d_thinWallTool })
			tool.addFinishListener(() -> SwingUtilities.invokeLater(() -> d_tools.setCurrentTool(null)));

		// actions offered by the properties panel
		d_newBehaviorActionActions = createBehaviorActionActions();
		// Only the service hook builds a queue service. The path and node hooks run the same path
		// operation and differ only in label and description.
		d_queueServiceHook = new UIHook(new QueueElemOp(true), Intl.intl("Add Queue Service"));
		d_queuePathHook = new UIHook(new QueueElemOp(false), Intl.intl("Add Queue Path"));
		d_queueNodeHook = new UIHook(new QueueElemOp(false), Intl.intl("Add Queue Path Node"));
		d_queueServiceHook.setShortDesc(Intl.intl("Add a service point to the queue: click where it goes."));
		d_queuePathHook.setShortDesc(Intl.intl("Add a path to the queue: click its nodes, right-click to finish."));
		d_queueNodeHook.setShortDesc(Intl.intl("Add nodes to the queue path: click them, right-click to finish."));
		d_newQueueElemActions = new guiAction[] { d_queueServiceHook, d_queuePathHook, d_queueNodeHook };
		d_resetViewToSelHook = new UIHook(new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData data)
			{
				data.ui(() -> resetCameraToSelection());
			}
		}, Intl.intl("Reset View to Selection"));
		// The selection editor gets the same action arrays that are kept in fields, so the actions
		// it offers are the ones this view manages.
		d_selectionEditor = new SelectionEditorPanel(md, d_newBehaviorActionActions, d_newQueueElemActions);

		// the scene's own navigation: the mouse wheel zooms whatever the current tool
		d_scene.addMouseWheelListener(this::zoom);
		d_scene.addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				// The status line follows the mouse, whichever tool is current.
				updateStatus();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				updateStatus();
			}
		});

		// Must run before the first setCurrentTool, because updateToolButtons only knows the
		// buttons built here.
		buildMainPanel();
		d_toolPropsPanel.setEditor(d_selectionEditor);
		// Makes the select tool current.
		d_tools.setCurrentTool(null);
		// Observation starts only once every field is set, so update never sees a half-built view.
		md.getEvents().addObserver(this);
		resetCamera();
	}

	// IModelView
	//--------------------------------------------

	@Override
	public ModelScene getMainScene()
	{
		return d_scene;
	}

	/**
	 * @return {the length unit values are kept in, the display length unit of the model's unit
	 *         system (used for labels)}
	 */
	@Override
	public Unit<?>[] getLengthUnits()
	{
		// The first unit stores values and the second labels them; tools can take both from here.
		return new Unit<?>[] { Geometry.LENGTH_UNIT, d_data.getUnitSystem().getLength() };
	}

	@Override
	public IPickRoot getPickRoot()
	{
		return d_pickRoot;
	}

	// ACCESS
	//--------------------------------------------

	public MerlinData getData()
	{
		return d_data;
	}

	/** @return the scene with the camera of the view */
	public ModelScene getMainView()
	{
		return d_scene;
	}

	public RenderComp getRenderComp()
	{
		return d_renderComp;
	}

	/** @return the view with its toolbar and tool properties panel */
	public Component getMainPanel()
	{
		return d_mainPanel;
	}

	public GlobalDisplayMgr getDisplayManager()
	{
		return d_dispMgr;
	}

	public IDisplayProps getDisplayProps()
	{
		return d_dispProps;
	}

	public HandleMgr getHandleMgr()
	{
		return d_handleMgr;
	}

	public PropPanel getToolPropsPanel()
	{
		return d_toolPropsPanel;
	}

	public Tools getTools()
	{
		return d_tools;
	}

	public SelectionEditorPanel getSelectionEditor()
	{
		return d_selectionEditor;
	}

	public UIHook getQueueServiceHook()
	{
		return d_queueServiceHook;
	}

	public UIHook getQueuePathHook()
	{
		return d_queuePathHook;
	}

	public UIHook getQueueNodeHook()
	{
		return d_queueNodeHook;
	}

	/** @return the operation that frames the selected objects */
	public UIHook getResetViewToSelOp()
	{
		return d_resetViewToSelHook;
	}

	public void repaint()
	{
		// The transform preview layer is a separate scene, so both are repainted.
		d_scene.repaint();
		d_xformScene.repaint();
	}

	// SNAPPING
	//--------------------------------------------

	private double getGridSpacing()
	{
		UnitDouble spacing = d_data.viewProps.get(ViewProps.SKETCH_GRID_SPACING);
		// Returns 0 when the model has no grid spacing set.
		return spacing != null ? spacing.get(Geometry.LENGTH_UNIT) : 0.0;
	}

	/** @return the working height of the active floor, in meters */
	private double getWorkingZ()
	{
		Floor floor = d_data.floors.getActive();
		UnitDouble z = floor != null ? floor.getWorkingZ() : null;
		// Returns 0 when there is no active floor, or when the floor has no working height.
		return z != null ? z.get(Geometry.LENGTH_UNIT) : 0.0;
	}

	public void setSnapToGrid(boolean snap)
	{
		d_snapToGrid = snap;
	}

	/** @return the constraint of the view's tools' picked points (the grid when snapping to it), or null */
	public ISnapConstraint getSnapConstraint()
	{
		return d_snapToGrid ? d_gridSnapper : null;
	}

	// VISIBILITY OF KINDS
	//--------------------------------------------

	/**
	 * Shows or hides a kind of view objects (e.g. {@link HandleMgr#FILTER_TYPE} for the editing
	 * handles).
	 *
	 * @param notify true to tell the model's observers (the view's display settings changed)
	 */
	public void setVisible(Object filterType, boolean visible, boolean notify)
	{
		// Set.add and Set.remove report whether the set changed. Repeating a call therefore
		// notifies and repaints nothing.
		boolean changed = visible ? d_hiddenTypes.remove(filterType) : d_hiddenTypes.add(filterType);
		if (!changed)
			return;
		if (notify)
			d_data.getEvents().changed(d_data, MerlinData.PREFS_CHANGED);
		repaint();
	}

	public boolean isVisible(Object filterType)
	{
		return !d_hiddenTypes.contains(filterType);
	}

	// CAMERA
	//--------------------------------------------

	private AABox getModelBounds()
	{
		AABox box = new AABox();
		// The geometry bounds and the occupants are read under one read lock, so both describe the
		// same model state.
		try (MerlinData.ReadLock lock = d_data.lockRead())
		{
			AABox geom = d_data.geomLocation.getBounds();
			// Missing or invalid geometry bounds are left out. With no occupants either, the box
			// stays invalid, and callers fall back on a fixed box.
			if (geom != null && geom.isValid())
				box.add(geom);
			for (Object agent : d_dispMgr.getAgentRenderer().getObjects())
				box.add(((merlin.data.egress.agents.EgressAgent) agent).getLocPoint());
		}
		return box;
	}

	/** Frames the whole model (or a 20 m square around the origin when it is empty). */
	public void resetCamera()
	{
		AABox box = getModelBounds();
		if (!box.isValid())
			box = new AABox(-10, -10, 0, 10, 10, 0);
		frame(box);
	}

	/** Frames the selected objects (the whole model when nothing with a location is selected). */
	public void resetCameraToSelection()
	{
		AABox box = new AABox();
		try (MerlinData.ReadLock lock = d_data.lockRead())
		{
			for (Object obj : d_data.selection.getDeepSelected(Object.class))
			{
				if (obj instanceof IMerlinGeomSrc)
				{
					AABox b = ((IMerlinGeomSrc) obj).getBounds();
					if (b != null && b.isValid())
						box.add(b);
				}
				else if (obj instanceof merlin.data.egress.agents.EgressAgent)
					box.add(((merlin.data.egress.agents.EgressAgent) obj).getLocPoint());
			}
		}
		if (box.isValid())
			frame(box);
		else
			resetCamera();
	}

	/** Places the camera so the box fills the view, keeping the direction it looks in. */
	public void frame(AABox box)
	{
		Camera cam = d_scene.getCamera();
		Point3d center = box.getCenter();
		// The radius is half the box diagonal, never below 1. A 6 by 8 by 0 box gives 0.5 × 10 =
		// 5; a single point gives 1.
		double radius = Math.max(1.0, 0.5 * Math.sqrt(box.getWidth() * box.getWidth() + box.getDepth() * box.getDepth()
			+ box.getHeight() * box.getHeight()));
		Vector3d dir = cam.getViewDir();
		if (cam instanceof OrthoCamera)
		{
			((OrthoCamera) cam).setWorldHeight(2.2 * radius);
			Point3d loc = new Point3d(center);
			// For the ortho camera the distance does not change the size on screen. Stepping 4
			// radii back along the view direction only keeps the camera outside the box.
			loc.scaleAdd(-4 * radius, dir, center);
			cam.lookAt(loc, center, cam.getUp());
		}
		else
		{
			// A camera that is neither ortho nor perspective is treated as having a 65 degree
			// field of view.
			double fov = cam instanceof PerspectiveCamera ? ((PerspectiveCamera) cam).getFov() : Math.toRadians(65);
			// The distance fits a sphere of 1.1 radii into the field of view. Radius 5 with a 60
			// degree fov gives 5.5 / tan 30° ≈ 9.5.
			double dist = 1.1 * radius / Math.tan(fov / 2);
			Point3d loc = new Point3d();
			loc.scaleAdd(-dist, dir, center);
			// The perspective camera is reset to keep +z up. The ortho case above keeps its
			// current up vector.
			cam.lookAt(loc, center, new Vector3d(0, 0, 1));
		}
		repaint();
	}

	/** Looks at the model from above, with a parallel projection. */
	public void setTopView()
	{
		OrthoCamera cam = new OrthoCamera();
		AABox box = getModelBounds();
		if (!box.isValid())
			box = new AABox(-10, -10, 0, 10, 10, 0);
		Point3d c = box.getCenter();
		// Looks straight down from 10 above the centre with +y up on screen. The height only sets
		// the direction; frame then sets the distance and the view height.
		cam.lookAt(new Point3d(c.x, c.y, c.z + 10), c, new Vector3d(0, 1, 0));
		d_scene.setCamera(cam);
		// Both scenes share one camera, so the transform previews line up with the model.
		d_xformScene.setCamera(cam);
		frame(box);
	}

	/** Looks at the model from above and aside, in perspective. */
	public void setPerspectiveView()
	{
		PerspectiveCamera cam = new PerspectiveCamera();
		// Only the direction matters: looking from (-1, -1, 1) toward the origin. resetCamera
		// keeps that direction and moves the camera to frame the model.
		cam.lookAt(new Point3d(-1, -1, 1), new Point3d(0, 0, 0), new Vector3d(0, 0, 1));
		d_scene.setCamera(cam);
		d_xformScene.setCamera(cam);
		resetCamera();
	}

	private void zoom(MouseWheelEvent e)
	{
		// A positive rotation (wheel toward the user) grows the view height or distance, which
		// zooms out. Two steps give 1.15² ≈ 1.32 and one step back gives 1/1.15 ≈ 0.87; fractional
		// rotations from smooth wheels scale in part.
		double factor = Math.pow(WHEEL_ZOOM, e.getPreciseWheelRotation());
		Camera cam = d_scene.getCamera();
		if (cam instanceof OrthoCamera)
		{
			OrthoCamera ortho = (OrthoCamera) cam;
			// The view height never goes below 1e-3, so it can never reach zero.
			ortho.setWorldHeight(Math.max(1e-3, ortho.getWorldHeight() * factor));
		}
		else
		{
			Point3d ref = cam.getReference();
			Point3d loc = cam.getLocation();
			Vector3d v = new Vector3d();
			v.sub(loc, ref);
			// A zoom that would bring the camera within 1e-3 of its reference point is ignored, so
			// the camera never reaches the point it looks at.
			if (v.length() * factor < 1e-3)
				return;
			v.scale(factor);
			loc.add(ref, v);
			cam.lookAt(loc, ref, cam.getUp());
		}
		repaint();
	}

	// POINT CHOOSING
	//--------------------------------------------

	/**
	 * Makes clicks in the view pick points for the listener (until {@link #stopChoosingPoints()}
	 * or a right click).
	 */
	public void startChoosingPoints(IPointPickListener listener)
	{
		// Any earlier picking ends first, and its listener is told to stop before the new tool
		// starts.
		stopChoosingPoints();
		d_pickTool = new PointPickTool(this, listener);
		d_tools.setCurrentTool(d_pickTool);
	}

	/** Stops picking points for the listener given to {@link #startChoosingPoints}, if any. */
	public void stopChoosingPoints()
	{
		PointPickTool tool = d_pickTool;
		if (tool == null)
			return;
		// Cleared before switching tools, so the toolDeactivated call made inside setCurrentTool
		// does not come back here.
		d_pickTool = null;
		if (d_tools.getCurrentTool() == tool)
			d_tools.setCurrentTool(null);
		// The listener is told last, after the select tool is current again.
		tool.d_listener.stopPicking();
	}

	private void toolDeactivated(Tool tool)
	{
		// Leaving the pick tool by any route, such as a toolbar button or another tool, also ends
		// the picking.
		if (tool == d_pickTool)
			stopChoosingPoints();
	}

	// TOOL PROPERTIES
	//--------------------------------------------

	/** Shows the editor in the tool properties panel (null for the selection's properties). */
	public void setToolEditor(IPropEditor editor)
	{
		d_toolPropsPanel.setEditor(editor != null ? editor : d_selectionEditor);
	}

	private void showToolEditor(IPropEditor editor)
	{
		setToolEditor(editor);
		// The editor must not be null here, unlike for setToolEditor.
		editor.activate();
	}

	// NEW BEHAVIOR ACTIONS AND QUEUE ELEMENTS
	//--------------------------------------------

	/**
	 * Action that adds an action to the selected behavior: shows the new action's panel (with its
	 * builder) in the tool properties panel until the action is created or cancelled.
	 */
	private class NewBehaviorActionAction<B extends ABehaviorActionBuilder> extends guiAction
	{
		private static final long serialVersionUID = 1L;

		private final Function<MerlinData, B> d_newBuilder;
		private final Supplier<? extends APropEditPanel<B>> d_newPanel;
		private B d_builder;
		private APropEditPanel<B> d_panel;

		NewBehaviorActionAction(String name, String desc, Function<MerlinData, B> newBuilder, Supplier<? extends APropEditPanel<B>> newPanel)
		{
			super(name);
			setShortDesc(desc);
			d_newBuilder = newBuilder;
			d_newPanel = newPanel;
		}

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			// The builder and panel are made on first use and then kept, so later uses of this
			// action reuse them.
			if (d_builder == null)
			{
				d_builder = d_newBuilder.apply(d_data);
				d_panel = d_newPanel.get();
				final B builder = d_builder;
				// After a commit or cancel, the selection's properties come back, but only while
				// this panel is still the one shown. invokeLater defers the switch past the
				// builder's notification.
				builder.addObserver((o, arg) -> {
					if (builder.aPropChanged(ABehaviorActionBuilder.COMMITTED, ABehaviorActionBuilder.CANCELLED)
						&& d_toolPropsPanel.getEditor() == d_panel)
						SwingUtilities.invokeLater(() -> setToolEditor(null));
				});
			}
			d_builder.update(new Events()); // no changes: only the selection is read
			d_panel.setProps(d_builder);
			// Any other tool ends first. A transform tool's deactivate resets the tool editor, and
			// doing that afterwards would hide the panel shown next.
			d_tools.setCurrentTool(null);
			showToolEditor(d_panel);
		}
	}

	private guiAction[] createBehaviorActionActions()
	{
		List<guiAction> actions = new ArrayList<>();
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Wait"), Intl.intl("Wait for a time."),
			WaitActionBuilder::new, () -> new NewWaitActionPnl()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Wait Until"), Intl.intl("Wait until a time of the simulation."),
			WaitUntilActionBuilder::new, () -> new NewWaitUntilPnl()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Go to Exits"), Intl.intl("Go to any exit or to chosen exits."),
			md -> new DefaultActionBuilder(md, data -> new GotoExits()), () -> new NewDefaultActionPnl<>()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Go to Rooms"), Intl.intl("Go to one of the chosen rooms."),
			md -> new DefaultActionBuilder(md, data -> new GotoRooms(Predicates.alwaysTrue(), Set.of())), () -> new NewDefaultActionPnl<>()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Go to Waypoint"), Intl.intl("Go to a point: click it in a room."),
			GotoWaypointActionBuilder::new, () -> new NewGotoWaypointPnl()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Go to Elevators"), Intl.intl("Ride an elevator to its discharge floor or a chosen floor."),
			md -> new DefaultActionBuilder(md, data -> new GotoElevators(Set.of())), () -> new NewDefaultActionPnl<>()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Go to Queue"), Intl.intl("Go through one of the chosen queues."),
			md -> new DefaultActionBuilder(md, data -> new GotoQueue(Set.of())), () -> new NewDefaultActionPnl<>()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Go to Occupant Target"), Intl.intl("Go to one of the chosen occupant targets."),
			md -> new DefaultActionBuilder(md, data -> new GotoOccTarget(GotoOccTarget.PROP_FILTER.defVal, Set.of())), () -> new NewDefaultActionPnl<>()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Go to Occupant"), Intl.intl("Go to another occupant."),
			GotoOccActionBuilder::new, () -> new NewGotoOccPanel()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Go to Current Trigger"), Intl.intl("Go to the trigger the occupant is attracted to."),
			GotoCurrentAttractorActionBuilder::new, () -> new NewGotoCurrentAttractorPnl()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Abandon Occupant Targets"), Intl.intl("Give up occupant targets."),
			AbandonOccTargetActionBuilder::new, () -> new NewAbandonOccTargetsPnl()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Look At"), Intl.intl("Look at other occupants."),
			LookAtActionBuilder::new, () -> new NewLookAtPnl()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Change Behavior"), Intl.intl("Change to a behavior drawn from a distribution."),
			md -> new DefaultActionBuilder(md, data -> new ChangeBehavior(new Urn<>(data.behaviors.flatten(Behavior.class).iterator().next()))),
			() -> new NewDefaultActionPnl<>()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Change Profile"), Intl.intl("Change to a profile drawn from a distribution."),
			md -> new DefaultActionBuilder(md, data -> new ChangeProfile(new Urn<>(data.profiles.flatten(OccProfile.class).iterator().next()))),
			() -> new NewDefaultActionPnl<>()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Change Profile Property"), Intl.intl("Change a property of the occupant's profile."),
			ChangeProfilePropActionBuilder::new, () -> new NewChangeProfilePropPnl(d_data)));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Revert Profile Property"), Intl.intl("Set a profile property back to the profile's value."),
			RevertProfilePropActionBuilder::new, () -> new NewRevertProfilePropPnl()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Change Tags"), Intl.intl("Add or remove tags of the occupant."),
			ChangeTagsActionBuilder::new, () -> new NewChangeTagsPnl(d_data)));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Join Occupant Group"), Intl.intl("Join a group of occupants."),
			md -> new OccGroupBuilder(md, JoinOccGroup.Type.JOIN_GROUP), () -> new NewJoinGroupPnl(NewJoinGroupPnl.Type.JOIN_OCC_GROUP)));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Set Group Leader"), Intl.intl("Become the leader of an occupant group."),
			md -> new OccGroupBuilder(md, JoinOccGroup.Type.LEAD_GROUP), () -> new NewJoinGroupPnl(NewJoinGroupPnl.Type.OCC_GROUP_LEADER)));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Assist Occupants"), Intl.intl("Assist occupants who need help."),
			md -> new AssistedEvacActionBuilder(md, AssistedEvacActionBuilder.Type.ASSIST), () -> new NewAssistOccupantsPnl()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Wait for Assistance"), Intl.intl("Wait until assistants come."),
			md -> new AssistedEvacActionBuilder(md, AssistedEvacActionBuilder.Type.WAIT_FOR_ASSISTANCE), () -> new NewWaitForAssistancePnl()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Detach Assistants"), Intl.intl("Stop being assisted."),
			md -> new AssistedEvacActionBuilder(md, AssistedEvacActionBuilder.Type.DETACH_ASSISTANTS), () -> new NewDefaultActionPnl<>()));
		actions.add(new NewBehaviorActionAction<>(Intl.intl("Create Trigger"), Intl.intl("Create triggers during the simulation."),
			CreateAttractorActionBuilder::new, () -> new NewCreateAttractorPnl(d_data)));
		return actions.toArray(new guiAction[0]);
	}

	/** Starts adding a queue service (service true) or a path, or nodes to a path. */
	private class QueueElemOp extends AMerlinOp
	{
		private final boolean d_service;

		QueueElemOp(boolean service)
		{
			d_service = service;
		}

		@Override
		public void run(MerlinApp app, MerlinData md)
		{
			md.ui(() -> {
				// Every run makes a new builder, so each queue element starts fresh. The behavior
				// actions, by contrast, keep theirs.
				AQueueElementBuilder builder = d_service ? new QueueServiceBuilder(md) : new QueuePathBuilder(md);
				// Reads the current selection into the builder before the tool and its panel show
				// it.
				builder.update(new Events());
				d_tools.setCurrentTool(new QueueElemTool(ModelView.this, builder));
			});
		}
	}

	/** The panel of a new queue path: the queue it goes into and the create buttons. */
	private static class NewQueuePathPnl extends APropEditPanel<QueuePathBuilder>
	{
		private static final long serialVersionUID = 1L;

		NewQueuePathPnl()
		{
			addSection(new NewQueueElemPnl<QueuePathBuilder>());
			addSeparator();
			addSection(new JLabel(Intl.intl("Click the nodes of the path, then Create.")));
			addSeparator();
			addSection(new QueueElemCreatePnl<QueuePathBuilder>());
		}
	}

	// MAIN PANEL, MENU
	//--------------------------------------------

	private JToggleButton toolButton(String text, String tip, Tool tool)
	{
		JToggleButton btn = new JToggleButton(text);
		btn.setToolTipText(tip);
		btn.setFocusable(false);
		// A click only requests the tool. updateToolButtons then sets every button's state from
		// the tool that is actually current.
		btn.addActionListener(e -> d_tools.setCurrentTool(tool));
		// Keyed by tool; updateToolButtons relies on this map to find each tool's button.
		d_toolButtons.put(tool, btn);
		return btn;
	}

	private void updateToolButtons()
	{
		for (Map.Entry<Tool, JToggleButton> entry : d_toolButtons.entrySet())
			entry.getValue().setSelected(entry.getKey() == d_tools.getCurrentTool());
	}

	private void buildMainPanel()
	{
		JToolBar tb = new JToolBar(JToolBar.VERTICAL);
		tb.setFloatable(false);
		ButtonGroup group = new ButtonGroup();
		for (JToggleButton btn : new JToggleButton[] {
			toolButton(Intl.intl("Select"), Intl.intl("Select objects and edit them with their handles."), d_selectTool),
			toolButton(Intl.intl("Move"), Intl.intl("Move the selected objects."), d_moveTool),
			toolButton(Intl.intl("Rotate"), Intl.intl("Rotate the selected objects."), d_rotateTool),
			toolButton(Intl.intl("Room"), Intl.intl("Add a room: click on an imported floor."), d_roomTool),
			toolButton(Intl.intl("Door"), Intl.intl("Add a door: click where it begins and ends on a room's edge."), d_doorTool),
			toolButton(Intl.intl("Stair"), Intl.intl("Add a stair: click on the edges of the rooms it joins."), d_stairTool),
			toolButton(Intl.intl("Ramp"), Intl.intl("Add a ramp: click on the edges of the rooms it joins."), d_rampTool),
			toolButton(Intl.intl("Occupant"), Intl.intl("Add occupants: click in a room."), d_occupantTool),
			toolButton(Intl.intl("Trigger"), Intl.intl("Add a trigger: click where it goes, then Create."), d_triggerTool),
			toolButton(Intl.intl("Measure"), Intl.intl("Measure distances: click points, right-click to finish."), d_measureTool),
			toolButton(Intl.intl("Split Room"), Intl.intl("Split rooms with a thin wall between two points."), d_thinWallTool) })
		{
			group.add(btn);
			tb.add(btn);
		}

		JPanel viewPanel = new JPanel(new BorderLayout());
		viewPanel.add(tb, BorderLayout.WEST);
		viewPanel.add(d_renderComp, BorderLayout.CENTER);
		viewPanel.add(d_statusLbl, BorderLayout.SOUTH);

		d_toolPropsPanel.setPreferredSize(new Dimension(320, 400));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, d_toolPropsPanel, viewPanel);
		split.setName("ModelView.splitPane");
		// Matches the properties panel's preferred width of 320.
		split.setDividerLocation(320);
		d_mainPanel.setName("ModelView.mainPanel");
		d_mainPanel.add(split, BorderLayout.CENTER);
	}

	private void updateStatus()
	{
		Tool tool = d_tools.getCurrentTool();
		String msg = tool instanceof CursorTool ? ((CursorTool) tool).getStatusMessage() : "";
		// A single space rather than an empty string keeps the label's height when there is no
		// message.
		d_statusLbl.setText(msg == null || msg.isEmpty() ? " " : msg);
	}

	/** @return the View menu */
	public JMenu getMainMenu()
	{
		// Built once and cached. Check and radio states are taken from the settings at the time it
		// is built.
		if (d_mainMenu != null)
			return d_mainMenu;
		JMenu menu = new guiMenu(Intl.intl("&View"));

		JMenuItem resetItem = new JMenuItem(Intl.intl("Reset View"));
		resetItem.addActionListener(e -> resetCamera());
		menu.add(resetItem);
		menu.add(d_resetViewToSelHook.getMenuItem());
		JMenuItem topItem = new JMenuItem(Intl.intl("Top View"));
		topItem.addActionListener(e -> setTopView());
		menu.add(topItem);
		JMenuItem perspItem = new JMenuItem(Intl.intl("Perspective View"));
		perspItem.addActionListener(e -> setPerspectiveView());
		menu.add(perspItem);
		menu.addSeparator();

		JCheckBoxMenuItem wireItem = new JCheckBoxMenuItem(Intl.intl("Draw Wireframe"), d_dispMgr.isWireframe());
		wireItem.addActionListener(e -> d_dispMgr.setWireframe(wireItem.isSelected()));
		menu.add(wireItem);
		JCheckBoxMenuItem gridItem = new JCheckBoxMenuItem(Intl.intl("Snap to Grid"), d_snapToGrid);
		gridItem.addActionListener(e -> setSnapToGrid(gridItem.isSelected()));
		menu.add(gridItem);
		JCheckBoxMenuItem handlesItem = new JCheckBoxMenuItem(Intl.intl("Show Handles"), isVisible(HandleMgr.FILTER_TYPE));
		handlesItem.addActionListener(e -> setVisible(HandleMgr.FILTER_TYPE, handlesItem.isSelected(), true));
		menu.add(handlesItem);
		menu.add(ShowAllFloors.UI_HOOK.getMenuItem());
		menu.addSeparator();

		JMenu colorRooms = new JMenu(Intl.intl("Color Rooms By"));
		ButtonGroup roomsGroup = new ButtonGroup();
		for (MerlinDispProps.ColorRoomsBy by : MerlinDispProps.ColorRoomsBy.values())
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(by.desc, by == d_dispProps.getColorRoomsBy());
			item.addActionListener(e -> d_dispProps.setColorRoomsBy(by));
			roomsGroup.add(item);
			colorRooms.add(item);
		}
		menu.add(colorRooms);
		JMenu colorTargets = new JMenu(Intl.intl("Color Occupant Targets By"));
		ButtonGroup targetsGroup = new ButtonGroup();
		for (MerlinDispProps.ColorOccTargetsBy by : MerlinDispProps.ColorOccTargetsBy.values())
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(by.desc, by == d_dispProps.getColorOccTargetsBy());
			item.addActionListener(e -> d_dispProps.setColorOccTargetsBy(by));
			targetsGroup.add(item);
			colorTargets.add(item);
		}
		menu.add(colorTargets);
		d_mainMenu = menu;
		return menu;
	}

	// PREFERENCES
	//--------------------------------------------

	private void loadPreferences()
	{
		try
		{
			// If reading fails part way, the settings already applied stay, and the rest keep
			// their defaults.
			d_dispProps.setColorRoomsBy(MerlinDispProps.ColorRoomsBy.fromPrefId(MerlinPrefs.getInt(MerlinPrefs.ColorRoomsByProp)));
			d_dispProps.setColorOccTargetsBy(MerlinDispProps.ColorOccTargetsBy.fromName(MerlinPrefs.getString(MerlinPrefs.ColorOccTargtesByProp)));
			d_dispMgr.setWireframe(MerlinPrefs.getBoolean(MerlinPrefs.DrawWireframeProp3d));
		}
		catch (RuntimeException e)
		{
			// no preferences (no application running): the defaults stay
		}
	}

	/** Stores the view's display settings in the preferences. */
	public void savePreferences()
	{
		// Writes the same keys loadPreferences reads: room colouring by prefId, target colouring
		// by enum name.
		MerlinPrefs.set(MerlinPrefs.ColorRoomsByProp, d_dispProps.getColorRoomsBy().prefId);
		MerlinPrefs.set(MerlinPrefs.ColorOccTargtesByProp, d_dispProps.getColorOccTargetsBy().name());
		MerlinPrefs.set(MerlinPrefs.DrawWireframeProp3d, d_dispMgr.isWireframe());
	}

	private static TeciProps renderPrefs(boolean vp10, boolean glsl140, long maxVB, int anisotropic)
	{
		TeciProps props = new TeciProps();
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, vp10);
		props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, glsl140);
		props.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, maxVB);
		props.set(MerlinPrefs.DISPLAY_EDGE_ERROR, MerlinPrefs.DISPLAY_EDGE_ERROR.defVal);
		props.set(MerlinPrefs.DISPLAY_FACE_ERROR, MerlinPrefs.DISPLAY_FACE_ERROR.defVal);
		props.set(RenderPrefs.PREF_ANISOTROPIC_FILTERING, anisotropic);
		return props;
	}

	/** @return the rendering preferences' default values */
	public TeciProps getDefaultPrefs()
	{
		return renderPrefs(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10.defVal, MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140.defVal,
			MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE.defVal, RenderPrefs.PREF_ANISOTROPIC_FILTERING.defVal);
	}

	/**
	 * @return the rendering preferences best for this computer: without a hardware renderer, the
	 *         defaults
	 */
	public TeciProps getPreferredPrefs()
	{
		return getDefaultPrefs();
	}

	/** @return the rendering preferences that work with most graphics drivers */
	public TeciProps getCompatibilityPrefs()
	{
		// 64L × 1024L × 1024L = 67,108,864, computed in long arithmetic. Anisotropic filtering is
		// set to 1.
		TeciProps props = renderPrefs(false, false, 64L * 1024L * 1024L, 1);
		// The safe-mode properties are applied after, and on top of, the values set above.
		RenderPrefs.loadSafeModeProps(props);
		return props;
	}

	/**
	 * Warns about graphics drivers known to draw the view wrongly (Intel drivers), once per
	 * session.
	 */
	public void showIntelWarning()
	{
		String info = d_renderComp.getOpenGLInfo();
		if (info != null && info.toLowerCase().contains("intel") && info.toLowerCase().contains("renderer: intel"))
			JOptionPane.showMessageDialog(d_renderComp,
				Intl.intl("The graphics driver of this computer may show the 3D view incorrectly. Updating the driver, or choosing the compatibility rendering preferences, may help."),
				Intl.intl("Graphics Driver"), JOptionPane.WARNING_MESSAGE);
	}

	// MODEL EVENTS
	//--------------------------------------------

	@Override
	public void update(Events events)
	{
		// The camera reset is deferred to the Swing event thread; the selection updates below run
		// right away.
		if (events.isChanged(d_data, EVT_RESET_CAMERAS, MerlinData.MODEL_LOADED))
			SwingUtilities.invokeLater(this::resetCamera);
		// The selection counts as changed when the selection object itself is affected, or on
		// selection-changed, reset or load events.
		boolean selection = events.isAffected(d_data.selection.getClass())
			|| events.isChanged(d_data, MerlinData.SELECTION_CHANGED, MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED);
		if (selection)
		{
			updateHandleSource();
			// the transform tools work on the selected objects
			if (d_tools.getCurrentTool() instanceof TransformTool)
				((TransformTool) d_tools.getCurrentTool()).d_manip.setSelection(TransformAction.getValidObjs(d_data));
		}
		// Repaints on every event, whether or not the selection changed.
		repaint();
	}

	/** Offers the handles of the selected object when exactly one editable object is selected. */
	private void updateHandleSource()
	{
		IMutableGeomSrc src = null;
		Set<IMutableGeomSrc> sel = d_data.selection.getSelected(IMutableGeomSrc.class);
		// Both checks are needed: exactly one editable object is selected, and nothing else is.
		if (sel.size() == 1 && d_data.selection.getSelectionCount() == 1)
			src = sel.iterator().next();
		// The source is never swapped while a handle is being dragged.
		if (src != d_handleMgr.getCurrentSourceObj() && !d_handleMgr.isModifying())
			d_handleMgr.setSource(src);
	}

	// SELECTION
	//--------------------------------------------

	/** The model object a pick hit stands for (the object itself, or null for guides and handles). */
	private Object toSelectable(Object obj)
	{
		// The model root itself is never selectable.
		if (obj instanceof IMerlinObj && !(obj instanceof MerlinData))
			return obj;
		return null;
	}

	private void select(Collection<?> objs, boolean toggle)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				try (MerlinData.WriteLock lock = md.lockWrite())
				{
					// Without toggle the selection is replaced. With toggle, each object flips
					// between selected and not selected.
					if (!toggle)
						md.selection.set(objs);
					else
						for (Object obj : objs)
						{
							if (md.selection.isSelected(obj))
								md.selection.deselect(obj);
							else
								md.selection.select(obj);
						}
				}
			}
		};
		UIHook.run(d_renderComp, "ModelView.select", op, 0);
	}

	/** @return the handle whose location the ray passes near, or null */
	private IHandle pickHandle(CursorTool.Ray ray)
	{
		// Hidden handles cannot be picked.
		if (!isVisible(HandleMgr.FILTER_TYPE))
			return null;
		IHandle best = null;
		double bestT = Double.POSITIVE_INFINITY;
		for (IHandle handle : d_handleMgr.getCurrentHandles())
		{
			Point3d loc = handleLocation(handle);
			if (loc == null)
				continue;
			Vector3d v = new Vector3d();
			v.sub(loc, ray.begin);
			double t = v.dot(ray.dir);
			// t is the handle's position projected on the ray direction. Handles behind the ray's
			// start are skipped.
			if (t < 0)
				continue;
			Point3d q = new Point3d(ray.dir);
			q.scaleAdd(t, ray.begin);
			// The tolerance grows with t: 1% of it, never under 1e-6. A handle at t = 20 may be
			// 0.2 off the ray. Of the handles in range, the one with the smallest t wins.
			if (q.distance(loc) <= Math.max(1e-6, 0.01 * t) && t < bestT)
			{
				bestT = t;
				best = handle;
			}
		}
		return best;
	}

	private static Point3d handleLocation(IHandle handle)
	{
		IGeomNode geom = handle.getGeom();
		if (geom == null)
			return null;
		AABox box = geom.getBoundingBox(new AABox());
		// The centre of the handle geometry's bounds; null when there is no geometry or the box is
		// invalid.
		return box.isValid() ? box.getCenter() : null;
	}

	// TOOLS
	//--------------------------------------------

	/**
	 * Selects what is clicked (with Ctrl or Shift, adds it to the selection or takes it out),
	 * clears the selection when nothing is clicked, drags the editing handles of the selected object,
	 * and shows the context menu on a right click. The middle button pans.
	 */
	private static class SelectTool extends AMerlinTool
	{
		SelectTool(ModelView mv)
		{
			super(mv, NavtoolUtil.newPannableDrawTool(new SelectFunc()));
			// A right click opens the context menu instead of cancelling the tool.
			setCancelOnRightClick(false);
			setSnapInfo(SnapMode.ANY, null);
		}

		@Override
		public boolean cancel()
		{
			// An unfinished handle drag is discarded (endModify false) before the tool cancels.
			if (getModelView().d_handleMgr.isModifying())
				getModelView().d_handleMgr.endModify(false);
			return super.cancel();
		}
	}

	private static class SelectFunc extends AToolFunction<SelectTool>
	{
		@Override
		public Cursor getCursor(SelectTool tool)
		{
			return tool.getModelView().d_handleMgr.isModifying() ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : null;
		}

		@Override
		public void mousePressed(SelectTool tool, MouseEvent e)
		{
			// Only the left button starts a handle drag.
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			ModelView mv = tool.getModelView();
			IHandle handle = mv.pickHandle(tool.getPickRay(e.getX(), e.getY()));
			if (handle != null)
				mv.d_handleMgr.beginModify(handle, handleLocation(handle));
		}

		@Override
		public void mouseDragged(SelectTool tool, MouseEvent e)
		{
			ModelView mv = tool.getModelView();
			if (!mv.d_handleMgr.isModifying())
				return;
			CursorTool.Ray ray = tool.getPickRay(e.getX(), e.getY());
			Collection<IsectInfo> snaps = tool.getP1().getFinalSnaps();
			// Only the first final snap is used; with none, null is passed.
			IsectInfo snap = snaps.isEmpty() ? null : snaps.iterator().next();
			mv.d_handleMgr.modify(ray.begin, ray.dir, snap);
			tool.repaintSurface();
		}

		@Override
		public void mouseMoved(SelectTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseReleased(SelectTool tool, MouseEvent e)
		{
			ModelView mv = tool.getModelView();
			if (mv.d_handleMgr.isModifying())
			{
				// The edit is kept only when the left button ends the drag; any other button
				// discards it.
				mv.d_handleMgr.endModify(e.getButton() == MouseEvent.BUTTON1);
				tool.repaintSurface();
				return;
			}
			// A release after dragging past the tolerance is not taken as a click.
			if (tool.dragAboveTolerance(0))
				return;
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				javax.swing.JPopupMenu menu = MerlinApp.getContextMenu();
				if (menu != null)
					menu.show(e.getComponent(), e.getX(), e.getY());
				return;
			}
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			Object hit = null;
			// The first hit that stands for a model object wins; guides and handles are passed
			// over.
			for (IsectInfo info : tool.getP1().snaps)
			{
				hit = mv.toSelectable(info.obj);
				if (hit != null)
					break;
			}
			// Ctrl or Shift toggles the clicked object instead of replacing the selection.
			boolean toggle = (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0;
			// A click on empty space clears the selection, but not while Ctrl or Shift is held.
			if (hit != null)
				mv.select(List.of(hit), toggle);
			else if (!toggle)
				mv.select(List.of(), false);
		}

		@Override
		public String getStatusMessage(SelectTool tool)
		{
			// Shows the first selectable object under the mouse and the point hit.
			for (IsectInfo info : tool.getP1().snaps)
			{
				Object obj = tool.getModelView().toSelectable(info.obj);
				if (obj != null)
					return obj + "  " + tool.toString(info.isectPoint);
			}
			return super.getStatusMessage(tool);
		}
	}

	/** Picks points for a listener: each left click gives the point clicked; a right click stops. */
	private static class PointPickTool extends AMerlinTool
	{
		final IPointPickListener d_listener;

		PointPickTool(ModelView mv, IPointPickListener listener)
		{
			super(mv, NavtoolUtil.newPannableDrawTool(new PointPickFunc()));
			d_listener = listener;
			// A right click ends the picking through the function below rather than cancelling the
			// tool.
			setCancelOnRightClick(false);
			Pair<SnapMode, IIsectFilter> snapInfo = listener.getSnapInfo(this);
			// A listener that gives no snap info leaves the tool's default snapping in place.
			if (snapInfo != null)
				setSnapInfo(snapInfo.v1, snapInfo.v2);
		}
	}

	private static class PointPickFunc extends AToolFunction<PointPickTool>
	{
		@Override
		public Cursor getCursor(PointPickTool tool)
		{
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		}

		@Override
		public void mousePressed(PointPickTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseDragged(PointPickTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseMoved(PointPickTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseReleased(PointPickTool tool, MouseEvent e)
		{
			if (tool.dragAboveTolerance(0))
				return;
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				tool.getModelView().stopChoosingPoints();
				return;
			}
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			// source is the first geometry source hit, or null when there is none. The point is
			// the reference snap either way.
			IMerlinGeomSrc source = null;
			for (IsectInfo info : tool.getP1().getFinalSnaps())
			{
				if (info.obj instanceof IMerlinGeomSrc)
				{
					source = (IMerlinGeomSrc) info.obj;
					break;
				}
			}
			// Copied, so the listener's point does not share storage with the tool's snap.
			Point3d p = new Point3d(tool.getP1().referenceSnap);
			tool.d_listener.pointPicked(source, new UnitPoint3D(p, Geometry.LENGTH_UNIT));
		}
	}

	/**
	 * Adds a queue element: clicks in rooms give the service's location or the path's nodes; the
	 * element's panel in the tool properties panel creates it.
	 */
	private static class QueueElemTool extends AMerlinTool
	{
		final AQueueElementBuilder d_builder;
		final APropEditPanel<? extends MerlinProps> d_panel;

		/**
		 * Raw types, because the two panels edit different builder types.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		QueueElemTool(ModelView mv, AQueueElementBuilder builder)
		{
			super(mv, NavtoolUtil.newPannableDrawTool(new QueueElemFunc()));
			d_builder = builder;
			setCancelOnRightClick(false);
			setSnapInfo(SnapMode.FILTERED_TWO_PASS, new thunderheadeng.scene3d.picking.DefaultFilter(IEgressOccupiable.class));
			APropEditPanel pnl = builder instanceof QueueServiceBuilder ? new NewQueueServicePnl() : new NewQueuePathPnl();
			pnl.setProps(builder);
			d_panel = pnl;
			// On commit or cancel, the tool finishes only if it is still current, which skips a
			// tool that has already been replaced.
			builder.addObserver((o, arg) -> {
				if (builder.aPropChanged(AQueueElementBuilder.COMMITTED, AQueueElementBuilder.CANCELLED))
					SwingUtilities.invokeLater(() -> {
						if (mv.d_tools.getCurrentTool() == this)
							finish();
					});
			});
			// Finishing hands back to the select tool, after the current event has been handled.
			addFinishListener(() -> SwingUtilities.invokeLater(() -> mv.d_tools.setCurrentTool(null)));
		}

		@Override
		public void activate()
		{
			super.activate();
			getModelView().showToolEditor(d_panel);
		}

		@Override
		public void deactivate()
		{
			super.deactivate();
			// Leaving the tool brings back the selection's properties.
			getModelView().setToolEditor(null);
		}

		/** The room under the mouse and the point and normal there, or null. */
		IsectInfo roomHit()
		{
			// The first room among the final snaps, or null when the mouse is over no room.
			for (IsectInfo info : getP1().getFinalSnaps())
				if (info.obj instanceof IEgressOccupiable)
					return info;
			return null;
		}
	}

	private static class QueueElemFunc extends AToolFunction<QueueElemTool>
	{
		@Override
		public Cursor getCursor(QueueElemTool tool)
		{
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		}

		@Override
		public void mousePressed(QueueElemTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseDragged(QueueElemTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseMoved(QueueElemTool tool, MouseEvent e)
		{
			// Only a path shows a preview point. Off any room the preview follows the reference
			// snap, with no room and no normal.
			if (tool.d_builder instanceof QueuePathBuilder)
			{
				IsectInfo hit = tool.roomHit();
				Point3d p = hit != null ? hit.isectPoint : tool.getP1().referenceSnap;
				((QueuePathBuilder) tool.d_builder).setTempLocation(new UnitPoint3D(p, Geometry.LENGTH_UNIT),
					hit != null ? (IEgressOccupiable) hit.obj : null, hit != null ? normal(hit) : null);
			}
		}

		private static Vector3d normal(IsectInfo hit)
		{
			// A hit without a normal is treated as facing +z.
			return hit.normal != null ? new Vector3d(hit.normal) : new Vector3d(0, 0, 1);
		}

		@Override
		public void mouseReleased(QueueElemTool tool, MouseEvent e)
		{
			if (tool.dragAboveTolerance(0))
				return;
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				// A right click cancels the element and finishes the tool.
				tool.d_builder.cancel();
				tool.finish();
				return;
			}
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			IsectInfo hit = tool.roomHit();
			// Clicks outside rooms are ignored.
			if (hit == null)
				return;
			UnitPoint3D p = new UnitPoint3D(hit.isectPoint, Geometry.LENGTH_UNIT);
			if (tool.d_builder instanceof QueueServiceBuilder)
				((QueueServiceBuilder) tool.d_builder).setDestination(p, (IEgressOccupiable) hit.obj, normal(hit));
			else
			{
				QueuePathBuilder path = (QueuePathBuilder) tool.d_builder;
				// A node is set as the temporary location and then committed, the same way a mouse
				// move sets it before a click.
				path.setTempLocation(p, (IEgressOccupiable) hit.obj, normal(hit));
				path.commitLoc();
			}
			tool.repaintSurface();
		}

		@Override
		public String getStatusMessage(QueueElemTool tool)
		{
			IsectInfo hit = tool.roomHit();
			if (hit == null)
				return Intl.intl("Click in a room.");
			return tool.toString(hit.isectPoint);
		}
	}

	/**
	 * Adds triggers (attractors): a click in a room places the trigger; the trigger panel in the
	 * tool properties panel sets its properties and creates it.
	 */
	private static class TriggerTool extends AMerlinTool
	{
		private AttractorBuilder d_builder;
		private NewAttractorPanel d_panel;

		TriggerTool(ModelView mv)
		{
			super(mv, NavtoolUtil.newPannableDrawTool(new TriggerFunc()));
			setSnapInfo(SnapMode.FILTERED_TWO_PASS, new thunderheadeng.scene3d.picking.DefaultFilter(IEgressOccupiable.class));
		}

		@Override
		public void activate()
		{
			super.activate();
			// The builder and panel are made on first activation and then kept, so trigger
			// settings survive switching tools.
			if (d_builder == null)
			{
				d_builder = new AttractorBuilder(getData());
				d_panel = new NewAttractorPanel(getData());
			}
			d_panel.setProps(d_builder);
			getModelView().showToolEditor(d_panel);
		}

		@Override
		public void deactivate()
		{
			super.deactivate();
			getModelView().setToolEditor(null);
		}
	}

	private static class TriggerFunc extends AToolFunction<TriggerTool>
	{
		@Override
		public Cursor getCursor(TriggerTool tool)
		{
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		}

		@Override
		public void mousePressed(TriggerTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseDragged(TriggerTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseMoved(TriggerTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseReleased(TriggerTool tool, MouseEvent e)
		{
			// d_builder stays null until the tool has first been activated.
			if (tool.dragAboveTolerance(0) || e.getButton() != MouseEvent.BUTTON1 || tool.d_builder == null)
				return;
			for (IsectInfo info : tool.getP1().getFinalSnaps())
			{
				if (info.obj instanceof IEgressOccupiable)
				{
					// A hit without a normal is treated as facing +z.
					Vector3d normal = info.normal != null ? new Vector3d(info.normal) : new Vector3d(0, 0, 1);
					tool.d_builder.setLocation((IEgressOccupiable) info.obj, normal, new Point3d(info.isectPoint));
					tool.repaintSurface();
					return;
				}
			}
		}
	}

	/** Moves or rotates the selection with a transform manip and its panel. */
	private class TransformTool implements Tool
	{
		final merlin.manip.ATransformManip d_manip;
		final IPropEditor d_panel;
		final String d_name;

		TransformTool(merlin.manip.ATransformManip manip, IPropEditor panel, String name)
		{
			d_manip = manip;
			d_panel = panel;
			d_name = name;
		}

		@Override
		public String getName()
		{
			return d_name;
		}

		@Override
		public void activate()
		{
			d_manip.activate();
			showToolEditor(d_panel);
		}

		@Override
		public void deactivate()
		{
			// Any transform not yet applied is cancelled before the manip is deactivated; then the
			// selection's properties come back.
			d_manip.cancel();
			d_manip.deactivate();
			setToolEditor(null);
		}
	}

	/** Shows a tool's display (e.g. the measure tool's path) while the tool is current. */
	private void addToolDisplays(Tool tool, boolean add)
	{
		// Only the measure tool has a display of its own; for every other tool this does nothing.
		if (tool == d_measureTool)
		{
			if (add)
				d_dispMgr.addDisplay(d_measureTool.getDisplay());
			else
				d_dispMgr.removeDisplay(d_measureTool.getDisplay());
		}
	}
}
