// Stand-in for the maker's image library class thunderheadeng.image.PDFConverter (not served by
// any registry; PDF rendering is not rebuilt), written from its callers.
package thunderheadeng.image;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import thunderheadeng.util.CancelledException;

/** Turns a page of a PDF file into an image. PDF rendering is not available in this build. */
public final class PDFConverter {
    private PDFConverter() {
    }

    /**
     * @param file the file chosen
     * @param parent the parent for a page-choosing dialog
     * @return null if the file is not a PDF file (it is then to be loaded as an ordinary image)
     * @throws IOException if the file is a PDF file: PDF pages cannot be converted to images here
     */
    public static IImage convertPDFtoImage(File file, Window parent) throws IOException, CancelledException {
        if (!isPDF(file))
            return null;
        throw new IOException("PDF pages cannot be converted to images in this build: " + file.getName()
                + ". Please convert the page to a PNG or JPEG image first.");
    }

    private static boolean isPDF(File file) throws IOException {
        if (file.getName().toLowerCase().endsWith(".pdf"))
            return true;
        if (!file.isFile())
            return false;
        try (InputStream in = new FileInputStream(file)) {
            byte[] head = in.readNBytes(5);
            return Arrays.equals(head, "%PDF-".getBytes(StandardCharsets.US_ASCII));
        }
    }
}
