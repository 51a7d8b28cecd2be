package merlin.legacy.v0013.data.image;

/**
 * Old background image; read back, like any old image, as a current background image.
 */
public class BGImage extends RasterImage {
	/**
	 * Read through RasterImage, whose inherited readResolve makes the replacement.
	 */
	static final long serialVersionUID = 1L;
}
