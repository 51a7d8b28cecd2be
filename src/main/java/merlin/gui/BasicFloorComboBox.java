/*
 * Shows the data tree's floors in a combo box sorted by ascending working Z. A non-null nullName
 * adds a null entry with that display name.
 */
package merlin.gui;

import java.util.List;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Predicates;

public class BasicFloorComboBox extends MerlinComboBox<Floor>
{

	private static final long serialVersionUID = 3972878896281373370L;
	private final boolean d_includeNull;

	/**
	 * @wbp.parser.constructor
	 * @param md the data tree
	 */
	public BasicFloorComboBox(MerlinData md)
	{
		this(md, null);
	}

	public BasicFloorComboBox(MerlinData md, String nullName)
	{
		super(md, Floor.class, Predicates.alwaysTrue(), (o1,o2)->o1.getWorkingZ().compareTo(o2.getWorkingZ()), new Floor[0]);
		setNullName(nullName);
		d_includeNull = nullName != null;
	}

	@Override
	protected List<Floor> getItems(MerlinData md)
	{
		List<Floor> floors = super.getItems(md);
		// Inserting at index 0 keeps the null choice above every floor.
		if (d_includeNull)
			floors.add(0, null);
		return floors;
	}
}
