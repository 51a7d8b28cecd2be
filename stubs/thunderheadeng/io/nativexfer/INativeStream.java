// Replacement for the maker's library class thunderheadeng.io.nativexfer.INativeStream (not served by any registry), written from its callers.
// PLAIN STAND-IN: the native 3D renderer is not rebuilt; this only declares what callers write.
package thunderheadeng.io.nativexfer;

/** Stream that the state of a natively mirrored object is written to for the native renderer. */
public interface INativeStream
{
    void writeInt(int v);

    void writeLong(long v);

    void writeBoolean(boolean v);

    void writeBooleans(boolean[] v);

    void writeFloat(float v);

    void writeFloats(float[] v);

    void writeString(String v);
}
