// Replacement for the maker's library class thunderheadeng.util.FileFilters (not served by any registry), written from its callers.
package thunderheadeng.util;

import javafx.stage.FileChooser.ExtensionFilter;

/** The file type filters offered by the programs' file choosers, by extension. */
public final class FileFilters {
    private FileFilters() {
    }

    public static final ExtensionFilter EXT_FILTER_PATHFINDER = new ExtensionFilter("Model File (*.pth)", "*.pth");
    public static final ExtensionFilter EXT_FILTER_INFERNO = new ExtensionFilter("Simulator Input File (*.txt)", "*.txt");
    public static final ExtensionFilter EXT_FILTER_TEXT = new ExtensionFilter("Text File (*.txt)", "*.txt");
    public static final ExtensionFilter EXT_FILTER_ZIP = new ExtensionFilter("ZIP Archive (*.zip)", "*.zip");
    public static final ExtensionFilter EXT_FILTER_JSON = new ExtensionFilter("JSON File (*.json)", "*.json");
    public static final ExtensionFilter EXT_FILTER_CSV_OCCUPANTS = new ExtensionFilter("Occupant CSV File (*.csv)", "*.csv");
    public static final ExtensionFilter EXT_FILTER_PFR = new ExtensionFilter("Results File (*.pfr)", "*.pfr");
    public static final ExtensionFilter EXT_FILTER_GEOM = new ExtensionFilter("Geometry File (*.geom)", "*.geom");
    public static final ExtensionFilter EXT_FILTER_SMOKEVIEW = new ExtensionFilter("Smokeview File (*.smv)", "*.smv");
    public static final ExtensionFilter EXT_FILTER_FBX = new ExtensionFilter("FBX Animation (*.fbx)", "*.fbx");
    public static final ExtensionFilter EXT_FILTER_MD5ANIM = new ExtensionFilter("MD5 Animation (*.md5anim)", "*.md5anim");
    public static final ExtensionFilter EXT_FILTER_BMP = new ExtensionFilter("Bitmap Image (*.bmp)", "*.bmp");
    public static final ExtensionFilter EXT_FILTER_GIF = new ExtensionFilter("GIF Image (*.gif)", "*.gif");
    public static final ExtensionFilter EXT_FILTER_JPEG_ALL = new ExtensionFilter("JPEG Image (*.jpg, *.jpeg, *.jpe, *.jfif)", "*.jpg", "*.jpeg", "*.jpe", "*.jfif");
    public static final ExtensionFilter EXT_FILTER_PNG = new ExtensionFilter("PNG Image (*.png)", "*.png");
    public static final ExtensionFilter EXT_FILTER_PDF = new ExtensionFilter("PDF Document (*.pdf)", "*.pdf");
    public static final ExtensionFilter EXT_FILTER_TIFF = new ExtensionFilter("TIFF Image (*.tif, *.tiff)", "*.tif", "*.tiff");
    public static final ExtensionFilter EXT_FILTER_TARGA = new ExtensionFilter("Targa Image (*.tga)", "*.tga");
}
