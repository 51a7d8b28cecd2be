/*
 * A composite of assisted evacuation teams and nested team groups that puts back a default team
 * whenever it is built with no name, reset, or loaded empty. Reset and load run between
 * pauseUpdates and resumeUpdates, so the default team is added before updates resume. New groups
 * are built as this same type, and the shared filter admits teams and such groups.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

/**
 * A composite representing a group of Assisted Evacuation Teams or individual teams
 */
public class AssistedEvacTeamComp extends Composite<AssistedEvacTeam> {
	static final long serialVersionUID = -1713272126346035603L;

    /**
     * Holds the team made by the latest addDefault call.
     */
    @SkipDep
    private AssistedEvacTeam d_default;
    
	/**
	 * Only this constructor adds a default team; the named one, used by newGroup, leaves groups
	 * empty.
	 */
	public AssistedEvacTeamComp() {
		this(Intl.intl("Assisted Evacuation Teams"));
		addDefault();
	}
	
	public AssistedEvacTeamComp(String name) {
		super(name);
	}
	
	private AssistedEvacTeam addDefault() {
		d_default = new AssistedEvacTeam();
		d_default.setProperty(AssistedEvacTeam.PROP_NAME, Intl.intl("Default Team"));
		add(d_default);
        return d_default;
	}

	private static final Predicate<ICompElement> s_filter = new TypeFilter(
			AssistedEvacTeam.class, AssistedEvacTeamComp.class);
	
	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new AssistedEvacTeamComp(name);
	}
	
	public void loadFrom(AssistedEvacTeamComp aeTeamComp) {
		pauseUpdates();
        super.loadFrom(aeTeamComp);
        // A loaded composite with no members gets a fresh default team.
        if (isEmpty())
            addDefault();
        resumeUpdates();
	}
	
	@Override
	public void loadFrom(Composite<AssistedEvacTeam> obj) {
		assert obj instanceof AssistedEvacTeamComp;
		loadFrom((AssistedEvacTeamComp)obj);
	}
	
	/**
	 * Resets this composite to its default state
	 */
	@Override
	public void reset() {
        pauseUpdates();
		super.reset();
        addDefault();
        resumeUpdates();
    }
	
	// The team name property of a group is answered with the group's name
	
	@Override
	public Object getProperty(Object property) {
		// Matched by identity against the shared property constant.
		if (property == AssistedEvacTeam.PROP_NAME)
			return getName();
		return super.getProperty(property);
	}
	
	@Override
	public String getNewGroupName() {
		return Intl.intl("Assisted Evacuation Team Group");
	}
}
