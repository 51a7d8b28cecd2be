// Replacement for the maker's library class thunderheadeng.geometry.manip.ManipException (not served by any registry), written from its callers.
package thunderheadeng.geometry.manip;

/** Thrown by a handle that cannot apply a move, e.g. when the new location is outside every room. */
public class ManipException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ManipException()
    {
    }
}
