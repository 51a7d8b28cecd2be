/*
 * Builds an action that sets one occupant-profile property to a chosen value, starting with that
 * property's default value. A listener watches for removed model objects and checks whether the
 * chosen value refers to any of them. To check, a dependency snapshot is taken from
 * RemoveValueRef, which wraps the value in a temporary, domain-less OccProfile. For dependents
 * that are that temporary profile, a weak, replaceable link is cleared and the profile's resulting
 * value becomes VALUE; otherwise VALUE falls back to the property default.
 */
package merlin.builders;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;

public class ChangeProfilePropActionBuilder extends ABehaviorActionBuilder {

    /**
     * Kept in a field because the lambda is the object registered as an event observer.
     */
    private final IEventObserver d_updateRefsToRemovedListener;
    private final RemoveValueRef d_updateRefsToRemoved;

    public ChangeProfilePropActionBuilder(MerlinData md) {
        super(md, Filters.accept(ChangeProfileProp.PROFILE_PROP));
        set(ChangeProfileProp.VALUE, (Object)get(ChangeProfileProp.PROFILE_PROP).getDefaultVal());

        d_updateRefsToRemoved = new RemoveValueRef(this);
        d_updateRefsToRemovedListener = evts -> {
            IEventRecord<IMerlinObj> objEvts = evts.getEvents(IMerlinObj.class);
            if (objEvts.hasRemovedObjs()) {
                Set<IMerlinObj> removedObjs = objEvts.getRemovedObjs();

                // The snapshot covers every scenario but is limited to dependencies on the objects
                // just removed.
                MerlinDepSnapshot deps = new MerlinDepSnapshot(md, MerlinDepSnapshot.ALL_SCENARIOS, removedObjs);
                deps.takeSnapshot(d_updateRefsToRemoved);
                for (IMerlinObj removed: removedObjs) {
                    // The temporary profile is recognized by having no domain and carrying the
                    // fixed temporary name.
                    deps.getDependents(removed).stream()
                            .filter(dep -> dep.source instanceof OccProfile && (((OccProfile)dep.source).getDomain() == null && ((OccProfile)dep.source).getName().equals(s_tempProfName)))
                            .forEach(dep -> {
                                // Weak links that allow replacement are cleared in the temporary
                                // profile, and its remaining value is kept. Any other dependency
                                // resets VALUE to the property's default.
                                if (dep.link() == DLink.WEAK && dep.supportsReplacement()) {
                                    // Clear the reference to the removed object in the temp profile and take its resulting value
                                    OccProfile tempProf = (OccProfile)dep.source;
                                    DepCallback.IReplaceDep replDep = dep.callback.replDep();
                                    replDep.replaceDependency(md, tempProf, removed, null);

                                    IProfileProp<?, ?> prop = get(ChangeProfileProp.PROFILE_PROP);
                                    d_updateRefsToRemoved.d_props.set(ChangeProfileProp.VALUE, tempProf.getSupportedValue(prop.asProp()));
                                } else {
                                    set(ChangeProfileProp.VALUE, (Object)get(ChangeProfileProp.PROFILE_PROP).getDefaultVal());
                                }
                            });
                }
            }
        };
        MerlinApp.getAppData().getEvents().addObserver(d_updateRefsToRemovedListener);
    }

    /**
     * The fixed name that marks profiles built by RemoveValueRef, so the listener can pick them
     * out among dependents.
     */
    private static final String s_tempProfName = "TempProf_23490872341";

    /**
     * Reports the dependencies of the current VALUE by presenting it as the value of a throwaway
     * profile.
     */
    private static class RemoveValueRef implements IDirectDependent<MerlinData> {

        @SkipDep
        private final ChangeProfilePropActionBuilder d_props;

        private RemoveValueRef(ChangeProfilePropActionBuilder props) {
            d_props = props;
        }

        @Override
        public void takeDepSnapshot(DepList<MerlinData> deps) {
            IProfileProp<?, ?> prop = d_props.get(ChangeProfileProp.PROFILE_PROP);

            // A new profile is made on every snapshot, so it always reflects the current property
            // and value.
            OccProfile tempProf = new OccProfile();
            tempProf.setName(s_tempProfName);
            tempProf.setProp((IPropertySet.Prop<Object>)prop, d_props.get(ChangeProfileProp.VALUE));

            tempProf.takeDepSnapshot(deps);
        }
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        super.set(prop, val);
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        // The casts let any chosen profile property be paired with an untyped value.
        return new ChangeProfileProp<>(
                (IProfileProp<?, Object>)get(ChangeProfileProp.PROFILE_PROP),
                (Object)get(ChangeProfileProp.VALUE));
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        // Only the property choice is required; VALUE always has at least the property's default.
        return get(ChangeProfileProp.PROFILE_PROP) != null;
    }

    @Override
    protected String getName(MerlinData md) {
        // Creates a whole action only to ask for its name; mustBeLast below does the same.
        return create(md).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return create(md).mustBeLast();
    }

}
