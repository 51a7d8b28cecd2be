package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.data.MerlinData;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * A tool of the model view that picks points with the mouse. Besides what the tool function does,
 * picked points follow the view's snapping: when the function holds them to no constraint of its
 * own, they snap to the view's sketch grid if grid snapping is on.
 */
public abstract class AMerlinTool extends CursorTool
{
	private final ModelView d_mv;

	/**
	 * @param mv the view the tool works in
	 * @param func what the tool does with the mouse
	 */
	protected AMerlinTool(ModelView mv, AToolFunction<? extends CursorTool> func)
	{
		// Every tool's function is wrapped, so the view's snapping applies without each tool
		// asking for it.
		super(mv, new ViewFunction<>(mv, func));
		d_mv = mv;
	}

	@Override
	public ModelView getModelView()
	{
		return d_mv;
	}

	/** @return the model the view shows */
	public MerlinData getData()
	{
		return d_mv.getData();
	}

	/** Passes everything to the tool's function, adding the view's snapping. */
	private static class ViewFunction<T extends CursorTool> extends AToolFunction<T>
	{
		private final ModelView d_mv;
		private final AToolFunction<T> d_func;

		@SuppressWarnings("unchecked")
		ViewFunction(ModelView mv, AToolFunction<? extends CursorTool> func)
		{
			d_mv = mv;
			// This unchecked cast assumes the tool handed to this wrapper is of the type the
			// function expects.
			d_func = (AToolFunction<T>) func;
		}

		/**
		 * Every event must be forwarded. A method not overridden here would run AToolFunction's
		 * default instead of the function's.
		 */
		@Override
		public Cursor getCursor(T tool)
		{
			return d_func.getCursor(tool);
		}

		@Override
		public void mousePressed(T tool, MouseEvent e)
		{
			d_func.mousePressed(tool, e);
		}

		@Override
		public void mouseDragged(T tool, MouseEvent e)
		{
			d_func.mouseDragged(tool, e);
		}

		@Override
		public void mouseMoved(T tool, MouseEvent e)
		{
			d_func.mouseMoved(tool, e);
		}

		@Override
		public void mouseReleased(T tool, MouseEvent e)
		{
			d_func.mouseReleased(tool, e);
		}

		@Override
		public String getStatusMessage(T tool)
		{
			return d_func.getStatusMessage(tool);
		}

		@Override
		public ISnapConstraint getSnapConstraint(T tool)
		{
			ISnapConstraint own = d_func.getSnapConstraint(tool);
			// The function's own constraint overrides the view's. Grid snapping applies only when
			// the function has none.
			return own != null ? own : d_mv.getSnapConstraint();
		}
	}
}
