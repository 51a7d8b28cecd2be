package inferno.sim;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * A live top view of a run: the navigation mesh (walls, open and closed doors) and the occupants,
 * redrawn a few times a second while the window is open.
 */
class LiveView extends JPanel {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;
	private final AABox d_bounds = new AABox();

	private LiveView(KB kb) {
		d_kb = kb;
		// The bounds are taken once, from the mesh as it is when the view is made.
		if (kb.getMesh() != null) {
			for (Tri t : kb.getMesh().getTris())
				d_bounds.add(t.getBounds());
		}
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(900, 700));
	}

	/**
	 * Opens the view of the run in a window of its own.
	 */
	static JFrame open(Engine engine) {
		LiveView view = new LiveView(engine.getKB());
		JFrame frame = new JFrame("Simulation: " + engine.getKB().getParams().root_name);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.add(view);
		frame.pack();
		frame.setVisible(true);
		// Repaints every 100 ms, on the Swing event thread.
		Timer timer = new Timer(100, e -> view.repaint());
		timer.start();
		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				// Stops the timer when the window closes, so it no longer repaints a window that
				// is gone.
				timer.stop();
			}
		});
		return frame;
	}

	@Override
	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		if (!d_bounds.isValid() || d_kb.getMesh() == null)
			return;
		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The 1e-3 keeps a mesh that is flat in one direction from dividing by zero.
		double w = Math.max(d_bounds.getWidth(), 1e-3), h = Math.max(d_bounds.getDepth(), 1e-3);
		double margin = 20;
		// One scale for both axes, the smaller of the two fits, so the plan keeps its proportions
		// inside a 20 px margin.
		double scale = Math.min((getWidth() - 2 * margin) / w, (getHeight() - 2 * margin) / h);
		// centred in the window
		double ox = (getWidth() - w * scale) / 2 - d_bounds.getMinX() * scale;
		// Screen y grows downward, so y is drawn as oy - y·scale, which flips the plan so north is
		// up.
		double oy = (getHeight() + h * scale) / 2 + d_bounds.getMinY() * scale;

		g.setColor(new Color(235, 235, 235));
		for (Tri t : d_kb.getMesh().getTris()) {
			Path2D.Double p = new Path2D.Double();
			p.moveTo(ox + t.v[0].p.x * scale, oy - t.v[0].p.y * scale);
			p.lineTo(ox + t.v[1].p.x * scale, oy - t.v[1].p.y * scale);
			p.lineTo(ox + t.v[2].p.x * scale, oy - t.v[2].p.y * scale);
			p.closePath();
			g.fill(p);
		}
		g.setStroke(new BasicStroke(2f));
		for (WingedEdge e : d_kb.getMesh().getEdges()) {
			// The same wall rule as KB.forWallsNear: a boundary edge, or a mesh end that is not an
			// exit.
			boolean wall = e.isBoundary() || (e.t1 == null || e.t2 == null) && !e.isExitDoor();
			// Closed doors are drawn red and open doors green.
			if (e.isDoor())
				g.setColor(e.getDoor() != null && !e.getDoor().isOpen() ? Color.RED : new Color(0, 160, 0));
			else if (wall)
				g.setColor(Color.DARK_GRAY);
			else
				continue;
			g.draw(new Line2D.Double(ox + e.p1().x * scale, oy - e.p1().y * scale, ox + e.p2().x * scale,
					oy - e.p2().y * scale));
		}
		List<OccAgent> agents;
		try {
			// The list is read on the drawing thread while the run may be changing it.
			agents = new ArrayList<>(d_kb.getActiveAgents());
		} catch (java.util.ConcurrentModificationException e) {
			// the run changed the list meanwhile: draw the occupants next time
			agents = new ArrayList<>();
		}
		for (OccAgent a : agents) {
			Point3d p = a.getPos();
			double r = a.getOccupantRadius() * scale;
			// Occupants that are idling are drawn orange, the others blue.
			g.setColor(a.isWaiting(d_kb) ? new Color(230, 150, 0) : new Color(30, 90, 220));
			g.fill(new Ellipse2D.Double(ox + p.x * scale - r, oy - p.y * scale - r, 2 * r, 2 * r));
		}
		g.setColor(Color.BLACK);
		g.drawString(String.format("t = %.1f s   occupants: %d", d_kb.getCurrentSimTime(), agents.size()), 10, 15);
	}
}
