package merlin.legacy.v0121.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/**
 * Stair of files before 1.22 (a corridor with treads, whose doors had a plain flow rate).
 * Replaced on read by the current stair.
 */
public class EgressStair extends EgressCorridor implements Serializable {
	static final long serialVersionUID = 1L;

	private UnitDouble d_rise;
	private UnitDouble d_run;

	private EgressStair() {
	}

	private Object readResolve() throws ObjectStreamException {
		// Missing rise or run take the current tread defaults; initData then copies the settings
		// the stair shares with corridors.
		merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(getName(), getConn1(), getConn2(),
				getEdge1(), getEdge2(),
				d_rise != null ? d_rise : merlin.data.egress.geom.EgressStair.TREAD_RISE.defVal,
				d_run != null ? d_run : merlin.data.egress.geom.EgressStair.TREAD_RUN.defVal,
				getBoundary());
		initData(stair);
		return stair;
	}
}
