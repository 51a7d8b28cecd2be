package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.IPropEditor;
import merlin.gui.MerlinUDF;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;

/**
 * The tool properties panel shown while an editing handle is dragged: where the handle is, and
 * fields to type where it goes instead (applied with Enter or the button, which ends the drag).
 */
public class HandleManipPanel implements IPropEditor
{
	/** Unit type index of lengths. */
	private static final int LENGTH = 0;

	private final HandleMgr d_handleMgr;
	private final Component d_renderComp;
	private final guiPanel d_panel = new guiPanel(new GridBagLayout());
	private final guiLabel d_title = new guiLabel(Intl.intl("Handle Location"));
	private final MerlinUDF d_xFld = new MerlinUDF(LENGTH);
	private final MerlinUDF d_yFld = new MerlinUDF(LENGTH);
	private final MerlinUDF d_zFld = new MerlinUDF(LENGTH);
	/**
	 * This is true while update() fills the fields, so applyTyped() never takes the shown location
	 * as a typed one.
	 */
	private boolean d_loading = false;

	/**
	 * @param handleMgr the handles of the view
	 * @param renderComp the view's drawing component (repainted when a typed location is applied)
	 */
	public HandleManipPanel(HandleMgr handleMgr, Component renderComp)
	{
		d_handleMgr = handleMgr;
		d_renderComp = renderComp;

		JButton applyBtn = new JButton(Intl.intl("Apply"));
		applyBtn.addActionListener(e -> applyTyped());
		// Enter in any field applies, the same as the button.
		for (MerlinUDF fld : new MerlinUDF[] { d_xFld, d_yFld, d_zFld })
			fld.addActionListener(e -> applyTyped());

		GridBagHelper gb = new GridBagHelper(d_panel);
		gb.addRow(d_title, 2);
		gb.addRow(Intl.intl("X:"), d_xFld, 1.0);
		gb.addRow(Intl.intl("Y:"), d_yFld, 1.0);
		gb.addRow(Intl.intl("Z:"), d_zFld, 1.0);
		gb.addRow(applyBtn, 2);
		gb.finalizeRows();
	}

	/** @return the location of the dragged handle, or null when no handle is dragged */
	public Point3d getHandleLocation()
	{
		IHandle handle = d_handleMgr.getActiveHandle();
		if (handle == null)
			return null;
		IGeomNode geom = handle.getGeom();
		if (geom == null)
			return null;
		AABox box = geom.getBoundingBox(new AABox());
		// The centre of the handle geometry's bounding box stands for the handle's location. An
		// invalid box gives null.
		return box.isValid() ? box.getCenter() : null;
	}

	/** Shows where the dragged handle is now. */
	public void update()
	{
		Point3d loc = getHandleLocation();
		// With no handle dragged, the fields keep the last location shown.
		if (loc == null)
			return;
		d_loading = true;
		try
		{
			d_xFld.setValue(new UnitDouble(loc.x, Geometry.LENGTH_UNIT));
			d_yFld.setValue(new UnitDouble(loc.y, Geometry.LENGTH_UNIT));
			d_zFld.setValue(new UnitDouble(loc.z, Geometry.LENGTH_UNIT));
		}
		finally
		{
			d_loading = false;
		}
	}

	private static double meters(MerlinUDF fld)
	{
		Object val = fld.getValue();
		// A field without a length value counts as 0, so that axis goes to 0. Values are read in
		// Geometry.LENGTH_UNIT whatever unit is displayed.
		return val instanceof UnitDouble ? ((UnitDouble) val).get(Geometry.LENGTH_UNIT) : 0.0;
	}

	/** Moves the dragged handle to the typed location and ends the drag, keeping the change. */
	private void applyTyped()
	{
		// Typed locations apply only while a drag is under way.
		if (d_loading || !d_handleMgr.isModifying())
			return;
		Point3d p = new Point3d(meters(d_xFld), meters(d_yFld), meters(d_zFld));
		// the typed point stands for a pick at that point, held to the handle's constraint
		IsectInfo snap = new IsectInfo(null, p, GeomType.VERTEX, -1, null, 0.0);
		// This is a ray straight down through the typed point, starting 1 above it. For example, p
		// (2, 3, 0) gives a start of (2, 3, 1) and direction (0, 0, -1).
		Point3d rayBegin = new Point3d(p.x, p.y, p.z + 1.0);
		if (d_handleMgr.modify(rayBegin, new Vector3d(0, 0, -1), snap))
			d_handleMgr.endModify(true);
		// Without a drawing component, nothing is repainted.
		if (d_renderComp != null)
			d_renderComp.repaint();
	}

	@Override
	public JComponent getComponent()
	{
		return d_panel;
	}
}
