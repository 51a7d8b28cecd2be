// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.gui.BGImageDlg (not served by
// any registry; the renderer and its 3D image placement view are not rebuilt), written from its
// callers.
package thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * The dialog that loads a background image and places it in the model. The maker's dialog places
 * the image by clicking in a 3D view, which is not available in this build; this plain dialog
 * shows the image and takes the placement as numbers: an image point (pixels, y up) and the model
 * point it sits at, and optionally two image points A and B with their model distance and
 * direction, which set the scale and rotation.
 */
public final class BGImageDlg {
    private BGImageDlg() {
    }

    /** The colours of the placement view. */
    public enum Colors {
        AXIS, AXIS_BOX, AXIS_TEXT, BACKGROUND, ORIGIN
    }

    /** Chooses and loads image files for the dialog. */
    public interface IImageLoader {
        /** @return the file chosen, or null if cancelled */
        File choose(Component parent, File currFile);

        /** @return the image and its initial placement, or null if cancelled */
        Pair<thunderheadeng.image.Image, BGImageXform> load(File file) throws IOException;
    }

    /** An image with its placement and opacity. */
    public static class ImageInfo {
        public final IImage image;
        public final BGImageXform xform;
        public final float opacity;

        public ImageInfo(IImage image, BGImageXform xform, float opacity) {
            this.image = image;
            this.xform = xform;
            this.opacity = opacity;
        }
    }

    /**
     * Shows the dialog.
     *
     * @param parent the parent window
     * @param renderComp the view the dialog is placed over
     * @param colorMgr the colour manager of the placement view's colours
     * @param colorMap the colours of the placement view
     * @param loader chooses and loads the image files
     * @param lengthUnit the unit model lengths are shown in
     * @param igx holds the images loaded while the dialog runs (by file name)
     * @param existing the image edited, or null for a new one (the file is then chosen first)
     * @return the image and placement chosen, or null if cancelled
     */
    public static ImageInfo editImage(Window parent, Component renderComp, ColorMgr colorMgr,
            Map<Colors, IPropertySet.Prop<Color>> colorMap, IImageLoader loader, Unit<?> lengthUnit,
            IntermediateGraphicsXfer<String> igx, ImageInfo existing) {
        Dlg dlg = new Dlg(parent, loader, lengthUnit, igx, existing);
        dlg.setLocationRelativeTo(renderComp != null ? renderComp : parent);
        if (existing == null && !dlg.chooseFile())
            return null;
        dlg.setVisible(true);
        return dlg.d_result;
    }

    private static final class Dlg extends JDialog {
        private static final long serialVersionUID = 1L;

        private final IImageLoader d_loader;
        private final Unit<?> d_unit;
        private final IntermediateGraphicsXfer<String> d_igx;
        private IImage d_image;
        private File d_file;
        private ImageInfo d_result;

        private final JTextField d_fileFld = new JTextField(28);
        private final JLabel d_preview = new JLabel("", SwingConstants.CENTER);
        private final JTextField d_opacity = new JTextField(8);
        private final JTextField d_anchorImgX = new JTextField(8), d_anchorImgY = new JTextField(8);
        private final JTextField d_anchorX = new JTextField(8), d_anchorY = new JTextField(8),
                d_anchorZ = new JTextField(8);
        private final JTextField d_aX = new JTextField(8), d_aY = new JTextField(8);
        private final JTextField d_bX = new JTextField(8), d_bY = new JTextField(8);
        private final JTextField d_dist = new JTextField(8), d_angle = new JTextField(8);

        Dlg(Window parent, IImageLoader loader, Unit<?> unit, IntermediateGraphicsXfer<String> igx, ImageInfo existing) {
            super(parent, "Background Image", ModalityType.APPLICATION_MODAL);
            d_loader = loader;
            d_unit = unit != null && unit.isCompatible(SI.METER) ? unit : SI.METER;
            d_igx = igx;

            d_fileFld.setEditable(false);
            JButton browse = new JButton("Browse...");
            browse.addActionListener(e -> chooseFile());
            JPanel filePnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
            filePnl.add(new JLabel("Image file:"));
            filePnl.add(d_fileFld);
            filePnl.add(browse);

            d_preview.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

            String u = " (" + d_unit + ")";
            JPanel fields = new JPanel(new GridLayout(0, 4, 6, 4));
            fields.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            addRow(fields, "Opacity (0-1):", d_opacity, null);
            addRow(fields, "Anchor in image X, Y (px):", d_anchorImgX, d_anchorImgY);
            addRow(fields, "Anchor in model X, Y" + u + ":", d_anchorX, d_anchorY);
            addRow(fields, "Anchor in model Z" + u + ":", d_anchorZ, null);
            addRow(fields, "Point A in image X, Y (px):", d_aX, d_aY);
            addRow(fields, "Point B in image X, Y (px):", d_bX, d_bY);
            addRow(fields, "A-B distance" + u + ":", d_dist, null);
            addRow(fields, "A-B direction (deg from +X):", d_angle, null);

            JButton ok = new JButton("OK");
            ok.addActionListener(e -> onOK());
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> dispose());
            JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            btns.add(ok);
            btns.add(cancel);

            JPanel south = new JPanel(new BorderLayout());
            south.add(fields, BorderLayout.CENTER);
            south.add(btns, BorderLayout.SOUTH);
            getContentPane().add(filePnl, BorderLayout.NORTH);
            getContentPane().add(d_preview, BorderLayout.CENTER);
            getContentPane().add(south, BorderLayout.SOUTH);
            getRootPane().setDefaultButton(ok);

            if (existing != null) {
                d_opacity.setText(Float.toString(existing.opacity));
                setImage(existing.image, existing.xform);
            } else {
                d_opacity.setText("1.0");
            }
            pack();
        }

        private static void addRow(JPanel p, String label, JTextField f1, JTextField f2) {
            p.add(new JLabel(label));
            p.add(f1);
            p.add(f2 != null ? f2 : new JLabel());
            p.add(new JLabel());
        }

        /** Lets the user choose and load a file; false if nothing was loaded. */
        boolean chooseFile() {
            File f = d_loader.choose(this, d_file);
            if (f == null)
                return false;
            try {
                Pair<thunderheadeng.image.Image, BGImageXform> loaded = d_loader.load(f);
                if (loaded == null)
                    return false;
                d_file = f;
                d_igx.put(f.getAbsolutePath(), loaded.v1);
                setImage(loaded.v1, loaded.v2);
                pack();
                return true;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Image Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        private void setImage(IImage image, BGImageXform x) {
            d_image = image;
            if (image.getFilename() != null) {
                d_file = new File(image.getFilename());
                d_fileFld.setText(image.getFilename());
            }
            Image img = image.getBufferedImage();
            int w = image.getWidth(), h = image.getHeight();
            double s = Math.min(1.0, 320.0 / Math.max(w, h));
            d_preview.setIcon(new ImageIcon(img.getScaledInstance(Math.max(1, (int) (w * s)),
                    Math.max(1, (int) (h * s)), Image.SCALE_SMOOTH)));
            d_preview.setText(w + " x " + h + " px");
            d_preview.setHorizontalTextPosition(SwingConstants.CENTER);
            d_preview.setVerticalTextPosition(SwingConstants.BOTTOM);
            if (x == null)
                return;
            setPx(d_anchorImgX, d_anchorImgY, x.anchorImage);
            if (x.anchorModel != null) {
                setLen(d_anchorX, x.anchorModel.x);
                setLen(d_anchorY, x.anchorModel.y);
                setLen(d_anchorZ, x.anchorModel.z);
            }
            setPx(d_aX, d_aY, x.aImage);
            setPx(d_bX, d_bY, x.bImage);
            if (Double.isFinite(x.distABModel))
                setLen(d_dist, x.distABModel);
            else
                d_dist.setText("");
            d_angle.setText(Double.toString(Math.toDegrees(x.abAngle)));
        }

        private static void setPx(JTextField fx, JTextField fy, Point2d p) {
            fx.setText(p == null ? "" : Double.toString(p.x));
            fy.setText(p == null ? "" : Double.toString(p.y));
        }

        private void setLen(JTextField f, double meters) {
            f.setText(Double.toString(SI.METER.getConverterTo(d_unit).convert(meters)));
        }

        private double getLen(JTextField f, double def) {
            String s = f.getText().trim();
            if (s.isEmpty())
                return def;
            return d_unit.getConverterTo(SI.METER).convert(Double.parseDouble(s));
        }

        private static Point2d getPx(JTextField fx, JTextField fy) {
            String sx = fx.getText().trim(), sy = fy.getText().trim();
            if (sx.isEmpty() && sy.isEmpty())
                return null;
            return new Point2d(Double.parseDouble(sx), Double.parseDouble(sy));
        }

        private void onOK() {
            if (d_image == null) {
                JOptionPane.showMessageDialog(this, "Please choose an image file.", "Background Image",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            try {
                float opacity = Float.parseFloat(d_opacity.getText().trim());
                if (opacity < 0 || opacity > 1)
                    throw new NumberFormatException("opacity must be between 0 and 1");
                Point2d anchorImg = getPx(d_anchorImgX, d_anchorImgY);
                Point3d anchorModel = new Point3d(getLen(d_anchorX, 0), getLen(d_anchorY, 0), getLen(d_anchorZ, 0));
                Point2d a = getPx(d_aX, d_aY), b = getPx(d_bX, d_bY);
                double dist = getLen(d_dist, Double.NaN);
                String ang = d_angle.getText().trim();
                double angle = ang.isEmpty() ? 0 : Math.toRadians(Double.parseDouble(ang));
                BGImageXform x = new BGImageXform(anchorImg, anchorModel, a, b, dist, angle);
                d_result = new ImageInfo(d_image, x, opacity);
                dispose();
            } catch (RuntimeException e) {
                JOptionPane.showMessageDialog(this, "Invalid number: " + e.getMessage(), "Background Image",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
