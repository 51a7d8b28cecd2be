package merlin.io.inferno;

import java.util.List;

import merlin.geom.IMerlinDispProps;

/**
 * A model component that takes part in the simulation's navigation mesh.
 */
public interface IInfernoComp
{
	/**
	 * Adds the geometry the component contributes to the navigation mesh: its walkable faces,
	 * walls and doors.
	 *
	 * @param geoms receives the geometry
	 * @param dprops the display settings, for the colors and materials of the results
	 */
	void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops);
}
