/*
 * Holds one occupant animation: its type, matching tags, clips and allowed directions. These are
 * exposed both as typed getters and setters and as generic properties keyed by the static
 * DisplayProp constants through setProperty and getProperty. The type decides which clip data is
 * live: setType empties the lists and directions the new type does not use, and getClips returns
 * only the current type's clips. Setters compare before storing and raise a change event only on a
 * real difference. Snapshots for restore come from clone through getRestoreObj and are written
 * back field by field by restoreFrom.
 */
package merlin.data.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IFormatValue;
import merlin.data.property.PropertyDefs;
import merlin.util.StringTagsUtil;

import org.json.simple.JSONObject;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.theUtil;

public class Animation extends NamedMerlinObj implements ICompElement, IRestorable, ISurrogate {

    private static final long serialVersionUID = 1L;

    /**
     * Shown as the enum constant's displayName; no clone function is attached.
     */
    public static final DisplayProp<AnimType> TYPE = DisplayProps.build(-1969745471, AnimType.class, AnimType.IDLE, Intl.intl("Type"), Intl.intl("Defines whether this animation will play while idling or moving."))
            .attrFormatValue(v -> v.displayName)
            .attrToProp();
    /**
     * Default is an empty String set; values are shown through StringTagsUtil.format.
     */
    public static final DisplayProp<Set<String>> TAGS = DisplayProps.buildGeneric(634846507, Set.class, theUtil.emptySet(String.class), Intl.intl("Tags"),
            Intl.intl("Identifies the animation. These tags are matched against those in an occupant's profile\nto determine which animation to play."))
            .attrFormatValue(StringTagsUtil::format)
            .attrToProp();
    /**
     * Cloned with the clip's own clone and displayed as its path passed through the formatter of
     * AAnimationClip.FILE.
     */
    public static final DisplayProp<IdleAnimationClip> IDLE_CLIP = DisplayProps.build(136676565, IdleAnimationClip.class, new IdleAnimationClip(), Intl.intl("Clip"), "")
            .attrCloneValue(v -> v.clone())
            .attrFormatValue((IFormatValue<ICompElement, IdleAnimationClip>) (obj, v) -> AAnimationClip.FILE.formatValue(obj, v.getPath()))
            .attrToProp();
    /**
     * Cloning builds a new list of cloned clips, so a copy's clips can be edited alone; formatting
     * joins each clip's formatted path with a comma and no space, e.g. two clips give
     * "first,second".
     */
    public static final DisplayProp<List<MoveAnimationClip>> MOVE_CLIPS = DisplayProps.buildGeneric(-601540412, List.class, theUtil.emptyList(MoveAnimationClip.class), Intl.intl("Clips"),
            Intl.intl("Animation clips to pick between depending on the occupant's movement speed."))
            .attrCloneValue(v -> v.stream().map(MoveAnimationClip::clone).collect(Collectors.toList()))
            .attrFormatValue((IFormatValue<ICompElement, List<MoveAnimationClip>>) (obj, v) -> v.stream().map(c -> AAnimationClip.FILE.formatValue(obj, ((AAnimationClip) c).getPath())).collect(Collectors.joining(",")))
            .attrToProp();
    /**
     * Same clone and format scheme as MOVE_CLIPS, applied to turning clips.
     */
    public static final DisplayProp<List<PivotAnimationClip>> PIVOT_CLIPS = DisplayProps.buildGeneric(1021934925, List.class, theUtil.emptyList(PivotAnimationClip.class), Intl.intl("Clips"),
            Intl.intl("Animation clips to pick between depending on the occupant's turning speed."))
            .attrCloneValue(v -> v.stream().map(PivotAnimationClip::clone).collect(Collectors.toList()))
            .attrFormatValue((IFormatValue<ICompElement, List<PivotAnimationClip>>) (obj, v) -> v.stream().map(c -> AAnimationClip.FILE.formatValue(obj, ((AAnimationClip) c).getPath())).collect(Collectors.joining(",")))
            .attrToProp();
    /**
     * Cloned into a LinkedHashSet, which keeps the source set's iteration order; shown as display
     * names joined by commas.
     */
    public static final DisplayProp<Set<AnimDirection>> DIRECTION = DisplayProps.buildGeneric(1913319301, Set.class, theUtil.emptySet(AnimDirection.class), Intl.intl("Direction"),
            Intl.intl("The direction an occupant must be moving to use this animation."))
            .attrCloneValue(v -> new LinkedHashSet<>(v))
            .attrFormatValue((Function<Set<AnimDirection>, String>) v -> v.stream().map(s -> s.displayName).collect(Collectors.joining(",")))
            .attrToProp();

    /**
     * Identity of this animation; clone does not reassign it, while generateUuids replaces it.
     */
    private UUID d_uuid = UUID.randomUUID();
    private AnimType d_animType = AnimType.IDLE;
    /**
     * Starts as an immutable empty set; setTags stores the caller's set as given.
     */
    private Set<String> d_tags = Collections.emptySet();
    private IdleAnimationClip d_idleClip = new IdleAnimationClip();
    private List<MoveAnimationClip> d_moveClips = new ArrayList<>();
    private List<PivotAnimationClip> d_pivotClips = new ArrayList<>();
    private Set<AnimDirection> d_directions = Collections.emptySet();
    /**
     * The two JSON objects go through clone, restoreFrom and surrogateEquals but not setProperty
     * or getProperty, and their setters raise no change event.
     */
    private JSONObject d_extraFileProps = new JSONObject();
    private JSONObject d_extraAnimProps = new JSONObject();

    public UUID getUuid() {
        return d_uuid;
    }

    public void setUuid(UUID uuid) {
        d_uuid = uuid;
    }

    public AnimType getType() {
        return d_animType;
    }

    /**
     * An unchanged type skips everything, so no lists are cleared and no event fires.
     */
    public void setType(AnimType type) {
        if (d_animType != type) {
            pauseUpdates();
            d_animType = type;
            // Clears what the new type does not use: IDLE empties directions and both clip lists,
            // MOVE empties pivot clips, PIVOT empties move clips; e.g. MOVE to PIVOT drops all
            // move clips. These setters' events come before the TYPE event, all between
            // pauseUpdates and resumeUpdates.
            switch (type) {
            case IDLE:
                setDirections(Collections.emptySet());
                setMoveClips(Collections.emptyList());
                setPivotClips(Collections.emptyList());
                break;
            case MOVE:
                setPivotClips(Collections.emptyList());
                break;
            case PIVOT:
                setMoveClips(Collections.emptyList());
                break;
            }
            changedEvt(TYPE);
            resumeUpdates();
        }
    }

    public Set<String> getTags() {
        // Returns a read-only view over the stored set, not a copy.
        return Collections.unmodifiableSet(d_tags);
    }

    public void setTags(Set<String> tags) {
        // Equality, not identity, decides the change, so an equal new set is neither stored nor
        // reported.
        if (!d_tags.equals(tags)) {
            pauseUpdates();
            d_tags = tags;
            changedEvt(TAGS);
            resumeUpdates();
        }
    }

    public IdleAnimationClip getIdleClip() {
        return d_idleClip;
    }

    public void setIdleClip(IdleAnimationClip clip) {
        // Uses the clip's equals, which compares the playback mode and the superclass fields, so
        // an equal clip leaves the current instance in place.
        if (!d_idleClip.equals(clip)) {
            d_idleClip = clip;
            changedEvt(IDLE_CLIP);
        }
    }

    public List<MoveAnimationClip> getMoveClips() {
        return Collections.unmodifiableList(d_moveClips);
    }

    public void setMoveClips(List<MoveAnimationClip> clips) {
        // List equality is element by element in order, so reordering clips counts as a change;
        // setType passes an immutable empty list here.
        if (!d_moveClips.equals(clips)) {
            d_moveClips = clips;
            changedEvt(MOVE_CLIPS);
        }
    }

    public List<PivotAnimationClip> getPivotClips() {
        return Collections.unmodifiableList(d_pivotClips);
    }

    public void setPivotClips(List<PivotAnimationClip> clips) {
        if (!d_pivotClips.equals(clips)) {
            d_pivotClips = clips;
            changedEvt(PIVOT_CLIPS);
        }
    }

    public JSONObject getExtraAnimProps() {
        return d_extraAnimProps;
    }

    public void setExtraAnimProps(JSONObject props) {
        d_extraAnimProps = props;
    }

    public JSONObject getExtraFileProps() {
        return d_extraFileProps;
    }

    public void setExtraFileProps(JSONObject props) {
        d_extraFileProps = props;
    }

    public Set<AnimDirection> getDirections() {
        return Collections.unmodifiableSet(d_directions);
    }

    public void setDirections(Set<AnimDirection> directions) {
        // setType calls this with an empty set when switching to IDLE.
        if (!d_directions.equals(directions)) {
            pauseUpdates();
            d_directions = directions;
            changedEvt(DIRECTION);
            resumeUpdates();
        }
    }

    public List<AAnimationClip> getClips() {
        // For IDLE the single idle clip is wrapped in a one-element list; the unmodifiableList
        // wrapping for the other types widens a list of a clip subclass to a list of
        // AAnimationClip.
        switch (getType()) {
        case IDLE:
            return Collections.singletonList(getIdleClip());
        case MOVE:
            return Collections.unmodifiableList(getMoveClips());
        case PIVOT:
            return Collections.unmodifiableList(getPivotClips());
        }
        // Reached only for an AnimType constant that none of the cases above handles.
        return Collections.emptyList();
    }

    @Override
    public Animation clone() {
        // After super.clone, each content field is replaced through its DisplayProp's cloneValue,
        // giving move clips, pivot clips and directions fresh containers; the two JSON objects are
        // shared with the original, not copied.
        Animation clone = (Animation) super.clone();
        clone.setName(getName());
        clone.d_animType = TYPE.cloneValue(d_animType);
        clone.d_tags = TAGS.cloneValue(d_tags);
        clone.d_idleClip = IDLE_CLIP.cloneValue(d_idleClip);
        clone.d_moveClips = MOVE_CLIPS.cloneValue(d_moveClips);
        clone.d_pivotClips = PIVOT_CLIPS.cloneValue(d_pivotClips);
        clone.d_directions = DIRECTION.cloneValue(d_directions);
        clone.d_extraFileProps = d_extraFileProps;
        clone.d_extraAnimProps = d_extraAnimProps;
        return clone;
    }

    public void generateUuids() {
        // Changes the clips held by the current lists in place, giving the animation and every
        // clip a new random UUID.
        pauseUpdates();
        setUuid(UUID.randomUUID());
        d_idleClip.setUuid(UUID.randomUUID());
        d_moveClips.forEach(c -> c.setUuid(UUID.randomUUID()));
        d_pivotClips.forEach(c -> c.setUuid(UUID.randomUUID()));
        resumeUpdates();
    }

    @Override
    public Object getRestoreObj() {
        // The snapshot is a clone, so later edits to this object's lists and clips do not reach
        // it.
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        // Anything other than an Animation is ignored without error.
        if (!(obj instanceof Animation anim)) {
            return;
        }
        pauseUpdates();
        setName(anim.getName());
        // Fields take the snapshot's objects directly, including d_uuid, without cloning; one
        // changedEvt with no property follows instead of one event per field.
        d_uuid = anim.d_uuid;
        d_animType = anim.d_animType;
        d_tags = anim.d_tags;
        d_idleClip = anim.d_idleClip;
        d_moveClips = anim.d_moveClips;
        d_pivotClips = anim.d_pivotClips;
        d_directions = anim.d_directions;
        d_extraFileProps = anim.d_extraFileProps;
        d_extraAnimProps = anim.d_extraAnimProps;
        changedEvt();
        resumeUpdates();
    }

    /**
     * Collected from the public static properties declared on Animation; NAME, not declared here,
     * is passed in the extra array.
     */
    public static final PropertyDefs<Animation> PROPS
            = new PropertyDefs<>(Animation.class, List.of(), IPropertySet.getAllDeclaredPublicStaticProps(Animation.class), new Object[] {NAME});

    @SuppressWarnings("unchecked")
    @Override
    public <T> void setProperty(Object property, T value) {
        // Properties match by identity against the constants and an unmatched one is ignored; a
        // value of the wrong type fails at its cast with ClassCastException.
        if (property == NAME) {
            setName((String) value);
        } else if (property == TYPE) {
            setType((AnimType) value);
        } else if (property == TAGS) {
            setTags((Set<String>) value);
        } else if (property == IDLE_CLIP) {
            setIdleClip((IdleAnimationClip) value);
        } else if (property == MOVE_CLIPS) {
            setMoveClips((List<MoveAnimationClip>) value);
        } else if (property == PIVOT_CLIPS) {
            setPivotClips((List<PivotAnimationClip>) value);
        } else if (property == DIRECTION) {
            setDirections((Set<AnimDirection>) value);
        }
    }

    @Override
    public Object getProperty(Object property) {
        // Returns NOT_SUPPORTED for an unlisted property; collections come back as the getters'
        // read-only views.
        if (property == NAME) {
            return getName();
        } else if (property == TYPE) {
            return getType();
        } else if (property == TAGS) {
            return getTags();
        } else if (property == IDLE_CLIP) {
            return getIdleClip();
        } else if (property == MOVE_CLIPS) {
            return getMoveClips();
        } else if (property == PIVOT_CLIPS) {
            return getPivotClips();
        } else if (property == DIRECTION) {
            return getDirections();
        }
        return NOT_SUPPORTED;
    }

    @Override
    public PropertyDefs<Animation> getAllLocalProperties() {
        return PROPS;
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        // The options argument is not used; every call returns the same property set.
        return PROPS.props();
    }

    @Override
    public boolean surrogateEquals(Object comparable) {
        if (comparable == this) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never counts as equal.
        if (comparable == null || !comparable.getClass().equals(getClass())) {
            return false;
        }
        Animation anim = (Animation) comparable;
        // Compares all content except name and UUID, so a clone given new ids by generateUuids
        // still equals its source.
        return d_animType == anim.d_animType
                && Objects.equals(d_tags, anim.d_tags)
                && Objects.equals(d_idleClip, anim.d_idleClip)
                && Objects.equals(d_moveClips, anim.d_moveClips)
                && Objects.equals(d_pivotClips, anim.d_pivotClips)
                && Objects.equals(d_directions, anim.d_directions)
                && Objects.equals(d_extraFileProps, anim.d_extraFileProps)
                && Objects.equals(d_extraAnimProps, anim.d_extraAnimProps);
    }

}
