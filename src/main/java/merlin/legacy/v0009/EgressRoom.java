/*
 * Keeps a legacy egress room readable from old streams. For streams older than VER_0006,
 * readObject rebuilds d_geometry from the deprecated imported area. fromLegacy later builds the
 * current room from the name and that model, so the upgrade must already have run during
 * deserialization.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.data.ImportedGeom;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;

@SuppressWarnings("serial")
public class EgressRoom extends AEgressComp implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	@Deprecated private ImportedGeom d_area;
	
	private Model d_geometry;
	
	@Override
	public merlin.data.egress.geom.EgressRoom fromLegacy() {
		// The deserialized Model itself is handed to the new room, and the superclass call
		// completes the conversion and returns it.
		merlin.data.egress.geom.EgressRoom room = new merlin.data.egress.geom.EgressRoom(getName(), d_geometry);
		return super.fromLegacy(room);
	}
	
	/** Reconstruct this from the old format */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The default read must come first so that d_area is populated before its faces are
		// exploded below.
		in.defaultReadObject();
		
		// check for old format and patch
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0006)){
			// A fresh model is built from the flattened local geometry of the imported area, one
			// face at a time.
			d_geometry = new Model();
				// patch in the geometry
			for (IFace face : GeomUtil.explode(d_area.getGeom().flatten().getLocalGeom(), IFace.class)){
				merlin.geom.GeomUtil.addFaceToModel(face,d_geometry,0,0.1,0.1);
			}
				// label the boundary conditions as wall
			int[] boundaryId = new int[] {1};
			for(Edge edge : d_geometry.getEdges()){
				edge.groups = boundaryId;
			}
			
				// erase the old import geometry
			d_area = null;
		}
	}
}
