// Replacement for the maker's library class thunderheadeng.io.ObjectSelection (not served by any registry), written from its callers.
package thunderheadeng.io;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Clipboard contents holding an object in a given flavor, plus a text form of it for plain-text
 * targets. When the flavor asks for a stream or bytes, the object is handed over Java-serialized.
 */
public class ObjectSelection implements Transferable
{
    private final Object d_data;
    private final String d_text;
    private final DataFlavor d_flavor;

    /**
     * @param data   the object to transfer
     * @param text   the text offered as {@link DataFlavor#stringFlavor}
     * @param flavor the flavor the object is offered in
     */
    public ObjectSelection(Object data, String text, DataFlavor flavor)
    {
        d_data = data;
        d_text = text;
        d_flavor = flavor;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        if (d_text == null)
        {
            return new DataFlavor[] { d_flavor };
        }
        return new DataFlavor[] { d_flavor, DataFlavor.stringFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for (DataFlavor f : getTransferDataFlavors())
        {
            if (f.equals(flavor))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        if (flavor.equals(d_flavor))
        {
            Class<?> repr = d_flavor.getRepresentationClass();
            if (repr.isInstance(d_data))
            {
                return d_data;
            }
            if (repr == byte[].class)
            {
                return serialize();
            }
            if (repr.isAssignableFrom(ByteArrayInputStream.class))
            {
                return new ByteArrayInputStream(serialize());
            }
        }
        else if (d_text != null && flavor.equals(DataFlavor.stringFlavor))
        {
            return d_text;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    private byte[] serialize() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(d_data);
        }
        return bytes.toByteArray();
    }
}
