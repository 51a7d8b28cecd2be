package merlin.actions.importgeom;

import java.util.Collection;
import java.util.Set;

import merlin.data.ImportedGeom;
import merlin.data.material.Material;
import merlin.geom.GeomUtil;

import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;

/**
 * Helpers for importing geometry.
 */
public class ImportUtil {

    private ImportUtil() {
    }

    /**
     * Adds to usedMats the model materials the geometry is shown with.
     */
    public static void getUsedMaterials(Collection<ImportedGeom> geoms, Set<Material> usedMats) {
        for (ImportedGeom geom : geoms) {
            DisplayGeom dg = geom.getDisplayGeom();
            // Geometry that is not shown, or lacks a node or display properties, has no materials
            // to collect.
            if (dg == null || dg.node == null || dg.props == null) {
                continue;
            }
            for (IMaterial mat : GeomUtil.getMaterials(dg.node, dg.props)) {
                // Only model materials are collected; other display materials are left out.
                // usedMats being a set, a material shared by several geometries is added once.
                if (mat instanceof Material) {
                    usedMats.add((Material) mat);
                }
            }
        }
    }
}
