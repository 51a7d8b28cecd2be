/*
 * Measures the length of a polyline that the user clicks out in the model view. Each left-button
 * release appends a snapped point to d_points. Each mouse move briefly appends the cursor point,
 * redraws a yellow polyline with green per-segment length labels, then removes that point again,
 * so the preview follows the cursor without changing the stored path. A right-button release
 * reports the total length to the listener, clears the points and finishes the tool; cancel clears
 * them without reporting. In non-perspective views each point is first projected onto the camera's
 * reference plane before the lengths are summed.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr;
import merlin.mv.displays.IMerlinDisplay;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class MeasureTool extends CursorTool {
    /**
     * Display actor whose geometry and label sources are replaced as a whole by each updateActor
     * call.
     */
    private final GeomDispMgr.Display d_actor;
	private IMeasureListener d_measureListener;
	/**
	 * Confirmed points. Func methods may append one extra cursor point temporarily, but always
	 * remove it before they return.
	 */
	private final List<Point3d> d_points;
	
	public MeasureTool(ModelView mv) {
		super(mv, NavtoolUtil.newPannableDrawTool(new Func()));
		// Right click is what finishes a measurement, so it must not cancel the tool.
		setCancelOnRightClick(false);
		setSnapInfo(SnapMode.ANY, null);
		d_points = new ArrayList<>();
		// d_points is still empty here, so the initial display is empty geometry.
		d_actor = new GeomDispMgr.Display(mv.getDisplayProps(), createDisplay(d_points));
	}
	
	protected IMerlinGeomSrc createDisplay(List<Point3d> points) {
		// Fewer than two points make no segment, so empty geometry is returned. One confirmed
		// click plus the preview cursor already gives two points and one segment.
		if (d_points.size() < 2) {
			return new ImportedGeom("");
		} else {
			PolyLine pl = new PolyLine(d_points.toArray(new Point3d[d_points.size()]));
			// Drawn as yellow edges of width 3.0 with the default stipple.
			IPrimProps props = new IPrimProps.Edge(Color.YELLOW, 3.0, IPrimProps.DEF_STIPPLE, 0);
			return new ImportedGeom("", new DisplayGeom(GeomNodeUtil.newNode(pl), props));
		}
	}
	
	protected IDisplayableTextSrc createText(List<Point3d> points) {
		if (d_points.size() < 2) {
			return new EmptyTextSrc();
		} else {
			ArrayList<Pair<Point3d, Double>> dimensions = new ArrayList<>();
			// One label per segment, placed at its midpoint: points A, B and C give two labels,
			// for AB and BC.
			for (int i = 0; i < points.size() - 1; i++)
				dimensions.add(Util3D.getMidpointAndDist(points.get(i), points.get(i + 1)));
			// Labels are formatted in element 1 of the view's length-unit array.
			return IDimensionLabelSrc.getLabelTextSrc(dimensions, getModelView().getLengthUnits()[1], Color.GREEN);
		}
	}
	
	public IMerlinDisplay getDisplay() {return d_actor;}
	
	public void setListener(IMeasureListener listener) {d_measureListener = listener;}
	
	private UnitDouble measurePath() {
		// Example: in a perspective view, points (0,0,0), (3,4,0) and (3,4,12) give 5 + 12 = 17.
		List<Point3d> filtered = new ArrayList<>(d_points.size());
		for (Point3d p : d_points)
			filtered.add(filterPoint(p));
		double length = 0;
		// The loop stops at size - 1, so an empty list or a single point gives length 0.
		for (int i = 0; i < filtered.size() - 1; i++) {
			Point3d p1 = filtered.get(i);
			Point3d p2 = filtered.get(i + 1);
			length += p1.distance(p2);
		}
		return new UnitDouble(length, Geometry.LENGTH_UNIT);
	}
	
	@Override
	public boolean cancel() {
		// Repainting is paused so that clearing the points and the superclass cancel show up as a
		// single redraw.
		pauseRepaint();
		d_points.clear();
		updateActor(d_points);
		boolean canceled = super.cancel();
		resumeRepaint();
		return canceled;
	}
	
	public static interface IMeasureListener {
		public void measurementMade(UnitDouble measurement);
	}
	
	private Point3d filterPoint(Point3d p) {
		Camera cam = getView().getCamera();
		// Perspective cameras use the picked point unchanged.
		if (cam instanceof PerspectiveCamera)
			return p;
		Plane3d viewPlane = cam.getRefPlane();
		Ray pickRay = getPickRay(p);
		// The intersection uses a tolerance of 1e-06. A null result, where the ray misses the
		// plane, falls back to the unprojected point.
		Point3d filtered = Inter3D.rayPlaneIntersection(pickRay.begin, pickRay.dir, viewPlane, 1e-06);
		return filtered != null ? filtered : p;
	}
	
	private void updateActor(List<Point3d> points) {
        d_actor.setSource(createDisplay(points));
        d_actor.setTextSource(createText(points));
        repaintSurface();
	}

	protected static class Func extends AToolFunction<MeasureTool> {
		@Override
		public Cursor getCursor(MeasureTool tool) {return null;}
		@Override
		public void mouseDragged(MeasureTool t, MouseEvent e) {}
		@Override
		public void mousePressed(MeasureTool t, MouseEvent e) {}
		@Override
		public void mouseMoved(MeasureTool tool, MouseEvent e) {
			// A copy is stored so that later snap updates cannot move a point that is already in
			// the path.
			tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
			tool.updateActor(tool.d_points);
			tool.d_points.remove(tool.d_points.size()-1);
		}
		@Override
		public void mouseReleased(MeasureTool tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
				tool.updateActor(tool.d_points);
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				tool.updateActor(tool.d_points);
				// Repainting is resumed for the listener call and paused again before the points
				// are cleared and the tool finishes.
				tool.resumeRepaint();
				if (tool.d_measureListener != null)
					tool.d_measureListener.measurementMade(tool.measurePath());
				tool.pauseRepaint();
				tool.d_points.clear();
				tool.updateActor(tool.d_points);
				tool.finish();
			}
		}
		
		@Override
 		public String getStatusMessage(MeasureTool tool) {
			Point3d p = tool.getP1().referenceSnap;
			// The number is the 1-based index of the next point: with two confirmed points the
			// message reads "Point 3".
			String msg = String.format(Intl.intl("Point %d: %s"), tool.d_points.size() + 1, tool.toString(p));
			if (tool.d_points.size() > 0) {
				// The cursor point is added only to compute the running total, then removed on the
				// next line so the stored path stays unchanged.
				tool.d_points.add(p);
				UnitDouble len = tool.measurePath();
				tool.d_points.remove(tool.d_points.size()-1);
				msg += "        ";
				msg += String.format(Intl.intl("[total length = %s]"), tool.toString(len.getValue(Geometry.LENGTH_UNIT)));
			}
			return msg;
		}
	}
}
