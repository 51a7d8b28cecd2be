package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * The vehicle shapes of a model, or a group of them.
 */
public class VehicleShapeComp extends Composite<VehicleShape> {
	static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> s_filter = new TypeFilter(VehicleShape.class, VehicleShapeComp.class);

	/**
	 * A newly made root starts with one vehicle shape, the default wheelchair, since the profile
	 * editor needs at least one shape to choose from. The one-argument constructor, which newGroup
	 * uses, starts empty.
	 */
	public VehicleShapeComp() {
		// The one-argument constructor runs first, so the group exists before the default is
		// added.
		this(Intl.intl("Vehicle Shapes"));
		addDefault();
	}

	private void addDefault() {
		VehicleShape shape = new VehicleShape();
		shape.setName(Intl.intl("Wheelchair"));
		add(shape);
	}

	/** Loads the shapes of a model; one that has none (saved before shapes existed) gets the default. */
	@Override
	public void loadFrom(Composite<VehicleShape> obj) {
		// Held back until the default is in place, so no update sees the shapes empty.
		pauseUpdates();
		super.loadFrom(obj);
		// Checked after the superclass load, so the default is added to the loaded contents.
		if (isEmpty())
			addDefault();
		resumeUpdates();
	}

	/** Clears the shapes and starts again with the default shape. */
	@Override
	public void reset() {
		pauseUpdates();
		super.reset();
		// Added after the superclass clears the group, which would otherwise drop it.
		addDefault();
		resumeUpdates();
	}

	public VehicleShapeComp(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new VehicleShapeComp(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Vehicle Shape Group");
	}

	/**
	 * The shape name property of a group is answered with the group's name.
	 */
	@Override
	public Object getProperty(Object property) {
		// Compared by identity, as the property keys are shared constants.
		if (property == VehicleShape.PROP_NAME)
			return getName();
		return super.getProperty(property);
	}
}
