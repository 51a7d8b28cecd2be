// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.nativebuffered.ModelScene (not
// served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A 3D scene and the panel it is shown in. The renderer is not available in this build: the panel
 * is a plain Swing panel that draws nothing but its background. The scene keeps its objects, its
 * preview transform and its camera, and maps panel pixels to pick rays.
 */
public class ModelScene extends JPanel {
    private static final long serialVersionUID = 1L;

    private final List<IRenderable> d_renderables = new ArrayList<>();
    private final List<ISceneObject> d_sceneObjects = new ArrayList<>();
    private Matrix4d d_transform;
    private Camera d_camera = new PerspectiveCamera();

    public ModelScene() {
        setBackground(Color.DARK_GRAY);
    }

    public void addRenderableObjects(IRenderable[] objs) {
        d_renderables.addAll(Arrays.asList(objs));
        repaint();
    }

    public void removeRenderableObjects(IRenderable[] objs) {
        d_renderables.removeAll(Arrays.asList(objs));
        repaint();
    }

    public void addSceneObjects(ISceneObject[] objs) {
        d_sceneObjects.addAll(Arrays.asList(objs));
        repaint();
    }

    public void removeSceneObjects(ISceneObject[] objs) {
        d_sceneObjects.removeAll(Arrays.asList(objs));
        repaint();
    }

    /** Sets the transform previewed on the scene's objects; null for none. */
    public void setTransform(Matrix4d xform) {
        d_transform = xform == null ? null : new Matrix4d(xform);
        repaint();
    }

    public Camera getCamera() {
        return d_camera;
    }

    public void setCamera(Camera camera) {
        d_camera = camera;
        repaint();
    }

    /** Sets begin and dir (unit) to the pick ray through the panel pixel (x, y). */
    public void getPickRay(double x, double y, Point3d begin, Vector3d dir) {
        d_camera.getPickRay(x, y, getWidth(), getHeight(), begin, dir);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String msg = "3D view not available in this build";
        g.setColor(getBackground().brighter().brighter());
        FontMetrics fm = g.getFontMetrics();
        g.drawString(msg, (getWidth() - fm.stringWidth(msg)) / 2, (getHeight() + fm.getAscent()) / 2);
    }
}
