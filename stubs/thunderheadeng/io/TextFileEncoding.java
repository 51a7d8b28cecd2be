// Replacement for the maker's library class thunderheadeng.io.TextFileEncoding (not served by any registry), written from its callers.
package thunderheadeng.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Reading text files whose encoding is not known in advance. */
public final class TextFileEncoding
{
    /** Number of bytes looked at to guess the encoding. */
    private static final int SNIFF_BYTES = 64 * 1024;

    private TextFileEncoding()
    {
    }

    /**
     * A reader of the text in {@code in} that works out its encoding: a byte order mark (UTF-8,
     * UTF-16, UTF-32) is honoured and skipped; otherwise text with many NUL bytes on every other
     * byte is read as UTF-16, text that is valid UTF-8 as UTF-8 and anything else as
     * Windows-1252 (falling back to ISO-8859-1). Bytes that do not decode become U+FFFD instead of
     * failing.
     */
    public static BufferedReader buildEncodeSafeReader(InputStream in) throws IOException
    {
        BufferedInputStream bin = new BufferedInputStream(in, SNIFF_BYTES);
        bin.mark(SNIFF_BYTES);
        byte[] head = bin.readNBytes(SNIFF_BYTES);
        bin.reset();
        boolean complete = head.length < SNIFF_BYTES;

        Charset charset;
        int bomLength = 0;
        if (startsWith(head, 0xEF, 0xBB, 0xBF))
        {
            charset = StandardCharsets.UTF_8;
            bomLength = 3;
        }
        else if (startsWith(head, 0xFF, 0xFE, 0x00, 0x00))
        {
            charset = Charset.forName("UTF-32LE");
            bomLength = 4;
        }
        else if (startsWith(head, 0x00, 0x00, 0xFE, 0xFF))
        {
            charset = Charset.forName("UTF-32BE");
            bomLength = 4;
        }
        else if (startsWith(head, 0xFE, 0xFF))
        {
            charset = StandardCharsets.UTF_16BE;
            bomLength = 2;
        }
        else if (startsWith(head, 0xFF, 0xFE))
        {
            charset = StandardCharsets.UTF_16LE;
            bomLength = 2;
        }
        else
        {
            charset = guessWithoutBom(head, complete);
        }
        bin.skipNBytes(bomLength);
        return new BufferedReader(new InputStreamReader(bin, charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)));
    }

    private static boolean startsWith(byte[] data, int... prefix)
    {
        if (data.length < prefix.length)
        {
            return false;
        }
        for (int i = 0; i < prefix.length; i++)
        {
            if ((data[i] & 0xFF) != prefix[i])
            {
                return false;
            }
        }
        return true;
    }

    private static Charset guessWithoutBom(byte[] head, boolean complete)
    {
        int evenZeros = 0;
        int oddZeros = 0;
        for (int i = 0; i < head.length; i++)
        {
            if (head[i] == 0)
            {
                if (i % 2 == 0)
                {
                    evenZeros++;
                }
                else
                {
                    oddZeros++;
                }
            }
        }
        int pairs = head.length / 2;
        if (pairs > 0)
        {
            // ASCII text in UTF-16 has a NUL as the high byte of almost every character
            if (oddZeros > pairs * 0.4 && evenZeros < pairs * 0.05)
            {
                return StandardCharsets.UTF_16LE;
            }
            if (evenZeros > pairs * 0.4 && oddZeros < pairs * 0.05)
            {
                return StandardCharsets.UTF_16BE;
            }
        }
        if (isUtf8(head, complete))
        {
            return StandardCharsets.UTF_8;
        }
        return Charset.isSupported("windows-1252") ? Charset.forName("windows-1252") : StandardCharsets.ISO_8859_1;
    }

    /**
     * Whether {@code data} is well-formed UTF-8; when the data is only the start of the text
     * ({@code complete} false), a sequence cut off at its end is accepted.
     */
    private static boolean isUtf8(byte[] data, boolean complete)
    {
        int i = 0;
        while (i < data.length)
        {
            int b = data[i] & 0xFF;
            int extra;
            int min;
            if (b < 0x80)
            {
                i++;
                continue;
            }
            else if (b >= 0xC2 && b <= 0xDF)
            {
                extra = 1;
                min = 0x80;
            }
            else if (b >= 0xE0 && b <= 0xEF)
            {
                extra = 2;
                min = 0x800;
            }
            else if (b >= 0xF0 && b <= 0xF4)
            {
                extra = 3;
                min = 0x10000;
            }
            else
            {
                return false;
            }
            if (i + extra >= data.length)
            {
                return !complete; // runs past the end: fine only where the sample was cut off
            }
            int cp = b & (0x3F >> extra);
            for (int k = 1; k <= extra; k++)
            {
                int c = data[i + k] & 0xFF;
                if ((c & 0xC0) != 0x80)
                {
                    return false;
                }
                cp = (cp << 6) | (c & 0x3F);
            }
            if (cp < min || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF))
            {
                return false;
            }
            i += extra + 1;
        }
        return true;
    }
}
