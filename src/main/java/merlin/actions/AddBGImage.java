/*
 * Creates background images and edits them through a shared dialog, then places new ones into the
 * model under undo. run takes the active floor's working Z, shows the dialog via md.ui and turns
 * the result into a BGImage. Holding the write lock, it inserts that image between Undo.begin and
 * Undo.end, and it releases the IntermediateGraphicsXfer in a finally block. New images go into
 * the scene geometry's first ImageGroup, and one is created at index 0 when none exists. The
 * nested loader picks files, remembers their directory, and loads PDFs or ordinary images at the
 * default Z.
 */
package merlin.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.geom.Geometry;
import merlin.mv.MerlinColors;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.image.PDFConverter;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * @see thunderheadeng.scene3d.gui.BGImageDlg
 */
public class AddBGImage extends AMerlinOp
{
   	public static final UIHook UI_HOOK = new UIHook(
		new AddBGImage(),
		Intl.intl("New Background Image..."), EntryPointFactory.backgroundImageIcon);
   	
	@Override
	public void run(final MerlinApp app, final MerlinData md)
	{
		IntermediateGraphicsXfer<String> igx = new IntermediateGraphicsXfer<>();
		try {
			UnitDouble defZ = md.activeFloor().getWorkingZ();
			BGImageDlg.ImageInfo info = md.ui( ()->newBGImage(app.getMainFrame(), defZ, igx) );
			// A null result means no image came back, so run returns before taking the write lock
			// or touching undo; the finally block still releases igx.
			if (info == null)
				return;
			
			BGImage newImg = new BGImage(info.image.getFilename(), info.image);
			applyBGInfo(newImg, info);
			// Undo.begin and Undo.end bracket the entries recorded by addBGImage, grouping them
			// under the "New Image" label while the write lock is held.
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("New Image"));
				addBGImage(md, newImg);
				Undo.end(md);
			}
		} finally {
			igx.release();
		}
	}
	
	public static BGImageDlg.ImageInfo newBGImage(Window parent, UnitDouble defZ, IntermediateGraphicsXfer<String> igx)
	{
		return showBGImageDlg(parent, null, igx, defZ);
	}
	
	public static BGImageDlg.ImageInfo editBGImage(Window parent, BGImage img, IntermediateGraphicsXfer<String> igx)
	{
		// Editing reuses the image's current anchor Z, read as a model length, as the dialog's
		// default Z.
		double defZ = img.getAnchorModel().z();
		return showBGImageDlg(parent, img, igx, new UnitDouble(defZ, Geometry.LENGTH_UNIT));
	}
	
	private static BGImageDlg.ImageInfo showBGImageDlg(Window parent, BGImage img, IntermediateGraphicsXfer<String> igx, UnitDouble defZ)
	{
		MerlinApp app = MerlinApp.getApp();
		Map<BGImageDlg.Colors,IPropertySet.Prop<Color>> colorMap = new HashMap<BGImageDlg.Colors,IPropertySet.Prop<Color>>();
		colorMap.put(BGImageDlg.Colors.AXIS, MerlinColors.AXIS_COLOR);
		colorMap.put(BGImageDlg.Colors.AXIS_BOX, MerlinColors.AXIS_BOX_COLOR);
		colorMap.put(BGImageDlg.Colors.AXIS_TEXT, MerlinColors.AXIS_TEXT_COLOR);
		colorMap.put(BGImageDlg.Colors.BACKGROUND, MerlinColors.BACKGROUND_COLOR);
		colorMap.put(BGImageDlg.Colors.ORIGIN, MerlinColors.ORIGIN2D_COLOR);
		ImageLoader imgLoader = new ImageLoader(parent, defZ);
		BGImageDlg.ImageInfo existing = null;
		// For a new image existing stays null, so the dialog starts empty; for an edit it is
		// seeded with the image, its transform and its opacity.
		if(img != null) existing = new BGImageDlg.ImageInfo(img.getImage(), img.getTransformInfo(), img.getOpacity());
		return BGImageDlg.editImage(
			parent, app.getModelView().getRenderComp(), app.getColorManager(), colorMap,
			imgLoader, app.getUnitSystem().getLength(), igx, existing);
	}
	
	public static void applyBGInfo(BGImage img, BGImageDlg.ImageInfo info)
	{
		img.setImage(info.image);
		img.setFilename(info.image.getFilename());
		// The dialog's raw doubles are wrapped as Geometry.LENGTH_UNIT for the anchor and distance
		// and as Geometry.ANGLE_UNIT for the angle.
		img.setTransformInfo(
			info.xform.anchorImage,
			new UnitPoint3D(info.xform.anchorModel, Geometry.LENGTH_UNIT),
			info.xform.aImage, info.xform.bImage,
			new UnitDouble(info.xform.distABModel, Geometry.LENGTH_UNIT),
			new UnitDouble(info.xform.abAngle,Geometry.ANGLE_UNIT));
		img.setOpacity(info.opacity);
	}

	public static void addBGImage(MerlinData md, RasterImage image)
	{
		ImageGroup ig = getBGGroup(md);
		// The delete entry is recorded before the add so undo removes the image, and the selection
		// is saved before it changes so undo restores the previous selection.
		Undo.insertUndoEntry_delete(md, ig, image);
		ig.add(image);
		Undo.insertUndoEntry_restoreSelection(md);
		md.selection.set(image);
	}
	
	private static ImageGroup getBGGroup(MerlinData md)
	{
		Collection<ImageGroup> igroups = md.sceneGeom.getMembers(ImageGroup.class);
		// The first existing group is reused; otherwise a new group is inserted at index 0, with a
		// matching delete entry so undo removes it too.
		if (!igroups.isEmpty())
			return igroups.iterator().next();
		ImageGroup ig = new ImageGroup();
		Undo.insertUndoEntry_delete(md, md.sceneGeom, ig);
		md.sceneGeom.insert(Arrays.asList(ig), 0);
		return ig;
	}
	
	private static class ImageLoader implements BGImageDlg.IImageLoader {
		public final UnitDouble d_defZ;
		private final Window d_dlgParent;
		
		public ImageLoader(Window dlgParent, UnitDouble defZ) {
			d_dlgParent = dlgParent;
			d_defZ = defZ;
		}
		@Override
		public File choose(Component parent, File currFile) {
			// The chooser starts from currFile's absolute path when one is given, alongside the
			// last directory saved in OPEN_DIR_PREF.
			guiJFXFileChooser chooser = new guiJFXFileChooser(currFile == null ? null : currFile.getAbsolutePath(),
				MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false,
				new FileChooser.ExtensionFilter[] {FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF,
					FileFilters.EXT_FILTER_JPEG_ALL, FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_PDF,
					FileFilters.EXT_FILTER_TIFF, FileFilters.EXT_FILTER_TARGA});
			File f = chooser.showOpenDialog();
			// Only a confirmed choice updates the saved directory; cancelling returns null and
			// leaves the preference unchanged.
			if (f != null)
				MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
			return f;
		}
		
		@Override
		public Pair<Image, BGImageXform> load(File file) throws IOException {
			try {
				// PDF conversion is tried first, and a null result falls back to ImageManager.
				IImage image = PDFConverter.convertPDFtoImage(file, d_dlgParent);
				if (image == null) {
					// not converted from PDF, load the file as a regular image
					String filename = file.getAbsolutePath();
					image = ImageManager.getImage(filename);
				}
				// Any result that is not an Image, including null, becomes an IOException.
				if (!(image instanceof Image))
					throw new IOException(Intl.intl("Could not load image."));
				// Only the model anchor is set, at (0, 0, defZ) in model length units; the image
				// anchor and both points are null, the distance is NaN and the angle is 0.
				BGImageXform xform = new BGImageXform(null, new Point3d(0, 0, d_defZ.getValue(Geometry.LENGTH_UNIT)), null, null, Double.NaN, 0.0);
				return new Pair<>((Image) image, xform);
			} catch (OutOfMemoryError e) {
				throw new IOException(Intl.intl("Unable to load image file, the file is too large."));
			} catch (CancelledException e) {
				return null;
			}
		}
	}
}
