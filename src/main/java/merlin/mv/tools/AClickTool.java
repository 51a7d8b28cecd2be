package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;

import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * A tool of the model view that drives a builder with clicks: each left click gives the point
 * clicked and the object of the tool's kind there; a right click starts over.
 */
public abstract class AClickTool extends AMerlinTool
{
	private final Class<?> d_target;

	/**
	 * @param mv the view the tool works in
	 * @param target the kind of objects the tool's clicks pick
	 */
	protected AClickTool(ModelView mv, Class<?> target)
	{
		super(mv, NavtoolUtil.newPannableDrawTool(new ClickFunc()));
		d_target = target;
		// Right clicks reach restart() instead of cancelling the tool.
		setCancelOnRightClick(false);
		// Picks are filtered to the target kind, so snaps land on objects the tool can use.
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(target));
	}

	/** A left click at p, on obj (null when the click is on no object of the tool's kind). */
	protected abstract void clicked(Point3d p, Object obj);

	/** A right click: the clicks so far are forgotten. */
	protected abstract void restart();

	/** @return the status text when the mouse is over obj (null when over no object of the tool's kind) */
	protected abstract String getStatus(Object obj);

	/** The object of the tool's kind under the mouse and the point there, or null. */
	private IsectInfo hit()
	{
		// The first snap on an object of the target kind wins. Snaps on other objects are skipped.
		for (IsectInfo info : getP1().getFinalSnaps())
			if (d_target.isInstance(info.obj))
				return info;
		return null;
	}

	private static class ClickFunc extends AToolFunction<AClickTool>
	{
		@Override
		public Cursor getCursor(AClickTool tool)
		{
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		}

		/**
		 * Press, drag and move do nothing. All the work happens on release.
		 */
		@Override
		public void mousePressed(AClickTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseDragged(AClickTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseMoved(AClickTool tool, MouseEvent e)
		{
		}

		@Override
		public void mouseReleased(AClickTool tool, MouseEvent e)
		{
			// A release that ends a drag (tolerance 0) is not a click.
			if (tool.dragAboveTolerance(0))
				return;
			if (e.getButton() == MouseEvent.BUTTON3)
				tool.restart();
			else if (e.getButton() == MouseEvent.BUTTON1)
			{
				IsectInfo hit = tool.hit();
				// With no hit, the reference snap point is passed with a null object. The point is
				// copied so the subclass may keep it.
				tool.clicked(new Point3d(hit != null ? hit.isectPoint : tool.getP1().referenceSnap), hit != null ? hit.obj : null);
			}
			// The surface is repainted after either button so the builder's changes show.
			tool.repaintSurface();
		}

		@Override
		public String getStatusMessage(AClickTool tool)
		{
			IsectInfo hit = tool.hit();
			String status = tool.getStatus(hit != null ? hit.obj : null);
			// Coordinates are added only when the mouse is over an object of the target kind.
			return hit != null ? status + "  " + tool.toString(hit.isectPoint) : status;
		}
	}
}
