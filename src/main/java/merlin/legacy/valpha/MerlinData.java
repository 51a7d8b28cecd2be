package merlin.legacy.valpha;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.ImportedGeom;
import merlin.data.MerlinSelectionModel;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;

import thunderheadeng.gui.Mediator;
import thunderheadeng.units.UnitDouble;

/**
 * MerlinData is the model data for the app. Mediator means a change to any
 * property of MerlinData fires a property changed.
 */
public class MerlinData extends Mediator implements Serializable, IMerlinObj
{
	// UID
	public static final long serialVersionUID = 1L;

	// Composites: Geometry
	public Composite<ImportedGeom> sceneGeom;

	// Composites: Egress
	public Composite<IEgressComp> navMesh;

	// Properties: Egress
	public EgressAgentComp agents;

	// Data managers
	public INameGenerator roomNameGen;
	public INameGenerator doorNameGen;
	public IOccNameGen occNameGen;
	public MerlinSelectionModel selection;
	public SimParams simParams;


	private Object readResolve() throws ObjectStreamException
	{
		// Deserialization returns this new-format model instead of the legacy object, so the
		// fields below are copied or converted rather than kept.
		merlin.data.MerlinData md = new merlin.data.MerlinData(false);

		// top level geometry
		md.sceneGeom = convertToGeomComp(sceneGeom);

		// data objects
		md.selection = selection;
		md.simParams = simParams;
		md.occNameGen = occNameGen;
		md.roomNameGen = roomNameGen;
		// doorNameGen is not carried over to the new model.
		md.agents = agents;

		// navigation mesh
		for (IEgressComp comp : navMesh.getDeepMembers(IEgressComp.class)) {
			// A stair spans two floors, so it is filed by the height of its bottom door rather
			// than by its bounds.
			if (comp instanceof EgressStair) {
				// z = min floor height
				double z = ((EgressStair) comp).getBottomDoor().getEdge().p1.z;
				getFloor(md, z).add(comp);
			} else {
				// z = min elevation of comp
				double lowestZ = comp.getBounds().getMinZ();
				// Any other component goes on the floor matching its lowest point; a new floor is
				// created when none matches.
				getFloor(md, lowestZ).add(comp);
			}
		}

		return md;
	}



	// CLONING
	//--------------------------------------------

	@Override
	public Object clone()
	{
		// A legacy object exists only until readResolve replaces it, so cloning is not expected;
		// with assertions disabled this returns null.
		assert false;
		return null;
	}

	@Override
	public boolean changedEvt(Object... changes)
	{
		return false;
	}



	// COMPOSITE
	//--------------------------------------------

	@Override
	public boolean isComposite()
	{
		return false;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		return null;
	}



	// CHILD
	//--------------------------------------------

	@Override
	public void setDomain(merlin.data.MerlinData owner,
			IMerlinObj parent)
	{ // do nothing
	}

	@Override
	public merlin.data.MerlinData getDomain()
	{
		return null;
	}

	@Override
	public void setDomain(merlin.data.MerlinData owner)
	{ // do nothing
	}



	// HELPER METHODS
	//--------------------------------------------

	/**
	 * Get the floor the object belongs on. The floor based on elevation.
	 */
	private Floor getFloor(merlin.data.MerlinData md, double loc)
	{
		return getFloor(md, new UnitDouble(loc, Geometry.LENGTH_UNIT));
	}

	/**
	 * Get the floor the object belongs on. The floor based on elevation.
	 */
	private Floor getFloor(merlin.data.MerlinData md, UnitDouble loc)
	{
		// Looks up an existing floor for the elevation first, so components at the same height
		// share one floor rather than each adding a duplicate.
		Floor floor = md.floors.getFloor(loc);
		if (floor == null) {
			floor = new Floor(loc);
			md.floors.add(floor);
		}
		return floor;
	}

	private GeomComposite<ICompElement> convertToGeomComp(
			Composite<? extends ICompElement> comp)
	{
		GeomComposite<ICompElement> newcomp = new GeomComposite<>(
				comp.getName());
		// Recurses through nested composites so the whole tree is rebuilt as GeomComposites; leaf
		// members are reused as they are, not copied.
		for (ICompElement member : comp.getMembers()) {
			if (member instanceof Composite) {
				newcomp.add(
						convertToGeomComp((Composite<? extends ICompElement>) member));
			} else {
				newcomp.add(member);
			}
		}
		return newcomp;
	}
}
