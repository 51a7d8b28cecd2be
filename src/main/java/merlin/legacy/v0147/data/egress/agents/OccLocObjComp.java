package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.egress.agents.OccTargetComp;

/**
 * Group of occupant locations of files before 1.48; replaced on read by an occupant target group
 * of the same name and members (the members are already converted when it is replaced).
 */
public class OccLocObjComp extends GeomComposite<ICompElement> {
	static final long serialVersionUID = 1L;

	private OccLocObjComp() {
		super("");
	}

	private Object readResolve() throws ObjectStreamException {
		// Members are added as returned by getMembers, without copying or filtering.
		OccTargetComp comp = new OccTargetComp(getName());
		comp.addAll(getMembers());
		// The results id carries over, keeping the group's identity.
		comp.setResultsId(getResultsId());
		return comp;
	}
}
