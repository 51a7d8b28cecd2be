/*
 * Provides a Swing editor for a vehicle shape: text fields, an avatar model, animation tags, an
 * occupant offset, and three point tables (outline polygon, attached occupant positions and a
 * single pivot) mirrored by an interactive 2D canvas. Table edits flow through model listeners
 * into the canvas, which keeps model-space copies, refits its zoom and redraws. Canvas drags and
 * popup actions write back into the tables, closing the loop. Every such change reruns validation,
 * which leaves its last message in a red label that validateData checks. init/initData load a
 * VehicleShape under a read lock and start a fresh local undo history, while commit writes
 * everything back under a write lock as one application undo step.
 */
package merlin.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.BoundedStack;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.MultiValEditor;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Panel to view/edit attributes of Vehicle Shape.
 */
public class VehicleShapesPanel extends guiPanel implements IEditor<VehicleShape> {
	private static final long serialVersionUID = 3499492051062585124L;
	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final ValueField<UnitDouble> d_height;
	/**
	 * Edits the vehicle outline; its table changes feed the canvas, the validation and the area
	 * readout, and it alone carries the Create Circle command.
	 */
	private final PolygonEditor d_vehicleShapeEditor;
	/**
	 * Edits the positions of attached occupants, which validation requires to lie outside the
	 * outline and within MAX_NURSE_DIST of it.
	 */
	private final PolygonEditor d_attachedAgentsSpotsEditor;
	/**
	 * Holds the pivot as its single row, always read and written at index 0.
	 */
	private final PointListEditor d_pivotEditor;
	private final WrappedComp<guiMultiStateCheckBox> d_allowSideways;
	private final IValEditor<Set<String>> d_animTags;
	private final AvatarEditor d_model;
	private final ValueField<UnitDouble> d_offsetx, d_offsety, d_offsetz;
	private final VehicleShape2DViewCanvas d_vehicleShapeView;
	private final guiLabel d_errorLbl;
	private final ImageIcon d_warnIcon;
	/**
	 * Replaced by a new history on each initData call, so undo never restores points from a
	 * previously shown shape; the buttons look it up on every click.
	 */
	private VehicleShapeUndo d_undo;
	/**
	 * Assigned by the canvas's createBtnsPnl rather than here, so the canvas must exist before
	 * initData calls refreshButtons.
	 */
	private JButton d_undoBtn, d_redoBtn;
	public final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
	public final Icon ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");
	private MerlinUDF d_areaField;
	private guiIntField d_corrOccField;
	/**
	 * Set only by init, and only for a non-null object.
	 */
	private VehicleShape d_dataObj;

	/**
	 * Maximum distance from an attached occupant position to the nearest outline edge;
	 * checkForErrors converts it into Geometry.LENGTH_UNIT before comparing.
	 */
	private static final UnitDouble MAX_NURSE_DIST = new UnitDouble(1.5, SI.METER);

	/**
	 * Create a new VehicleShapesPanel.
	 */
	public VehicleShapesPanel(MerlinData md, ILabelGenerator labels) {		
		super();		
		setLayout(new GridBagLayout());

		WrappedComp<guiLabel> nameLbl = labels.lbl(VehicleShape.PROP_NAME);
		d_name = new guiTextField();
		d_name.setEditable(false);//not allow to change name

		WrappedComp<guiLabel> descLbl = labels.lbl(VehicleShape.PROP_DESC);
		d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener(d_comm);//indicate that something changed

		WrappedComp<guiLabel> heightLbl = labels.lbl(VehicleShape.PROP_HEIGHT);
		d_height = MerlinValueFields.udFld(0);

		// Each call builds a separate narrow field, so the three offset components get independent
		// instances.
		Supplier<ValueField<UnitDouble>> offsetFld = () -> {
			ValueField<UnitDouble> fld = MerlinValueFields.udFld(0);
			fld.setColumns(6);
			return fld;
		};
		WrappedComp<guiLabel> offsetLbl = labels.lbl(VehicleShape.PROP_OCCAVATAR_OFFSET);
		d_offsetx = offsetFld.get();
		d_offsety = offsetFld.get();
		d_offsetz = offsetFld.get();

		d_allowSideways = labels.checkbox(VehicleShape.PROP_ALLOW_LATERAL);
		// One entry per predefined animation type, each carrying that type's fixed tag set,
		// followed by a custom entry whose tag editor accepts typed tags.
		List<MultiValEditor.Entry<Set<String>,? extends Set<String>>> entries = new ArrayList<>();
		for (VehicleShape.AnimType type: VehicleShape.AnimType.values()) {
			entries.add(new MultiValEditor.Entry<>(type.displayName, guiUtil.encodeToHtmlLabel(type.displayDesc), Set.class, type.tags));
		}
		entries.add(new MultiValEditor.Entry<>(
			Intl.intl("<custom>"), Intl.intl("The occupant will use an animation that matches the specified tags."),
			new StrTagsEditor(new StrTagsField(true, Collections.<String>emptySet())),
			Predicates.<Set<String>>alwaysTrue(), 
			() -> true,
			tags -> tags
		));
		d_animTags = new MultiValEditor<Set<String>>(Set.class, entries, false);
		// Starts on the NORMAL tag set until initData loads the stored tags.
		d_animTags.setValue(VehicleShape.AnimType.NORMAL.tags);

		d_model = new AvatarEditor(6, ResourceAvatar.Type.VEHICLE);
		// Avatar changes mark the panel modified directly because the model is not held in any of
		// the point tables watched by the listeners below.
		d_model.addValueListener(e -> setModified(true));

		guiPanel topPnl = new guiPanel(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(topPnl);
		gb.addRow(nameLbl, d_name, 1.0, GridBagHelper.REMAINING);
		gb.addRow(descLbl, d_desc, 1.0, GridBagHelper.REMAINING );
		gb.addRow(heightLbl, d_height, 1.0, GridBagHelper.REMAINING);
		gb.addRow(labels.lbl(VehicleShape.PROP_MODEL), d_model, 1.0, 0);
		gb.addRow(labels.lbl(VehicleShape.PROP_ANIM_TAGS), d_animTags, 0.0, 0);
		gb.addRow(offsetLbl, 
			Intl.intl("X:"), d_offsetx,
			Intl.intl("Y:"), d_offsety,
			Intl.intl("Z:"), d_offsetz,
			0
		);
		// The lateral-movement checkbox is laid out only when this simulation parameter is on;
		// initData and commit still read and write its state either way.
		if (md.simParams.get(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS)) {
			gb.addRow(d_allowSideways, 1.0, GridBagHelper.REMAINING);
		}

		d_vehicleShapeView = new VehicleShape2DViewCanvas();//create the canvas component to present coordinates
		
		// Table command factory for the outline editor: Alt+C opens a diameter dialog and, on a
		// dialog result of 1, replaces every row with a 12-point circle centred on the origin.
		Function<guiTable,guiTable.TableCommand> createCircleCommand = (cmdTable) -> new guiTable.TableCommand(cmdTable,
			Intl.intl("Create Circle"), "", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK),
			(evt,table) -> {
				guiDialog createCircleDlg = new guiDialog(MerlinApp.getApp().getActiveFrame(), Intl.intl("Create Circle"), 9);

				// Only strictly positive diameters are accepted; the field starts at the width of
				// the default occupant shape.
				ValueField<UnitDouble> diameterFld = MerlinValueFields.udFld(UnitDoubleVR.above(0.0, SI.METER, false), 0);
				diameterFld.setTypedValue(OccProfile.PROP_SHAPE.getDefaultVal().getWidth());
				diameterFld.setColumns(6);

				GridBagHelper gbh = new GridBagHelper(createCircleDlg.getDialogPane());
				gbh.addRow(Intl.intl("Diameter:"), diameterFld);
				gbh.addFilledRow(Intl.intl("Warning: This action will replace the current points."));
				gbh.finalizeRows();

				int result = createCircleDlg.doModal();
				if (result == 1) {
					TableModel tableModel = table.getModel();
					// Rows are rebuilt only when the table uses a DefaultTableModel, since addRow
					// belongs to that class; otherwise the command changes nothing.
					if (tableModel instanceof DefaultTableModel) {
						final int SEGMENTS = 12;
						// Example: 12 segments give π/6 (30°) per step; a 1 m diameter gives
						// radius 0.5 m, so row 0 is (0.5, 0), row 3 is (0, 0.5) and row 6 is
						// (-0.5, 0), listed counterclockwise.
						final double RADS_PER_SEGMENT = (2.0 * Math.PI) / SEGMENTS;
						DefaultTableModel defModel = (DefaultTableModel)tableModel;
						UnitDouble radius = ((UnitDouble)diameterFld.getValue()).scale(0.5);
						// Existing rows are cleared first so the circle replaces the outline
						// rather than extending it, as the dialog warns.
						table.clearRows();
						for (int i=0; i<SEGMENTS; i++) {
							UnitDouble x = radius.scale(Math.cos(i * RADS_PER_SEGMENT));
							UnitDouble y = radius.scale(Math.sin(i * RADS_PER_SEGMENT));
							defModel.addRow(new Object[]{x,y});
						}
					}
				}
			}
		) {};
		d_vehicleShapeEditor = new PolygonEditor(false, 14, true, List.of(createCircleCommand));
		d_attachedAgentsSpotsEditor = new PolygonEditor(false, 2, false);
		
		d_pivotEditor = new PointListEditor(false, false, 0, false);
		d_pivotEditor.setPreferredSize(new Dimension(223, 43));
		d_pivotEditor.setMinimumSize(new Dimension (223,0));

		//area corresponding to vehicle shape
		d_areaField = new MerlinUDF(4);
		d_areaField.setEditable(false);
		String areaToolTip = Intl.intl("The area of the vehicle shape (not including attached occupants)");
		d_areaField.setToolTipText(areaToolTip);
		guiLabel areaLbl = new guiLabel(Intl.intl("Shape Area:"));
		areaLbl.setToolTipText(areaToolTip);

		d_corrOccField = new guiIntField();
		d_corrOccField.setEditable(false);
		String corrOccToolTip = Intl.intl("The number of occupants corresponding to the shape area (not including attached occupants)");
		d_corrOccField.setToolTipText(corrOccToolTip);
		guiLabel corrOccLbl = new guiLabel(Intl.intl("Corresponding occupant count:"));
		corrOccLbl.setToolTipText(corrOccToolTip);

		// Listeners are attached only after every editor and the canvas exist, because each
		// handler touches several of them.
		addTableChangedListeners();
		addSelectionListeners();

		guiPanel vehicle2dViewPnl = new guiPanel(new GridBagLayout());
		gb = new GridBagHelper(vehicle2dViewPnl);
		gb.addIdentRow(d_vehicleShapeView, new double[]{1,1}, GridBagHelper.REMAINING);
		vehicle2dViewPnl.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));

		//Left side of View
		guiPanel editors = new guiPanel(new GridBagLayout());
		gb = new GridBagHelper(editors);
		WrappedComp<guiLabel> pointLbl = labels.lbl(VehicleShape.PROP_POINTS);
		gb.addRow(pointLbl, new double[]{0,0}, GridBagHelper.REMAINING);
		gb.addIdentRow(d_vehicleShapeEditor, new double[]{1,1}, GridBagHelper.REMAINING);
		WrappedComp<guiLabel> pivotLbl = labels.lbl(VehicleShape.PROP_PIVOT);
		gb.addRow(pivotLbl, 1.0, GridBagHelper.REMAINING);
		gb.addIdentRow(d_pivotEditor, new double[]{0.0,0.0}, GridBagHelper.REMAINING);

		WrappedComp<guiLabel> positionsLbl = labels.lbl(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS);
		gb.addRow(positionsLbl, 1.0, GridBagHelper.REMAINING);
		gb.addIdentRow(d_attachedAgentsSpotsEditor, new double[]{1.0, 1.0}, GridBagHelper.REMAINING);

		gb.addRow(areaLbl, d_areaField, new double[]{0.0, 0.0}, GridBagHelper.REMAINING);
		gb.addRow(corrOccLbl, d_corrOccField, new double[]{0,0}, GridBagHelper.REMAINING);

		//Put all parts together
		gb = new GridBagHelper(this);															
		gb.addRow(topPnl,1.0, GridBagHelper.REMAINING);
		gb.addFilledRow(new guiSeparator());		
		// The editor column has no horizontal weight, so the canvas column takes all extra width.
		gb.addCol(editors, new double[]{0,1});
		gb.addCol(vehicle2dViewPnl, new double[]{1,1}, GridBagHelper.REMAINING);

		// Error message
		d_errorLbl = new guiLabel();
		d_errorLbl.setPreferredSize(new Dimension(500, 15));
		d_errorLbl.setForeground(Color.red);
		d_warnIcon = guiUtil.loadMerlinIcon("warn16.gif");
		// The error label gets its own row below the editors and canvas.
		gb.nextRow();
		gb.addRow(d_errorLbl, GridBagHelper.REMAINING);

		// Pins the minimum size computed from the finished layout as an explicit minimum.
		setMinimumSize(getMinimumSize());		
	}

	/**
	 * Wires each point table to the canvas: any row insertion, deletion or edit rereads the whole
	 * table into model-space points, pushes them into the view and reruns validation. Only outline
	 * changes refresh the area and occupant count.
	 */
	private void addTableChangedListeners() {
		d_vehicleShapeEditor.getModel().addTableModelListener((e) -> {
			Point3d[] points = d_vehicleShapeEditor.savePoints();
			d_vehicleShapeView.setVehicleShape(points);
			checkForErrors();
			refreshAreaAndOccCount();
		});						
		d_attachedAgentsSpotsEditor.getModel().addTableModelListener((e) -> {
			Point3d[] points = d_attachedAgentsSpotsEditor.savePoints();
			d_vehicleShapeView.setAttachedPositions(points);
			checkForErrors();
		});
		d_pivotEditor.getModel().addTableModelListener((e) -> {
			// An empty pivot table leaves the canvas pivot unchanged, so the view keeps its last
			// pivot, which starts at the origin.
			List<Point3d> pivot = d_pivotEditor.save();
			if (!pivot.isEmpty()) {
				d_vehicleShapeView.setPivot(pivot.get(0));
			}
			checkForErrors();
		});
		// When focus leaves the pivot table with invalid content, the row is reset to the pivot
		// the canvas last received, so a bad cell edit does not remain.
		d_pivotEditor.getTable().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				if (!d_pivotEditor.validateData(false, false)) {
					//return pivot to what it was
					d_pivotEditor.setPoint(d_vehicleShapeView.getPivot(), 0);
				}				
			}
		});
	}
	
	/**
	 * Keeps table and canvas selection in step. One selected row highlights the matching canvas
	 * point and clears the other table's selection, so only one point is highlighted. Several rows
	 * remove the canvas highlight, and an empty selection changes nothing.
	 */
	private void addSelectionListeners() {
		d_vehicleShapeEditor.getSelectionModel().addListSelectionListener(e -> {
			int[] selectedRows = d_vehicleShapeEditor.getSelectedRows();
			if (selectedRows.length == 1) {
				d_vehicleShapeView.setSelectedPoint(selectedRows[0], true);
				d_attachedAgentsSpotsEditor.clearSelection();
			}else if (selectedRows.length > 1) {
				d_vehicleShapeView.clearSelection();
			}							
		});
		d_attachedAgentsSpotsEditor.getSelectionModel().addListSelectionListener(e -> {
			int[] selectedRows = d_attachedAgentsSpotsEditor.getSelectedRows();
			if (selectedRows.length == 1) {
				d_vehicleShapeView.setSelectedPoint(selectedRows[0], false);
				d_vehicleShapeEditor.clearSelection();
			}else if (selectedRows.length > 1) {
				d_vehicleShapeView.clearSelection();
			}								
		});
	}
	/**
	 * Rebuilds the single error message from the canvas's current model points. Each failing check
	 * overwrites the label, so the last one reached wins. The outline checks return early because
	 * the containment and distance tests below assume a convex polygon around the origin.
	 */
	private void checkForErrors(){
		// Clearing first means passing every check leaves the label text null, which validateData
		// treats as valid.
		error(null);
		Point3d[] shapePoints = d_vehicleShapeView.getVehicleShape();
		Point3d[] attachedPositions = d_vehicleShapeView.getAttachedPositions();
		// With no outline loaded yet there is nothing to check, and no error is shown.
		if (shapePoints == null) {
			return;
		}
		if (!d_vehicleShapeEditor.validateData(false, false) || !d_attachedAgentsSpotsEditor.getPointListEditor().validateData(false, false)) {			
			error(Intl.intl("Invalid data"));
		}
		if(!d_pivotEditor.validateData(false, false)) {
			error(Intl.intl("Invalid pivot data"));
		}
		// Two or fewer vertices cannot enclose an area; for example, a 2-row table is only a
		// segment.
		if (shapePoints.length <= 2) {
			error(Intl.intl("Vehicle shape is not a polygon"));
			return;
		}
		// Convexity is tested with a 1e-06 tolerance, so nearly collinear vertices do not fail.
		if (!Util3D.isConvex(1e-06, shapePoints)) {			
			error(Intl.intl("Vehicle shape is non-convex"));
			return;
		}
		// The origin must lie inside the outline; a circle from Create Circle meets this because
		// it is centred there.
		if (!Inter3D.pointInPoly(0.0, new Point3d(0,0,0), shapePoints)) {
			error(Intl.intl("Vehicle shape does not contain the origin"));
			return;
		}		
		// Having no attached positions is valid, so the remaining checks are skipped.
		if (attachedPositions == null || attachedPositions.length == 0) {
			return;
		}
		// An intersecting position stops the scan at once. A too-distant one only sets the message
		// and scanning continues, so a later intersecting position still replaces it.
		for (int i = 0; i < attachedPositions.length; i++) {
			if (Inter3D.pointInPoly(0.0, attachedPositions[i], shapePoints)) {				
				error(Intl.intl("Some assisting occupants are intersecting with the vehicle shape"));
				return;
			}
			// Example with lengths in metres: for a square from (-1,-1) to (1,1), a position at
			// (2,0) is 1.0 from the right edge and passes, while (3,0) is 2.0 away and exceeds the
			// 1.5 m limit.
			double dist = findClosestEdge(shapePoints, attachedPositions[i]).v1.doubleValue();
			if (dist > MAX_NURSE_DIST.get(Geometry.LENGTH_UNIT)) {
				error(Intl.intl("Some assisting occupants are too far away from the vehicle"));
			}						
		}		
	}
	/**
	 * Shows msg in the red label, adding the warning icon only for a non-empty message; null
	 * empties the label and restores the valid state.
	 */
	private void error(String msg) {
		if(msg == null || msg.isEmpty()) {
			d_errorLbl.setIcon(null);
		} else {
			d_errorLbl.setIcon(d_warnIcon);
		}
		d_errorLbl.setText(msg);
	}

	/**
	 * Loads the name and description, which only init touches, then delegates everything else to
	 * initData. A null object skips the reads and only disables the panel through initData.
	 */
	@Override
	public void init(VehicleShape dataObj) {				
		if (dataObj != null) {
			MerlinData md = MerlinApp.getApp().getData();
			try (MerlinData.ReadLock lock = md.lockRead()) {
				d_dataObj = dataObj;
				d_name.setText(dataObj.getProperty(VehicleShape.PROP_NAME));
				d_desc.setText(dataObj.getProperty(VehicleShape.PROP_DESC));
			}
		}

		initData(dataObj);
		setModified(false);
		repaint();
	}
	
	/**
	 * Loads every editable property under the data read lock. Loading the editors fires their
	 * table listeners, which already push points into the canvas. clearAll(true) and the explicit
	 * setters then reset pan, zoom and selection and refit the view. A new undo history starts
	 * here, and the final setModified(false) discards the change flags raised by the loads.
	 */
	public void initData(VehicleShape dataObj) {
		if (dataObj != null) {
			MerlinData md = MerlinApp.getApp().getData();
			try (MerlinData.ReadLock lock = md.lockRead()) {
				d_height.setValue(dataObj.getProperty(VehicleShape.PROP_HEIGHT));
				d_allowSideways.comp.setSelected(dataObj.getProperty(VehicleShape.PROP_ALLOW_LATERAL));
				d_animTags.setValue(dataObj.getProperty(VehicleShape.PROP_ANIM_TAGS));
				IAvatar model = dataObj.getProperty(VehicleShape.PROP_MODEL);
				// The stored avatar is wrapped in an urn and a property because the avatar editor
				// works with urns.
				IUrn<IAvatar> modelUrn = new Urn<IAvatar>(model);
				d_model.setValue(Property.of(modelUrn));

				d_vehicleShapeEditor.load(dataObj.getProperty(VehicleShape.PROP_POINTS));
				d_attachedAgentsSpotsEditor.load(dataObj.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS));
				d_pivotEditor.setPoint(dataObj.getProperty(VehicleShape.PROP_PIVOT), 0);

				d_vehicleShapeView.clearAll(true);
				d_vehicleShapeView.setVehicleShape(d_vehicleShapeEditor.savePoints());
				d_vehicleShapeView.setAttachedPositions(d_attachedAgentsSpotsEditor.savePoints());

				UnitPoint3D offset = dataObj.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET);
				d_offsetx.setValue(offset.xu());
				d_offsety.setValue(offset.yu());
				d_offsetz.setValue(offset.zu());

				d_undo = new VehicleShapeUndo();
				d_undo.refreshButtons();
				refreshAreaAndOccCount();
			}
		}
		// Null disables the panel and hides the canvas instead of clearing fields.
		setEnabled(dataObj != null);
		d_vehicleShapeView.setVisible(dataObj != null);
		setModified(false);
	}


	/**
	 * Writes all edited values into dataObj inside an AMerlinOp run through UIHook. The write lock
	 * is held, and Undo.begin/end bracket the changes so the whole edit becomes one application
	 * undo step. The name is never written because its field is read-only. Returns the object it
	 * was given; with null, only the modified flag is reset.
	 */
	@Override
	public VehicleShape commit(VehicleShape dataObj) {			
		if (dataObj != null) {			
			AMerlinOp op = new AMerlinOp() {							
				@Override
				public void run(MerlinApp app, MerlinData md){
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(Intl.intl("Edit Vehicle Shape"));
						// The restore entry is recorded before any setProperty call, so undoing
						// returns the object to its state before the edit.
						Undo.insertUndoEntry_restore(md,dataObj);						
						dataObj.setProperty(VehicleShape.PROP_DESC, d_desc.getText());
						dataObj.setProperty(VehicleShape.PROP_HEIGHT, (UnitDouble) d_height.getValue());

						dataObj.setProperty(VehicleShape.PROP_ALLOW_LATERAL, d_allowSideways.comp.isSelected());
						dataObj.setProperty(VehicleShape.PROP_ANIM_TAGS, d_animTags.getValue());

						List<IAvatar> avatars = new ArrayList<>();
						IUrn<IAvatar> iUrn = d_model.getValue().get();
						// The urn is expanded into its distinct avatars and the first one is
						// stored; the assert fires only when Java assertions are enabled.
						iUrn.getUnique(avatars);
						assert (!avatars.isEmpty());
						IAvatar model = avatars.get(0);
						dataObj.setProperty(VehicleShape.PROP_MODEL, model);

						UnitDouble x = d_offsetx.getValue();
						UnitDouble y = d_offsety.getValue();
						UnitDouble z = d_offsetz.getValue();
						dataObj.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET, new UnitPoint3D(x,y,z));

						dataObj.setProperty(VehicleShape.PROP_POINTS, d_vehicleShapeEditor.savePolygon());
						dataObj.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, d_attachedAgentsSpotsEditor.savePoints());
						List<Point3d> pivot = d_pivotEditor.save();
						// An empty pivot table falls back to the canvas pivot, which starts at the
						// origin.
						if (pivot.isEmpty()) {
							pivot.add(d_vehicleShapeView.getPivot());
						}
						dataObj.setProperty(VehicleShape.PROP_PIVOT, pivot.get(0));
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			UIHook.run(this, "VehicleShapesPanel.commit", op, 0);
		}
		setModified(false);
		return dataObj;
	}


	@Override
	public guiPanel getEditorPanel() {			
		return this;
	}

	/**
	 * Runs the inherited validation first, then treats any text in the error label as a failure
	 * and shows it in an error dialog. Only the null set by error(null) counts as valid.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn, allowModify)) {
			return false;
		}
		if (d_errorLbl.getText() == null) {
			return true;
		}
		JOptionPane.showMessageDialog(this, d_errorLbl.getText(), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Finds the polygon edge closest to the given point.
	 * @return the distance to that edge and the index of its first point
	 */
	public static Pair<Double,Integer> findClosestEdge(Point3d[] polygon, Point3d point) {
		double minDist = Double.MAX_VALUE;
		int minDistIndex = 0;
		// Edge i runs from vertex i to vertex i+1, with the modulo closing the loop: in a 4-vertex
		// polygon, edge 3 joins vertex 3 back to vertex 0.
		for (int i = 0; i < polygon.length; i++) {
			int start = i;
			int end = (i + 1) % polygon.length;
			Point3d nearestPoint = Inter3D.nearestPointOnLineSeg(polygon[start], polygon[end], point);
			double distToSeg = nearestPoint.distance(point);
			// Strict comparison keeps the lower index on ties; an empty polygon returns
			// Double.MAX_VALUE with index 0.
			if (distToSeg < minDist) {
				minDist = distToSeg;
				minDistIndex = i;
			}
		}
		return new Pair<>(minDist, minDistIndex);
	}

	/**
	 * Computes the outline's area from the current table rows and shows it in the user's area
	 * unit. It then estimates how many occupants would fill that area by dividing by the area of
	 * one circular occupant.
	 */
	private void refreshAreaAndOccCount() {
		Point3d[] points = d_vehicleShapeEditor.savePoints();
		if (points != null) {
			double area = Util3D.simplePolygonArea(Arrays.asList(points));
			Unit au = MerlinApp.getApp().getUnitSystem().getArea();
			UnitDouble areaUD = UnitDouble.from(area, Geometry.AREA_UNIT, au);
			d_areaField.setValue(areaUD);
			//an occupant is taken as a circle with the default shoulder width as diameter
			ProfileProps.DistProp<OccProfile.OccShape, OccProfile.OccShape> shapeProp = OccProfile.PROP_SHAPE;
			ICurve diamCurve = ((OccProfile.OccShape) shapeProp.defVal).shoulderWidth;
			double diameter = diamCurve.getAvg().get(SI.METER);
			double occArea = Math.PI * Math.pow(diameter / 2, 2);
			// Example: if the average shoulder width were 0.5 m, occArea = π·0.25² ≈ 0.196, and an
			// area of 2.0 gives 2.0/0.196 ≈ 10.2, rounded to 10.
			int correspondingOccCount = (int) Math.round(area / occArea);
			d_corrOccField.setValue(correspondingOccCount);
		}
	}

	/**
	 * Draws the outline, attached positions and pivot in screen space and turns mouse input into
	 * edits. The model-space *Orig arrays are the source of truth. Pixel Point3i arrays are
	 * derived from them, with d_origin as the screen position of the model origin, d_zoom as
	 * pixels per model unit, and screen y pointing down.
	 */
	public class VehicleShape2DViewCanvas extends JComponent{
		private static final long serialVersionUID = -4686011813667920716L;
		/**
		 * Screen-space copies rebuilt by recomputePoints; a drag moves these objects in place, and
		 * the model is updated only on release.
		 */
		private Point3i[] d_shapePoints, d_attachedPositions;
		private Point3i d_pivot;
		private Point2d d_origin;
		private int d_viewSizeX = 450, d_viewSizeY = 450;
		/**
		 * Pixels per model unit, set by computeZoom and scaled by the mouse wheel.
		 */
		public double d_zoom;
		/**
		 * True until the user pans or zooms; while true, data changes and resizes refit the view
		 * around the origin.
		 */
		private boolean d_isDefaultView = true;
		private Point3d d_mousePos;
		private guiPanel d_bottomPnl;
		private guiLabel d_mousePosLbl;
		/**
		 * Model-space points last pushed from the editors; validation, undo snapshots and edge
		 * searches all read these.
		 */
		private Point3d[] d_attachedPositionsOrig, d_shapePointsOrig;
		private Point3d d_pivotOrig;
		/**
		 * d_selectedPoint is the clicked or table-selected point, drawn yellow; d_closestPoint is
		 * the point near the cursor, drawn orange while hovering.
		 */
		private SelectedPoint d_selectedPoint, d_closestPoint;
		private boolean d_isDragging = false;
		private final char d_separator;
		private final float[] dash1 = {3f};
		private final float[] dash2 = {1.5f};
		private final BasicStroke d_dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash1, 0);
		private final BasicStroke d_dottedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash2, 0);
		private final BasicStroke d_fullStroke = new BasicStroke(2);
		/**
		 * Pick radius in pixels for selecting or hovering a point.
		 */
		private double selectDistEps = 10;

		public VehicleShape2DViewCanvas() {
			setPreferredSize(new Dimension(d_viewSizeX, d_viewSizeY));
			setMinimumSize(new Dimension(d_viewSizeX, d_viewSizeY));
			VehicleMouseAdapter mouseAdapter = new VehicleMouseAdapter();
			addMouseListener(mouseAdapter);
			addMouseMotionListener(mouseAdapter);
			addMouseWheelListener(mouseAdapter);		 
			// Example: where the locale writes 1,5 the readout shows "(1,5; 2,0)", and otherwise
			// "(1.5, 2.0)".
			DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
			DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
			char localeSep = symbols.getDecimalSeparator();
			d_separator = localeSep != ',' ? ',' : ';';//choose a coordinate separator that differs from the decimal separator
			d_bottomPnl = new guiPanel();
			d_mousePosLbl = new guiLabel("");
			setLayout(new BorderLayout());
			d_bottomPnl.add(d_mousePosLbl,BorderLayout.LINE_END);
			// createBtnsPnl also assigns the outer panel's undo and redo buttons.
			guiPanel btnPnl = createBtnsPnl();
			d_bottomPnl.add(btnPnl, BorderLayout.LINE_START);
			d_bottomPnl.setBorder(BorderFactory.createLineBorder(Color.gray));
			add(d_bottomPnl, BorderLayout.PAGE_END);
			setBorder(BorderFactory.createLineBorder(Color.gray));
			setVisible(true);
			// The bottom panel has not been laid out yet, so its height is normally still zero
			// here; componentResized repeats the subtraction with the real height.
			d_viewSizeY = d_viewSizeY - d_bottomPnl.getSize().height;
			d_pivot = new Point3i(d_viewSizeX/2, d_viewSizeY/2, 0);
			d_origin = new Point2d(d_viewSizeX/2, d_viewSizeY/2);
			// The model pivot starts at the origin, centred in the initial 450×450 view.
			d_pivotOrig = new Point3d(0,0,0); 
			addComponentListener(new VehicleShape2DViewListener());			
		}			

		public class VehicleShape2DViewListener implements ComponentListener{

			@Override
			public void componentHidden(ComponentEvent e) { /* Ignore */ }

			@Override
			public void componentMoved(ComponentEvent e) { /* Ignore */ }

			/**
			 * Tracks the drawable area above the bottom panel and refits on resize only while the
			 * user has not panned or zoomed, so a custom view is kept.
			 */
			@Override
			public void componentResized(ComponentEvent e) {
				d_viewSizeX = e.getComponent().getWidth();
				d_viewSizeY = e.getComponent().getHeight() - d_bottomPnl.getSize().height;
				if (d_isDefaultView) {
					clearAll(false);
				}			
			}

			@Override
			public void componentShown(ComponentEvent e) {
				// Showing the canvas is handled like a resize, so it fits its real size the first
				// time it appears.
				componentResized(e);				
			}							
		}			
		/**
		 * Recentres the model origin, returns to the default view and refits the zoom.
		 * clearSelection=true also drops the highlights; initData and undo/redo need this because
		 * the old indices may no longer match.
		 */
		public void clearAll(boolean clearSelection) {
			d_origin = new Point2d(d_viewSizeX/2, d_viewSizeY/2);			
			d_isDefaultView = true;
			if (clearSelection) {
				clearSelection();
			}			
			computeZoom();
			recomputePoints();					
		}	

		/**
		 * Highlights the point at a table row index, shape or attached; an index beyond the
		 * current screen array clears the highlight instead.
		 */
		public void setSelectedPoint(int index, boolean isShapePoint) {
			Point3i p = null;
			if (isShapePoint && index < d_shapePoints.length) {
				p = d_shapePoints[index];
			}
			if (!isShapePoint && index < d_attachedPositions.length) {
				p = d_attachedPositions[index];
			}
			if (p == null) {
				clearSelection();
				return;
			}
			d_selectedPoint = new SelectedPoint(p, isShapePoint, !isShapePoint, false, 0, index);
			repaint();
		}

		/**
		 * Paints, in order, the background, axes, pivot marker, outline, filled polygon, attached
		 * occupants and then the highlights, so later items draw on top.
		 */
		@Override
		protected void paintComponent(Graphics g) {

			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.white);
			// Fills only the area above the bottom panel, whose height d_viewSizeY excludes.
			g2.fillRect(0, 0, d_viewSizeX, d_viewSizeY);
			float transparency = 0.15f;

			//drawing grid and axes
			g2.setColor(Color.gray);
			g2.setStroke(d_dashedStroke);
			// Dashed axes pass through the pivot; dotted axes through the model origin are added
			// only when the two points are more than 0.1 px apart.
			g2.drawLine(0, d_pivot.y, d_viewSizeX, d_pivot.y);
			g2.drawLine(d_pivot.x, 0, d_pivot.x, d_viewSizeY);
			if (d_origin.distance(new Point2d(d_pivot.x, d_pivot.y)) > 0.1) {
				g2.setColor(Color.gray);
				g2.setStroke(d_dottedStroke);
				g2.drawLine(0, (int) d_origin.y, d_viewSizeX, (int) d_origin.y);
				g2.drawLine((int) d_origin.x, 0, (int) d_origin.x, d_viewSizeY);
			}
			
			//drawing pivot point
			g2.setColor(Color.red);
			g2.setStroke(d_fullStroke);
			g2.drawOval(d_pivot.x-1, d_pivot.y-1, 2, 2);
			// The pivot marker is a 30 px line plus a 5 px filled triangle pointing toward screen
			// +x.
			g2.drawLine(d_pivot.x, d_pivot.y, d_pivot.x+30, d_pivot.y);
			Polygon tr = new Polygon();
			tr.addPoint(d_pivot.x+35, d_pivot.y);//point of arrow
			tr.addPoint(d_pivot.x+30, d_pivot.y+4);//side lines of arrow
			tr.addPoint(d_pivot.x+30, d_pivot.y-4);
			g2.drawPolygon(tr);
			g2.fillPolygon(tr);

			//drawing vehicle shape points and lines
			g2.setColor(Color.black);
			// Edges join consecutive vertices, and the closing edge from last to first is drawn
			// separately. The loop draws dots for every vertex but the last, which gets its own
			// call below.
			for (int i = 0; i < d_shapePoints.length - 1; i++) {
				g2.drawLine(d_shapePoints[i].x, d_shapePoints[i].y, d_shapePoints[i+1].x, d_shapePoints[i+1].y);
				drawPoint(g2, d_shapePoints[i].x, d_shapePoints[i].y, Color.blue);					
			}
			if (d_shapePoints.length > 1) {
				g2.drawLine(d_shapePoints[d_shapePoints.length-1].x, d_shapePoints[d_shapePoints.length-1].y, d_shapePoints[0].x, d_shapePoints[0].y);
			}
			if (d_shapePoints.length > 0) {
				drawPoint(g2, d_shapePoints[d_shapePoints.length-1].x, d_shapePoints[d_shapePoints.length-1].y, Color.blue);
			}
			//filling the vehicle shape polygon
			Polygon shapePol = new Polygon();
			for (int i = 0; i < d_shapePoints.length; i++) {
				shapePol.addPoint(d_shapePoints[i].x, d_shapePoints[i].y);							
			}
			// A translucent fill at alpha 0.15 keeps the axes and other points visible through the
			// outline.
			g2.setColor(new Color(1, 0, 0, transparency));
			g2.fillPolygon(shapePol);	

			//drawing attached agent positions
			int occRad = (int) (0.5 * d_zoom / 2);			
			for (int i = 0; i < d_attachedPositions.length; i++) {
				g2.setColor(Color.blue);
				g2.drawOval(d_attachedPositions[i].x - occRad, d_attachedPositions[i].y - occRad, 2*occRad, 2*occRad);
				drawPoint(g2, d_attachedPositions[i].x, d_attachedPositions[i].y, Color.blue);
				g2.setColor(new Color(0, 0, 1, transparency));
				g2.fillOval(d_attachedPositions[i].x - occRad, d_attachedPositions[i].y - occRad, 2*occRad, 2*occRad);							
			}

			//drawing selected point
			if (d_selectedPoint != null) {
				drawPoint(g2, d_selectedPoint.d_point.x, d_selectedPoint.d_point.y, Color.yellow);
			}
			//closest point
			if (d_closestPoint != null && !d_isDragging) {
				drawPoint(g2, d_closestPoint.d_point.x, d_closestPoint.d_point.y, Color.orange);
			}

			//mouse position
			if (d_mousePos != null) {
				// The coordinate readout is refreshed on every repaint from the last mouse
				// position.
				d_mousePosLbl.setText(format(d_mousePos));
			}else
				d_mousePosLbl.setText(" ");

			super.paintComponent(g2);
		}
		/**
		 * Draws a 4 px dot and restores the caller's colour, so the surrounding drawing order is
		 * unaffected.
		 */
		private void drawPoint(Graphics2D g2, int x, int y, Color color) {
			Color origColor = g2.getColor();
			g2.setColor(color);
			int pointRad = 2;
			g2.drawOval(x-pointRad, y-pointRad, 2*pointRad, 2*pointRad);
			g2.fillOval(x-pointRad, y-pointRad, 2*pointRad, 2*pointRad);
			g2.setColor(origColor);
		}

		/**
		 * Null input is ignored and the previous outline is kept. The selection is cleared before
		 * the screen points are rebuilt, because recomputePoints fetches the highlighted entries
		 * again by index, and that index could be past the end of a shorter array.
		 */
		public void setVehicleShape(Point3d[] shapePoints) {
			if (shapePoints == null )
				return;
			d_shapePointsOrig = shapePoints;
			if (d_isDefaultView) {
				computeZoom();
			}		
			clearSelection();
			recomputePoints();
		}				
		/**
		 * Same sequence as setVehicleShape, applied to the attached occupant positions.
		 */
		public void setAttachedPositions(Point3d[] attachedPositions) {
			if (attachedPositions == null)
				return;
			d_attachedPositionsOrig = attachedPositions;
			if (d_isDefaultView) {
				computeZoom();				
			}			
			clearSelection();
			recomputePoints();
		}
		/**
		 * Same sequence again for the pivot; the zoom refit includes the pivot in its extent.
		 */
		public void setPivot(Point3d pivot) {
			d_pivotOrig = pivot;
			if (d_isDefaultView) {
				computeZoom();
			}			
			clearSelection();
			recomputePoints();
		}

		public Point3d[] getVehicleShape() {
			return d_shapePointsOrig;
		}

		public Point3d[] getAttachedPositions() {
			return d_attachedPositionsOrig;
		}

		public Point3d getPivot() {
			return d_pivotOrig;
		}

		/**
		 * Rebuilds every screen-space point from the model arrays with the current origin and
		 * zoom. It then points the selection and hover records at the new objects by index, so
		 * highlights survive a pan, zoom or resize.
		 */
		private void recomputePoints(){
			if (d_shapePointsOrig != null) {
				d_shapePoints = new Point3i[d_shapePointsOrig.length];
				for (int i = 0; i < d_shapePoints.length; i++) {
					d_shapePoints[i] = convertToGraphicsCoord(d_shapePointsOrig[i]);
				}
			}		
			if (d_attachedPositionsOrig != null) {
				d_attachedPositions = new Point3i[d_attachedPositionsOrig.length];
				for (int i = 0; i < d_attachedPositionsOrig.length; i++) 
					d_attachedPositions[i] = convertToGraphicsCoord(d_attachedPositionsOrig[i]);
			}			
			d_pivot = convertToGraphicsCoord(d_pivotOrig);
			if (d_selectedPoint != null) {
				d_selectedPoint.d_point = d_selectedPoint.d_isSelectedPivot ? d_pivot
						: d_selectedPoint.d_isSelectedShapePoint ? d_shapePoints[d_selectedPoint.d_index] : d_attachedPositions[d_selectedPoint.d_index] ;									
			}
			if(d_closestPoint != null) {
				d_closestPoint.d_point = d_closestPoint.d_isSelectedPivot ? d_pivot
						: d_closestPoint.d_isSelectedShapePoint ? d_shapePoints[d_closestPoint.d_index] : d_attachedPositions[d_closestPoint.d_index] ;
			}
			repaint();
		}
		/**
		 * Drops both the selection and the hover highlight; clearing table selection is left to
		 * callers.
		 */
		private void clearSelection() {
			d_selectedPoint = null;
			d_closestPoint = null;
			repaint();
		}
		/**
		 * Fits the zoom to the largest absolute x or y over the outline, attached positions and
		 * pivot. These are measured from the model origin because the origin sits at the view
		 * centre. Example in a 450×450 view with maxxDist 2 and maxyDist 1: x limits, maxLength is
		 * 4, zoom = 450/(1.5·4) = 75 px per unit, and x = ±2 lands 150 px from the centre.
		 */
		private void computeZoom() {			
			Point3d[] points = concat(concat(d_shapePointsOrig, d_attachedPositionsOrig), new Point3d[] {d_pivotOrig});
			if (points == null) 
				return;
			if (points.length == 0) 
				return;
			double miny = Double.MAX_VALUE;
			double minx = Double.MAX_VALUE;
			double maxy = -Double.MAX_VALUE;//most negative finite double
			double maxx = -Double.MAX_VALUE;
			for (int i = 0 ; i < points.length; i++) {
				if (points[i].x < minx)
					minx = points[i].x;
				if (points[i].x > maxx)
					maxx = points[i].x;
				if (points[i].y < miny)
					miny = points[i].y;
				if (points[i].y > maxy)
					maxy = points[i].y;			
			}
			double maxxDist = Math.max(Math.abs(maxx), Math.abs(minx));
			double maxyDist = Math.max(Math.abs(maxy), Math.abs(miny));
			d_isDefaultView = true;
			double maxLength;
			double sizeRatio = (double)d_viewSizeX/d_viewSizeY;
			// sizeRatio weighs the x extent against the view's aspect ratio: in a 600×300 view
			// (ratio 2), x decides only when maxxDist exceeds twice maxyDist.
			if(maxxDist > maxyDist * sizeRatio){//we want to fill up the whole panel			
				maxLength = 2*maxxDist;
				d_zoom = (d_viewSizeX / (1.5*maxLength));
			}else{
				maxLength = 2*maxyDist;
				d_zoom = (d_viewSizeY / (1.5*maxLength));
			}			
		}
		/**
		 * Returns the other array itself, not a copy, when one side is null; the result is null
		 * only when both are.
		 */
		public Point3d[] concat(Point3d[] first, Point3d[] second) {			
			if(first == null)
				return second;
			if(second == null)
				return first;
			Point3d[] result = Arrays.copyOf(first, first.length + second.length);//copying the first part
			System.arraycopy(second, 0, result, first.length, second.length);//appending second to the end of the array
			return result;
		}		
		/**
		 * Inverse of convertToGraphicsCoord: with origin (225,225) and zoom 75, pixel (300,150)
		 * maps to model (1, 1, 0); the sign flip turns screen-down y into model-up y.
		 */
		private Point3d convertToModelCoord(int coordX, int coordY) {
			return new Point3d((coordX - d_origin.x)/d_zoom, -(coordY - d_origin.y)/d_zoom , 0);
		}
		/**
		 * Model to pixel; the int cast truncates toward zero, so screen positions are accurate
		 * only to about one pixel.
		 */
		private Point3i convertToGraphicsCoord(Point3d point) {
			return new Point3i((int)(d_origin.x + (d_zoom * point.x)), (int)(d_origin.y - (d_zoom * point.y)), 0);			
		}

		/**
		 * Converts from Geometry.LENGTH_UNIT into the user's display unit and prints both
		 * coordinates to 3 places, with the locale-dependent separator and the unit name.
		 */
		private String format(Point3d point) {			
			Unit lu = MerlinApp.getApp().getUnitSystem().getLength();
			double x = UnitDouble.from(point.x, Geometry.LENGTH_UNIT, lu).getRawValue();
			double y = UnitDouble.from(point.y, Geometry.LENGTH_UNIT, lu).getRawValue();
			int precision = 3;			
			return "(" + Global.format(x, precision) + d_separator + " " + Global.format(y, precision) + ") " + lu + " ";			
		}

		/**
		 * Creates the panel with the undo, redo and reset view buttons.
		 */
		private guiPanel createBtnsPnl(){
			int btnSize = 24;
			d_undoBtn = new JButton();
			d_undoBtn.setIcon(ICON_UNDO);
			d_undoBtn.setPreferredSize(new Dimension(btnSize, btnSize));
			// The undo and redo handlers read d_undo at click time, so they act on whichever
			// history initData created last.
			d_undoBtn.addActionListener(e -> d_undo.performUndo());
			d_redoBtn = new JButton();
			d_redoBtn.setIcon(ICON_REDO);
			d_redoBtn.setPreferredSize(new Dimension(btnSize, btnSize));
			d_redoBtn.addActionListener(e -> d_undo.performRedo());
			JButton resetBtn = new JButton();
			// Reset refits the view but keeps the current selection.
			resetBtn.addActionListener((e) -> clearAll(false));
			resetBtn.setIcon(thunderheadeng.gui.guiUtil.loadTeciIcon("ZoomFit16.gif"));
			resetBtn.setPreferredSize(new Dimension(btnSize, btnSize));
			resetBtn.setToolTipText(Intl.intl("Reset View"));
			resetBtn.setFocusable(false);
			guiPanel btnPnl =  new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 3));
			btnPnl.add(d_undoBtn);
			btnPnl.add(d_redoBtn);
			btnPnl.add(resetBtn);
			btnPnl.setPreferredSize(new Dimension(90, btnSize + 6));
			btnPnl.setMinimumSize(btnPnl.getPreferredSize());
			return btnPnl;
		}

		/**
		 * Turns mouse input into edits. A press selects the nearest point and records a drag
		 * anchor. A drag either moves the selected point on screen or pans the view, and the
		 * release writes a moved point into its table. The wheel zooms around the cursor. Popup
		 * triggers are checked on both press and release because Swing platforms differ on which
		 * event carries them.
		 */
		private class VehicleMouseAdapter extends MouseAdapter{				
			/**
			 * Last mouse position during a pan, used to compute offsets between drag events.
			 */
			private Point d_dragPoint;			

			public VehicleMouseAdapter(){
			}

			@Override
			public void mousePressed(MouseEvent e) {									
				if(e.isPopupTrigger()) {					
					showMenu(e);										
				}else{					
					select(e.getPoint());					
					d_dragPoint = e.getPoint();
				}
			}
			/**
			 * Replaces the canvas selection with the point nearest the click and mirrors it into
			 * the matching table row. That table selection also fires the selection listeners,
			 * which clear the other table. Picking the pivot clears both tables; a miss leaves the
			 * tables untouched.
			 */
			private void select(Point point) {
				clearSelection();				
				d_selectedPoint = findSelected(point);				
				if (d_selectedPoint != null) {
					d_vehicleShapeEditor.clearSelection();
					d_attachedAgentsSpotsEditor.clearSelection();
					if (d_selectedPoint.d_isSelectedShapePoint) {
						d_vehicleShapeEditor.selectRow(d_selectedPoint.d_index);
					}
					if (d_selectedPoint.d_isSelectedAttachedPosPoint) {
						d_attachedAgentsSpotsEditor.selectRow(d_selectedPoint.d_index);
					}				
				}				
				repaint();
			}
			/**
			 * Collects every shape point, attached position and the pivot within selectDistEps
			 * pixels, orders them by distance through SelectedPoint.compareTo, and returns the
			 * nearest one, or null when none is close.
			 */
			private SelectedPoint findSelected(Point point) {
				PriorityQueue<SelectedPoint> closePoints = new PriorityQueue<>();
				//find points that are close
				for (int i = 0; i < d_shapePoints.length; i++) {
					double dist = distance(d_shapePoints[i], point);
					if(dist < selectDistEps) {
						// The candidate holds the array element itself, not a copy, so a drag that
						// moves d_point also moves the drawn vertex.
						closePoints.add(new SelectedPoint(d_shapePoints[i], true, false, false, dist, i));
					}
				}
				for (int i = 0; i < d_attachedPositions.length; i++) {
					double dist = distance(d_attachedPositions[i], point);
					if(dist < selectDistEps) {
						closePoints.add(new SelectedPoint(d_attachedPositions[i], false, true, false, dist, i));
					}
				}
				// The pivot candidate gets a copy of d_pivot, which is why mouseDragged moves
				// d_pivot separately.
				Point3i centerP = new Point3i(d_pivot.x, d_pivot.y, 0);				
				double dist = distance(centerP, point);
				if (dist < selectDistEps) {
					closePoints.add(new SelectedPoint(centerP, false, false, true, dist, 0));
				}
				return closePoints.poll();//returns the closest point
			}

			private double distance(Point3i point1, Point point2) {
				return Math.sqrt(Math.pow(point1.x - point2.x, 2) + Math.pow(point1.y - point2.y, 2));								 				
			}
			/**
			 * Without a drag, a release selects again under the cursor. After a drag, the moved
			 * screen point is converted to model space and written into its table. The undo
			 * snapshot is taken first, while the canvas still holds the model values from before
			 * the drag.
			 */
			@Override
			public void mouseReleased(MouseEvent e) {				
				if(e.isPopupTrigger()) {					
					showMenu(e);					
				}else if(!d_isDragging) {									
					select(e.getPoint());					
				}else{					
					if(d_selectedPoint != null){//modifying points after dragging is finished						
						d_undo.createUndo(Intl.intl("Move point"), true);
						Point3d newPoint = convertToModelCoord(d_selectedPoint.d_point.x, d_selectedPoint.d_point.y);						
						// The copy preserves the selection: the table write fires listeners that
						// call setVehicleShape or its siblings, which clear d_selectedPoint. It is
						// restored afterwards, with pixels recomputed from the new model point.
						SelectedPoint tempPoint = new SelectedPoint(d_selectedPoint);						
						if(d_selectedPoint.d_isSelectedShapePoint)
							d_vehicleShapeEditor.setPoint(newPoint, d_selectedPoint.d_index);
						else if (d_selectedPoint.d_isSelectedAttachedPosPoint) {
							d_attachedAgentsSpotsEditor.setPoint(newPoint, d_selectedPoint.d_index);
						} else if (d_selectedPoint.d_isSelectedPivot) {
							d_pivotEditor.setPoint(newPoint, 0);
						}
						d_selectedPoint = tempPoint;
						d_selectedPoint.d_point = convertToGraphicsCoord(newPoint);						
					}					
					d_isDragging = false;
				}
			}					
			/**
			 * The menu receives the selection as it is when opened, and that decides whether
			 * Delete is offered.
			 */
			private void showMenu(MouseEvent e) {
				VehiclePopUpMenu menu = new VehiclePopUpMenu(e.getPoint(), d_selectedPoint);
				menu.show(e.getComponent(), e.getX(), e.getY());												
			}

			/**
			 * Updates the coordinate readout and the hover highlight; mouseDragged also calls it,
			 * so both stay current during drags.
			 */
			@Override
			public void mouseMoved(MouseEvent e) {
				d_mousePos = convertToModelCoord(e.getX(), e.getY());
				setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				d_closestPoint = findSelected(e.getPoint());
				repaint();					
			}	
			/**
			 * A drag that starts with nothing selected first tries to pick a point. If that fails,
			 * it pans by the pixel delta since the last event and leaves the default view.
			 * Otherwise it moves the selected point's screen position, which reaches the model
			 * only on release.
			 */
			@Override
			public void mouseDragged(MouseEvent e) {	
				if (d_selectedPoint == null) {
					select(e.getPoint());					
				}
				if(d_selectedPoint == null && d_dragPoint != null) {//dragging picture in view						
					setCursor(new Cursor(Cursor.MOVE_CURSOR));
					int xMoved = e.getX() - (int)d_dragPoint.getX();
					int yMoved = e.getY() - (int)d_dragPoint.getY();
					d_dragPoint = e.getPoint();						
					// Panning shifts only the origin; the zoom is unchanged, so every point moves
					// by the same delta.
					d_origin.x += xMoved;
					d_origin.y += yMoved;
					d_isDefaultView = false;
					recomputePoints();
				}else if(d_selectedPoint != null){					
					d_selectedPoint.d_point.x = e.getX();					
					d_selectedPoint.d_point.y = e.getY();
					if(d_selectedPoint.d_isSelectedPivot) {
						d_pivot.x = e.getX();
						d_pivot.y = e.getY();
					}
					d_isDragging = true;
				}
				mouseMoved(e);
				repaint();				
				super.mouseDragged(e);
			}
			/**
			 * Each wheel click changes the zoom by 10% of its current value, and positive rotation
			 * zooms out: zoom 100 becomes 90 after one positive click, or 110 after one negative
			 * click. The origin is then shifted by the model drift under the cursor, so the same
			 * model point stays beneath it.
			 */
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {								
				Point3d mouseOld = convertToModelCoord(e.getPoint().x, e.getPoint().y);//before zoom
				int clickCount = e.getWheelRotation();
				double increment = -0.1 * clickCount * d_zoom;
				d_zoom += increment;				
				Point3d mouseNew = convertToModelCoord(e.getPoint().x, e.getPoint().y);//after zoom
				// Trace: convertToGraphicsCoord of the drift gives origin + zoom·drift, with y
				// flipped. Using that as the new origin makes the cursor pixel map back to
				// mouseOld, to within int rounding.
				Point3i moveTo = convertToGraphicsCoord(new Point3d((mouseNew.x - mouseOld.x), (mouseNew.y - mouseOld.y), 0));
				d_origin.x = moveTo.x;
				d_origin.y = moveTo.y;
				d_isDefaultView = false;				
				recomputePoints();								
				super.mouseWheelMoved(e);
			}
			/**
			 * Clears the readout when the cursor leaves; the next repaint shows a blank.
			 */
			@Override
			public void mouseExited(MouseEvent e) {
				d_mousePos = null;
				d_mousePosLbl.setText(null);				
				super.mouseExited(e);
			}
		}//end of MouseAdapter

		/**
		 * Context menu built on each popup trigger at the click position. Delete appears only when
		 * a shape or attached point is selected; adding a shape point or attached position is
		 * always offered. Each action snapshots undo before changing a table, and the table
		 * listeners then redraw and revalidate.
		 */
		private class VehiclePopUpMenu extends JPopupMenu{
			private static final long serialVersionUID = -7675816130834243468L;
			private JMenuItem d_addAttachedAgent, d_addPoint, d_deletePoint;						 
			/**
			 * Pixel position of the popup trigger, where new points are created.
			 */
			private Point d_point;
			private final String addAttachedStr = Intl.intl("Add a position of an attached occupant");
			private final String deletePointStr = Intl.intl( "Delete point");
			private final String addPointStr = Intl.intl("Add a point to the shape");
			public VehiclePopUpMenu(Point point, SelectedPoint selectedPoint) {
				this.d_point = point;
				d_addPoint = new JMenuItem(addPointStr);
				d_addAttachedAgent = new JMenuItem(addAttachedStr);
				d_deletePoint = new JMenuItem(deletePointStr);											
				d_addPoint.addActionListener((e) -> {			
					d_undo.createUndo(addPointStr, true);					
					Point3d point1 = convertToModelCoord(d_point.x, d_point.y);					
					//insert the new point after the start of the closest edge
					if(d_shapePointsOrig.length == 0) {
						// An empty outline has no edges, so the new point becomes row 0.
						d_vehicleShapeEditor.addPoint(point1, 0);
						return;
					}
					Pair<Double,Integer> closest = findClosestEdge(d_shapePointsOrig, point1);
					// Inserting at v2+1 places the point between that edge's endpoints: for the
					// closing edge 3 of a 4-point outline, it is appended at index 4, still
					// between the last and first vertices.
					d_vehicleShapeEditor.addPoint(point1, closest.v2.intValue() + 1);															
				});
				d_addAttachedAgent.addActionListener((e) -> {					
					d_undo.createUndo(addAttachedStr, true);
					Point3d point1 = convertToModelCoord(d_point.x, d_point.y);					
					// Attached positions have no ordering rule, so the new one is simply added.
					d_attachedAgentsSpotsEditor.addPoint(point1);															
				});
				d_deletePoint.addActionListener((e) -> {			
					// Falls back to the hover point, so Delete also works on a point that is only
					// highlighted. The pivot is never removed because neither branch below matches
					// it.
					SelectedPoint toRemove = d_selectedPoint != null ? d_selectedPoint : d_closestPoint;
					if (toRemove == null) {
						return;
					}
					d_undo.createUndo(deletePointStr, true);					
					if (toRemove.d_isSelectedAttachedPosPoint) {
						d_attachedAgentsSpotsEditor.removePoint(toRemove.d_index);							
					}
					if (toRemove.d_isSelectedShapePoint) {							
						d_vehicleShapeEditor.removePoint(toRemove.d_index);
					}
					// Both canvas and table selections are cleared because row indices shift after
					// a removal.
					clearSelection();
					d_vehicleShapeEditor.clearSelection();
					d_attachedAgentsSpotsEditor.clearSelection();
				});
				if(selectedPoint != null && (selectedPoint.d_isSelectedShapePoint || selectedPoint.d_isSelectedAttachedPosPoint)) {
					this.add(d_deletePoint);
					addSeparator();
				}
				this.add(d_addAttachedAgent);
				this.add(d_addPoint);
			}						
		}
	}//end of VehicleShape2DView


	/**
	 * Class for holding information about selected Point
	 */
	public class SelectedPoint implements Comparable<Object>{
		/**
		 * Screen position: for shape and attached points this is the live array element, and for
		 * the pivot it is a copy.
		 */
		private Point3i d_point;
		private boolean d_isSelectedShapePoint, d_isSelectedAttachedPosPoint;
		/**
		 * Pixel distance from the cursor, used only to order candidates.
		 */
		private double d_dist;
		/**
		 * Row index in the owning table; 0 for the pivot.
		 */
		private int d_index;
		private boolean d_isSelectedPivot;

		public SelectedPoint(Point3i point, boolean isSelectedShapePoint, boolean isSelectedAttachPosPoint, boolean isSelectedPivot, double dist, int index) {
			d_point = point;
			d_isSelectedShapePoint = isSelectedShapePoint;
			d_isSelectedAttachedPosPoint = isSelectedAttachPosPoint;
			d_isSelectedPivot = isSelectedPivot;
			d_dist = dist;
			d_index = index;			
		}
		/**
		 * Clones the Point3i, so the copy no longer follows the array element.
		 */
		public SelectedPoint(SelectedPoint selectedPoint) {
			d_point = new Point3i(selectedPoint.d_point);
			d_isSelectedShapePoint = selectedPoint.d_isSelectedShapePoint;
			d_isSelectedAttachedPosPoint = selectedPoint.d_isSelectedAttachedPosPoint;
			d_isSelectedPivot = selectedPoint.d_isSelectedPivot;
			d_dist = selectedPoint.d_dist;
			d_index = selectedPoint.d_index;
		}

		/**
		 * Orders by ascending distance. Math.signum keeps sub-pixel gaps: a difference of 0.4
		 * yields 1 instead of being truncated to 0 by a direct int cast. Arguments that are not a
		 * SelectedPoint compare as equal.
		 */
		@Override
		public int compareTo(Object o) {
			if(!(o instanceof SelectedPoint)) 
				return 0;
			SelectedPoint other = (SelectedPoint) o;
			return (int)Math.signum(this.d_dist - other.d_dist);
		}
	}

	/**
	 * Local undo and redo for canvas and table edits, separate from the application undo used at
	 * commit. Snapshots hold the canvas's model-space outline, attached positions and pivot.
	 * Restoring loads them into the tables, whose listeners update the canvas, and then resets the
	 * view. Both stacks are BoundedStacks with capacity STACK_SIZE.
	 */
	public class VehicleShapeUndo {
		private static final int STACK_SIZE = 10;//max size of stack
		private final BoundedStack<VehicleShapeUndoItem> STACK_UNDO = new BoundedStack<VehicleShapeUndoItem>(STACK_SIZE);
		private final BoundedStack<VehicleShapeUndoItem> STACK_REDO = new BoundedStack<VehicleShapeUndoItem>(STACK_SIZE);
		private final String undoText = Intl.intl("Undo");
		private final String redoText = Intl.intl("Redo");
		/**
		 * Called just before a change, so the snapshot is the state to return to. A fresh user
		 * action passes clearRedo=true because the redo history no longer follows from the new
		 * state.
		 */
		public void  createUndo(String text, boolean clearRedo) {
			VehicleShapeUndoItem undoItem = new VehicleShapeUndoItem(d_vehicleShapeView.getVehicleShape(), d_vehicleShapeView.getAttachedPositions(), d_vehicleShapeView.getPivot(), text);
			STACK_UNDO.push(undoItem);
			if (clearRedo) {
				STACK_REDO.clear();				
			}			
			refreshButtons();
		}

		/**
		 * The current state is pushed onto redo before loading, so redo can return to it; the
		 * popped item's text labels the redo entry.
		 */
		public void performUndo() {
			if (STACK_UNDO.size() == 0)
				return;
			VehicleShapeUndoItem undoItem = STACK_UNDO.pop();
			createRedo(undoItem.getText());			
			d_vehicleShapeEditor.load(undoItem.vehicleShape);
			d_attachedAgentsSpotsEditor.load(undoItem.attachedAgentsPositions);
			d_pivotEditor.setPoint(undoItem.pivot, 0);
			d_vehicleShapeView.clearAll(true);
			refreshButtons();
		}

		private void createRedo(String text) {
			VehicleShapeUndoItem undoItem = new VehicleShapeUndoItem(d_vehicleShapeView.getVehicleShape(), d_vehicleShapeView.getAttachedPositions(), d_vehicleShapeView.getPivot(), text);
			STACK_REDO.push(undoItem);
			refreshButtons();
		}

		/**
		 * Mirror of performUndo; clearRedo=false keeps the remaining redo entries for further
		 * redos.
		 */
		public void performRedo() {
			if (STACK_REDO.size() == 0) {
				return;
			}
			VehicleShapeUndoItem undoItem = STACK_REDO.pop();
			createUndo(undoItem.getText(), false);
			d_vehicleShapeEditor.load(undoItem.vehicleShape);
			d_attachedAgentsSpotsEditor.load(undoItem.attachedAgentsPositions);
			d_pivotEditor.setPoint(undoItem.pivot, 0);
			d_vehicleShapeView.clearAll(true);
			refreshButtons();
		}

		/**
		 * Returns an empty string when nothing can be undone.
		 */
		public String getUndoText() {
			if (STACK_UNDO.size() == 0) {
				return "";
			}
			return STACK_UNDO.peek().getText();
		}

		/**
		 * Enables each button only when its stack has entries, and builds its tooltip from the top
		 * entry's text, for example "Undo Move point".
		 */
		public void refreshButtons(){
			if (STACK_UNDO.size() == 0) {
				d_undoBtn.setToolTipText(null);
				d_undoBtn.setEnabled(false);
			}else {
				d_undoBtn.setToolTipText(undoText + " " + STACK_UNDO.peek().getText());
				d_undoBtn.setEnabled(true);
			}

			if (STACK_REDO.size() == 0) {
				d_redoBtn.setToolTipText(null);
				d_redoBtn.setEnabled(false);
			}else{
				d_redoBtn.setToolTipText(redoText + " " + STACK_REDO.peek().getText());
				d_redoBtn.setEnabled(true);
			}
		}
	}//end of VehicleShapeUndo

	/**
	 * Snapshot of the three point sets plus the label shown in the undo and redo tooltips.
	 */
	public class VehicleShapeUndoItem{
		private Point3d[] vehicleShape, attachedAgentsPositions;
		private Point3d pivot;
		private String d_text;
		public VehicleShapeUndoItem(Point3d[] vehicleShape, Point3d[] attachedAgentsPositions, Point3d pivot, String text) {
			// Copies each point, so later edits to the canvas arrays or their points do not change
			// the saved state; null arrays stay null.
			this.vehicleShape = clone(vehicleShape);
			this.attachedAgentsPositions = clone(attachedAgentsPositions);
			this.pivot = new Point3d(pivot);
			d_text = text;
		}			

		private Point3d[] clone(Point3d[] input) {
			if (input == null) {
				return null;
			}
			Point3d[] output = new Point3d[input.length];
			for (int i = 0; i < input.length; i++) 
				output[i] = new Point3d(input[i]);
			return output;
		}
		public String getText() {
			return d_text;
		}
	}

}
