package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The occupant load factors a model offers: the published ones and those the user added. Saved
 * with the model, so added factors stay available.
 */
public class OccAreaMgr implements Serializable {
	static final long serialVersionUID = 1L;

	private List<OccArea> d_custom = new ArrayList<>();

	/**
	 * @return the published factors followed by the user's own, in the order they were added
	 */
	public List<IOccArea> getAll() {
		List<IOccArea> all = new ArrayList<>();
		// Published factors are rebuilt from the tokens on every call. Only d_custom is saved with
		// the model.
		for (PredefOccArea.Token token : PredefOccArea.Token.values())
			all.add(new PredefOccArea(token));
		all.addAll(d_custom);
		return all;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A stream that lacks the field leaves it null, so an empty list is put in its place.
		if (d_custom == null)
			d_custom = new ArrayList<>();
	}
}
