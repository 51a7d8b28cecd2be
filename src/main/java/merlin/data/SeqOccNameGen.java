package merlin.data;

import merlin.data.egress.agents.IOccNameGen;

/**
 * Numbers occupant names one after another, e.g. "00000", "00001" with an empty prefix and width
 * 5. Occupants are numbered the same whatever their gender.
 */
public class SeqOccNameGen extends SequentialNameGen implements IOccNameGen
{
	static final long serialVersionUID = 1L;

	public SeqOccNameGen(String prefix, int minNumWidth)
	{
		super(prefix, minNumWidth);
	}

	@Override
	public String nextName(boolean female)
	{
		// The gender is ignored; every occupant takes the next number of the same sequence.
		return nextName();
	}
}
