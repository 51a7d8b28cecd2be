package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Color4f;

/**
 * An obstacle over part of the mesh (the triangles it covers) that slows or stops the occupants on
 * it while its speed modifier impedes. It may also keep new occupants from being placed there.
 */
public class Blockage implements Serializable {
    /**
     * Changing this value makes copies serialized under the old value unreadable.
     */
    static final long serialVersionUID = 1L;

    /** How the results show the blockage; in the same order as the model's display types. */
    public enum DisplayType {
        NONE,
        SIMPLE,
        CAD_GEOM;
    }

    public final int id;
    public final String name;
    public final long resultsId;
    /** Ids of the mesh triangles the blockage covers. */
    public final int[] triids;
    public final DisplayType displayType;
    public final Material material;
    public final Color4f color;
    /** Results id of the imported geometry shown for it, or -1. */
    public final long cadGeomId;
    /**
     * Fixed at construction; there is no setter.
     */
    private final boolean d_preventOccPlacement;

    /**
     * A new blockage starts with the identity modifier and inactive (d_active false), so it takes
     * no part until setActive(true).
     */
    private SpeedModifier d_speedModifier = SpeedModifier.IDENTITY;
    private boolean d_active;
    /**
     * Infinity here means "not known to unblock", not "not blocking".
     */
    private double d_unblockTime = Double.POSITIVE_INFINITY;

    /**
     * @return the simulation time a blocking blockage is known to stop blocking (removed or given
     *         a speed modifier that lets occupants move), or infinity when it is not known to.
     */
    public double getUnblockTime() {
        return d_unblockTime;
    }

    /** Sets the time the blockage stops blocking (infinity: never). */
    public void setUnblockTime(double t) {
        d_unblockTime = t;
    }

    public Blockage(int id, String name, long resultsId, int[] triids, DisplayType displayType, Material material,
            Color4f color, long cadGeomId, boolean preventOccPlacement) {
        this.id = id;
        this.name = name;
        this.resultsId = resultsId;
        // The array is stored as given, so changing it afterwards changes the triangles the
        // blockage covers.
        this.triids = triids;
        this.displayType = displayType;
        this.material = material;
        this.color = color;
        this.cadGeomId = cadGeomId;
        d_preventOccPlacement = preventOccPlacement;
    }

    /** Registers the blockage with the triangles it covers. */
    public void attach(Mesh mesh) {
        // Every id must be a valid index into the mesh's triangles, else this throws
        // ArrayIndexOutOfBoundsException.
        for (int ix : triids)
            mesh.getTris()[ix].addBlockage(this);
    }

    public boolean getPreventOccPlacement() {
        return d_preventOccPlacement;
    }

    public SpeedModifier getSpeedModifier() {
        return d_speedModifier;
    }

    public void setSpeedModifier(SpeedModifier mod) {
        d_speedModifier = mod;
    }

    /** @return whether the blockage currently takes part in the simulation (it impedes). */
    public boolean isActive() {
        return d_active;
    }

    public void setActive(boolean active) {
        d_active = active;
    }

    @Override
    public String toString() {
        return "Blockage[" + name + "]";
    }
}
