package inferno.data2;

import java.io.Serializable;

/**
 * Imported geometry whose visibility in the results changes during the simulation.
 */
public class AnimatedGeom implements Serializable {
    static final long serialVersionUID = 1L;

    public final String name;
    public final String pathName;
    /**
     * The id under which the results know this geometry.
     */
    public final long resultsId;
    /**
     * Starts visible, and the simulation may hide it.
     */
    private boolean d_visible = true;

    public AnimatedGeom(String name, String pathName, long resultsId) {
        this.name = name;
        this.pathName = pathName;
        this.resultsId = resultsId;
    }

    public void setVisible(boolean visible) {
        d_visible = visible;
    }
}
