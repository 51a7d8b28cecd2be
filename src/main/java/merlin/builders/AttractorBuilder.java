/*
 * Gathers property values for a new attractor, checks them, and adds a named copy to the model as
 * one undoable step. The constructor seeds a wait-at-attractor behavior and a constant one-minute
 * wait, and registers for events so that removing the chosen behavior falls back to that default.
 * create validates first, builds the attractor from the current values, and then runs an operation
 * through UIHook. Under a write lock, that operation names the attractor, appends it, and resolves
 * its tag filter. It fires COMPLETED afterwards.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.tag.TagsUtil;
import merlin.gui.StrTagsEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.value.PopupValEditor;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.theUtil;

public class AttractorBuilder extends MerlinProps implements IEventObserver {
    /**
     * A marker object passed to firePropChanged to tell listeners that a create call has finished.
     */
    public static final Object COMPLETED = new Object();

    /**
     * The room the attractor sits in, null by default; isValid requires it whenever the attractor
     * needs a location.
     */
    public static final IPropertySet.Prop<IEgressOccupiable> ROOM = new IPropertySet.Prop<>(6435503, null);

    /**
     * Keeps the occupant tag filter as plain strings while editing. It reuses the attractor
     * filter's key, name and description, and create later converts the strings to tag objects.
     */
    public static final DisplayProp<ObjsFilter<String>> OCC_TAG_FILTER = DisplayProps.buildGeneric(
            Attractor.OCC_TAG_FILTER.key, (Class<ObjsFilter<String>>) (Class<?>) ObjsFilter.class, ObjsFilter.acceptAll(String.class),
            Attractor.OCC_TAG_FILTER.name, Attractor.OCC_TAG_FILTER.desc)
            .attrValEditor((md, inline) -> {
                // A supplier, so each request builds a new editor.
                Supplier<IValEditor<ObjsFilter<String>>> getEditor = () -> new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(null, String.class, new StrTagsEditor(true)));
                // Outside inline editing, the filter editor opens in a popup whose HTML summary
                // uses the same format(30) text as the displayed value.
                if (!inline) {
                    return new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Allow Occupants with Tags"), getEditor, v -> v.format(30));
                }
                return getEditor.get();
            })
            .attrFormatValue((Function<ObjsFilter<String>, String>) v -> v.format(30))
            .attrToProp();

    public AttractorBuilder(MerlinData md) {
        set(Attractor.BEHAVIOR, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        set(Attractor.WAIT_TIME, new ConstantCurve(new UnitDouble(1.0, NonSI.MINUTE)));

        md.getEvents().addObserver(this);
    }

    /**
     * The pause/resume pair groups the three location values into one update.
     */
    public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc) {
        pause();
        set(ROOM, room);
        set(Attractor.LOCATION, loc);
        set(Attractor.ROOM_NORMAL, roomNormal);
        resume();
    }

    public boolean isValid() {
        if (get(Attractor.BEHAVIOR) == null) {
            return false;
        }
        if (Attractor.requiresLocation(this)) {
            if (get(ROOM) == null) {
                return false;
            }
        }
        // ROOMS awareness without any rooms is incomplete, just as in the assist action builder.
        if (get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS) {
            if (get(Attractor.ROOMS).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void update(Events events) {
        // Only the current behavior matters; if it was removed, the default wait-at-attractor
        // behavior replaces it.
        if (events.getEvents(Behavior.class).getRemovedObjs().contains(get(Attractor.BEHAVIOR))) {
            set(Attractor.BEHAVIOR, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        }
    }

    public void create(Component c) {
        // An incomplete builder makes create return with no operation run and no COMPLETED fired.
        if (!isValid()) {
            return;
        }

        // Built outside the operation, so it captures the builder's values at the moment of the
        // call.
        Attractor attr = createAttractor();
        AMerlinOp op = new AMerlinOp() {

            @Override
            public void run(MerlinApp app, MerlinData md) {
                try (MerlinData.WriteLock _lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("New Trigger"));

                    // Reads the current generated name and then advances the generator, so the
                    // next attractor gets a new name.
                    String name = md.attractorsNameGen.getCurrentName();
                    md.attractorsNameGen.nextName();
                    attr.setName(name);

                    // Inserting at the member count appends the attractor to the end of the list.
                    AddObject.add(md, md.attractors, md.attractors.getMembers().size(), Collections.singleton(attr));

                    ObjsFilter<String> strTagsFilter = AttractorBuilder.this.get(OCC_TAG_FILTER);
                    // Turns the string filter into tag objects in the model, creating missing tags
                    // inside the same undo step.
                    attr.set(Attractor.OCC_TAG_FILTER, new ObjsFilter<>(strTagsFilter.mode, strTagsFilter.rejected, TagsUtil.getOrCreateTags(strTagsFilter.objects, md)));

                    Undo.end(md);
                }
            }
        };
        UIHook.run(c, "AttractorBuilder.create", op, 4);

        firePropChanged(COMPLETED);
    }

    public Attractor createAttractor() {
        // "temp" is a placeholder; the operation in create renames the attractor before adding it.
        Attractor attr = new Attractor("temp");
        attr.setLocation(get(ROOM), get(Attractor.ROOM_NORMAL), get(Attractor.LOCATION));
        // Copies every plain property that Attractor declares from this builder onto the new
        // attractor.
        for (IPropertySet.Prop prop: theUtil.filter(Attractor.PROPS.props(), IPropertySet.Prop.class)) {
            attr.set(prop, get(prop));
        }
        return attr;
    }
}
