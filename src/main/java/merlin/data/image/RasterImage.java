package merlin.data.image;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.property.PropertyDefs;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;

/**
 * An image shown in the model: a picture laid out as a rectangle, one pixel to one unit of image
 * coordinates (x right, y up), and placed in the model by the transform of the subclass. It is
 * drawn with its own opacity and can be hidden.
 */
public abstract class RasterImage extends NamedMerlinObj implements ICompElement, IRestorable, IMerlinGeomSrc
{
	static final long serialVersionUID = 1L;

	/** The texture coordinate set the image is mapped with. */
	public static final String UV_SET = "uvset";

	public static final PropertyDefs<RasterImage> PROP_TYPES = new PropertyDefs<>(RasterImage.class, List.of(),
		NAME, MerlinData.VISIBILITY, MerlinData.OPACITY);

	private IImage d_image;
	private String d_filename;
	private float d_opacity = 1;
	private boolean d_visible = true;

	protected RasterImage(String filename, IImage image)
	{
		// The name is the file's last path element, e.g. "plans/level1.png" gives "level1.png";
		// with no filename the name is empty.
		super(filename != null ? new File(filename).getName() : "");
		d_filename = filename;
		d_image = image;
	}

	/** @return the transform taking image coordinates to model coordinates */
	public abstract Matrix4d getLWXform();

	/** Places the image so that the image rectangle's corners land on the given model points. */
	protected abstract void setCorners(Point3d[] corners);

	public IImage getImage()
	{
		return d_image;
	}

	public void setImage(IImage image)
	{
		// Compared by identity: another object holding the same picture still counts as a change.
		if (d_image == image)
			return;
		d_image = image;
		changedEvt();
	}

	public void setFilename(String filename)
	{
		if (Objects.equals(d_filename, filename))
			return;
		d_filename = filename;
		changedEvt();
	}

	/** @return the opacity the image is drawn with, 0 (clear) to 1 (opaque) */
	public float getOpacity()
	{
		return d_opacity;
	}

	public void setOpacity(float opacity)
	{
		// The value is stored as given; it is clamped only when drawn.
		if (d_opacity == opacity)
			return;
		d_opacity = opacity;
		changedEvt(MerlinData.OPACITY);
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible == visible)
			return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	/** @return the corners of the image rectangle in model coordinates, counterclockwise */
	public Point3d[] getCorners()
	{
		// With no image the rectangle has zero size, so all four corners land on the model point
		// of image (0, 0).
		double w = d_image != null ? d_image.getWidth() : 0;
		double h = d_image != null ? d_image.getHeight() : 0;
		Matrix4d xform = getLWXform();
		// Corner 0 is image (0, 0) and corner 1 is (w, 0); BGImage.setCorners relies on this order
		// and takes corners 0 and 1 as the bottom edge.
		return new Point3d[] {Util3D.xform(xform, new Point3d(0, 0, 0)), Util3D.xform(xform, new Point3d(w, 0, 0)),
			Util3D.xform(xform, new Point3d(w, h, 0)), Util3D.xform(xform, new Point3d(0, h, 0))};
	}

	@Override
	public IGeomNode getGeom()
	{
		if (d_image == null)
			return GeomNodeUtil.EMPTY_NODE;
		Point3d[] c = getCorners();
		// CornerUV gives texture coordinates by vertex index in the same order as the corners, so
		// UV (0, 0) lands on corner 0 and (1, 1) on corner 2.
		return GeomNodeUtil.newNode(new Quad(c[0], c[1], c[2], c[3])).initUVElements(new CornerUV());
	}

	/** Takes the placement from moved geometry (the image rectangle after a transform). */
	@Override
	public void setGeom(IGeomNode geom)
	{
		IGeomNode flat = geom.flatten();
		// Geometry that is not a single quad after flattening is ignored and the placement stays.
		if (!(flat.getLocalGeom() instanceof Quad))
			return;
		Quad q = (Quad) flat.getLocalGeom();
		// The quad's points are passed in the order getGeom built them, so p1 to p2 is the bottom
		// edge.
		setCorners(new Point3d[] {q.p1, q.p2, q.p3, q.p4});
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		if (d_image == null)
			return DisplayGeom.EMPTY;
		// E.g. opacity 0.5 gives alpha 128 (127.5 rounded); values outside 0 to 1 are clamped to 0
		// or 255.
		int alpha = Math.max(0, Math.min(255, Math.round(d_opacity * 255)));
		IMatAttrs attrs = new MatAttrs(new Texture(d_image, UV_SET, false));
		IMaterial mat = new ImageMaterial(attrs);
		// The face colour is white, so only its alpha carries the opacity.
		return new DisplayGeom(getGeom(), new IPrimProps.Face(new Color(255, 255, 255, alpha), mat, 0));
	}

	@Override
	public RasterImage clone()
	{
		return (RasterImage) super.clone();
	}

	@Override
	public Object getRestoreObj()
	{
		return clone();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if (!(obj instanceof RasterImage))
			return;
		RasterImage img = (RasterImage) obj;
		// Fields are set directly, without their own events; a single changedEvt is sent while
		// updates are paused.
		pauseUpdates();
		setName(img.getName());
		d_image = img.d_image;
		d_filename = img.d_filename;
		d_opacity = img.d_opacity;
		d_visible = img.d_visible;
		changedEvt();
		resumeUpdates();
	}

	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		// Properties are matched by identity with the PROP_TYPES constants; the value must be a
		// String, Boolean or IOpacity to match. Others are ignored.
		if (property == NAME)
			setName((String) value);
		else if (property == MerlinData.VISIBILITY)
			setVisible((Boolean) value);
		else if (property == MerlinData.OPACITY)
			setOpacity(((IOpacity) value).getValue());
	}

	@Override
	public Object getProperty(Object property)
	{
		if (property == NAME)
			return getName();
		if (property == MerlinData.VISIBILITY)
			return isVisible();
		if (property == MerlinData.OPACITY)
			return new Opacity(getOpacity());
		return NOT_SUPPORTED;
	}

	/** Maps the four corners of the rectangle to the corners of the image. */
	private static class CornerUV implements IElemSource<Point2d>
	{
		private static final long serialVersionUID = 1L;
		private static final Point2d[] UV = {new Point2d(0, 0), new Point2d(1, 0), new Point2d(1, 1), new Point2d(0, 1)};

		@Override
		public Point2d get(int primIx, IPrimitive prim, int elemIx)
		{
			// floorMod keeps every index in 0 to 3, e.g. 5 gives UV[1] and -1 gives UV[3]; a new
			// point is returned so the shared table never changes.
			return new Point2d(UV[Math.floorMod(elemIx, UV.length)]);
		}
	}

	/** The material an image is drawn with: its picture as a texture stretched over it once. */
	private static class ImageMaterial implements IMaterial, java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		private final IMatAttrs d_attrs;

		ImageMaterial(IMatAttrs attrs)
		{
			d_attrs = attrs;
		}

		@Override
		public IMatAttrs getAttributes()
		{
			return d_attrs;
		}
	}
}
