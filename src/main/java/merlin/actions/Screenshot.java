package merlin.actions;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import javafx.stage.FileChooser;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.FileFilters;

/**
 * Saves a picture of the 3D view as it is on the screen to an image file.
 */
public class Screenshot extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new Screenshot(), Intl.intl("Save Screenshot...,-,Save an image of the 3D view"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Component view = app.getModelView().getRenderComp();
        // An empty preference is treated like no earlier screenshot.
        String last = MerlinPrefs.get(MerlinPrefs.LastScreenShotAbsoluteProp);
        File lastFile = last == null || last.isEmpty() ? null : new File(last);
        // The suggested name is derived from the model and ends in .png.
        String name = md.getNewFilePath(".png").getFileName().toString();
        guiJFXFileChooser chooser = new guiJFXFileChooser(name,
            lastFile != null ? lastFile.getParent() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
            Intl.intl("Save Screenshot"), false, false, true,
            new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_JPEG_ALL, FileFilters.EXT_FILTER_BMP });
        chooser.setParent(app.getActiveFrame());
        File f = chooser.showSaveDialog();
        if (f == null)
            return;
        // The path is remembered before writing, even if the write then fails.
        MerlinPrefs.set(MerlinPrefs.LastScreenShotAbsoluteProp, f.getAbsolutePath());
        try {
            BufferedImage img = capture(view);
            String format = getFormat(f);
            // JPEG and BMP are written without alpha, so the image is first copied to plain RGB.
            if (format.equals("jpg") || format.equals("bmp"))
                img = toRGB(img);
            // ImageIO returns false, rather than throwing, when no writer accepts the image; that
            // case is turned into an error here.
            if (!ImageIO.write(img, format, f))
                throw new IOException(String.format("No writer for %s images", format));
        } catch (IOException | AWTException | RuntimeException e) {
            guiUtil.showError(app, Intl.intl("Screenshot Error"), String.format(Intl.intl("Could not write %s"), f.getPath()), e);
        }
    }

    /** Grabs the component's area of the screen (the 3D view is drawn natively). */
    public static BufferedImage capture(Component comp) throws AWTException {
        Point p = comp.getLocationOnScreen();
        // Screen capture rejects a zero width or height, so a collapsed view still yields a 1×1
        // image.
        Rectangle area = new Rectangle(p.x, p.y, Math.max(1, comp.getWidth()), Math.max(1, comp.getHeight()));
        // The robot is made for the component's own screen device, so the capture reads from the
        // screen showing the view.
        return new Robot(comp.getGraphicsConfiguration().getDevice()).createScreenCapture(area);
    }

    private static String getFormat(File f) {
        String n = f.getName().toLowerCase();
        // Any other extension, such as .gif, gets PNG data.
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".jpe") || n.endsWith(".jfif"))
            return "jpg";
        if (n.endsWith(".bmp"))
            return "bmp";
        return "png";
    }

    private static BufferedImage toRGB(BufferedImage img) {
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Transparent pixels come out black, the blank colour of the new RGB image.
        rgb.getGraphics().drawImage(img, 0, 0, null);
        return rgb;
    }
}
