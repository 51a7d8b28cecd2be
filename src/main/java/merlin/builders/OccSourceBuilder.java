package merlin.builders;

import java.util.Iterator;

import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.stat.Urn;

/**
 * Makes new occupant sources set up with the model's defaults.
 */
public class OccSourceBuilder {

    private OccSourceBuilder() {
    }

    /**
     * Makes an occupant source on an egress component, or, when comp is null, over the region box.
     * It takes the generator's current name (the caller advances the generator) and emits
     * occupants of the default profile with the first behavior, ungrouped. The source is not added
     * to the model.
     */
    public static OccSourceObj createOccSourceObj(MerlinData md, AABox box, IEgressComp comp, INameGenerator nameGen) {
        // The name is not advanced here, so two calls without advancing the generator give the
        // same name.
        String name = nameGen.getCurrentName();
        // A component takes precedence; the box is used only when comp is null.
        OccSourceObj obj = comp != null ? new OccSourceObj(name, comp) : new OccSourceObj(name, box);

        OccProfile profile = md.profiles.DEFAULT;
        // Without a default profile, the first profile found is used. With none at all, the
        // profile distribution keeps the source's own value.
        if (profile == null) {
            profile = first(md.profiles.flatten(OccProfile.class).iterator());
        }
        if (profile != null) {
            obj.set(OccSourceObj.PROP_PROFILE_DIST, new Urn<>(profile));
        }

        // Takes the first behavior in flatten order; with none, the behavior distribution is left
        // unset.
        Behavior behavior = first(md.behaviors.flatten(Behavior.class).iterator());
        if (behavior != null) {
            obj.set(OccSourceObj.PROP_BEHAVIOR_DIST, new Urn<>(behavior));
        }

        OccGroupTypeObj noGroup = md.occGroupTypes.NO_GROUP_TYPE;
        if (noGroup != null) {
            obj.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, new Urn<>(noGroup));
        }
        return obj;
    }

    private static <T> T first(Iterator<T> it) {
        // Null when the iterator is empty.
        return it.hasNext() ? it.next() : null;
    }
}
