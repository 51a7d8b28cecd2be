/*
 * Keeps the set of properties that one element type supports, built from inherited registries plus
 * extra property objects. Every property passes through add, which records it once in order, files
 * scenario-capable properties into three scenario sets, maps its key for lookup, copies dependency
 * callbacks from the inherited registries and tracks wrapper and wrapped relations for composite
 * properties. Dependencies are read back per element through streamDependencies or
 * takeDepSnapshot, and a registered dependency stream replaces the plain callback list for its
 * property. getCompositeValue and setCompositeValue read and write a composite's child values on
 * an element.
 */
package merlin.data.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

/**
 * Defines which properties an object supports.
 */
public class PropertyDefs<ObjT extends ICompElement> {
    private static final Logger LOGGER = Logger.getLogger(PropertyDefs.class.getSimpleName());

    /**
     * Element type, used in assertion messages, in toString and for the IRestorable checks on
     * wrapper and composite properties.
     */
    private final Class<ObjT> d_type;
    /**
     * Parent registries, consulted on every add to copy dependencies and wrapper status for a
     * property they also define.
     */
    private final Collection<? extends PropertyDefs<? extends ICompElement>> d_inheritProps;
    /**
     * Every supported property in insertion order; add returns early for an object already here,
     * so duplicates are ignored.
     */
    private final SequencedSet<Object> d_allProps = new LinkedHashSet<>();
    /**
     * Maps a Prop's key field, or any other property object itself, to the property; getProp reads
     * it.
     */
    private final Map<Object, Object> d_keyPropLookup = new HashMap<>();

    /**
     * Receives every scenario property that add accepts.
     */
    private final SequencedSet<IDisplayProp<?>> d_allScenarioProps = new LinkedHashSet<>();
    /**
     * Scenario properties to show; markWrappedProp removes children of composites, so only the
     * outer composite is listed.
     */
    private final SequencedSet<IDisplayProp<?>> d_displayScenarioProps = new LinkedHashSet<>();
    /**
     * Scenario properties to restore; add removes composite properties, leaving their children to
     * be restored individually.
     */
    private final SequencedSet<IDisplayProp<?>> d_storageScenarioProps = new LinkedHashSet<>();

    private final Set<Object> d_wrapperProps = new HashSet<>();
    private final Set<Object> d_wrappedProps = new HashSet<>();

    /**
     * Plain dependency callbacks per property, appended in registration order; duplicates are
     * kept.
     */
    private final Map<Prop<?>, List<DepCallback<MerlinData, ? super ObjT, ?, ?>>> d_dependencies = new LinkedHashMap<>();
    /**
     * Per-element callback producers; when a property has one, its entry in d_dependencies is not
     * used.
     */
    private final Map<Prop<?>, Function<? super ObjT, ? extends Stream<? extends DepCallback<MerlinData, ? super ObjT, ?, ?>>>> d_dependencyStreams = new LinkedHashMap<>();

    /**
     * Single-parent form; List.of rejects a null parent with a NullPointerException.
     */
    public PropertyDefs(Class<ObjT> type, PropertyDefs<? super ObjT> props, Object... allProps) {
        this(type, List.of(props), Stream.of(allProps));
    }

    public PropertyDefs(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritProps, Object... allProps) {
        this(type, inheritProps, Stream.of(allProps));
    }

    public PropertyDefs(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritProps, Collection<?> props, Object... additionalProps) {
        this(type, inheritProps, props.stream(), Stream.of(additionalProps));
    }

    /**
     * @param type the object type
     * @param inheritProps list of {@link PropertyDefs} whose properties are inherited
     * @param propStreams zero or more streams of {@link Object}s representing the additional supported properties. Elements must not be streams, collections or {@link PropertyDefs}
     */
    public PropertyDefs(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritProps, Stream<?>... propStreams) {
        // Inherited properties are streamed first, then all given streams concatenated; the
        // LinkedHashSet keeps first appearance, so a parent with a, b plus extras b, c yields a,
        // b, c.
        this(type, inheritProps, Stream.concat(inheritProps.stream().flatMap(props -> props.stream()), (Stream<?>) Stream.of(propStreams).reduce(Stream::concat).orElse(Stream.empty())).collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    public static <ObjT extends ICompElement> PropertyDefs<ObjT> explicitProps(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritProps, Stream<?>... propStreams) {
        // Unlike the constructors, only the listed properties are added; the parents are still
        // consulted for dependencies and wrapper status of those properties.
        return new PropertyDefs<>(type, inheritProps, ((Stream<?>) Stream.of(propStreams).reduce(Stream::concat).orElse(Stream.empty())).collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    private PropertyDefs(Class<ObjT> type, Collection<? extends PropertyDefs<? extends ICompElement>> inheritProps, SequencedSet<Object> allProps) {
        this.d_type = type;
        this.d_inheritProps = inheritProps;

        // Order matters: a composite must come after its children, since markWrappedProp asserts
        // that each child is already present.
        allProps.forEach(this::add);
    }

    public <PropT> PropT add(PropT newProp) {
        return add(newProp, true);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public <PropT> PropT add(PropT newProp, boolean allowScenario) {
        // With assertions enabled, this rejects streams, collections and nested registries that
        // were not flattened.
        assert !(new TypeFilter(Stream.class, Collection.class, PropertyDefs.class).test(newProp)) : String.format("%s<%s>: Unexpected property type %s.", PropertyDefs.class.getSimpleName(), d_type.getSimpleName(), formatProp(newProp));
        // A repeated add returns at once, so no scenario, key, dependency or wrapper step runs
        // twice.
        if (!d_allProps.add(newProp)) return newProp;

        // Scenario props
        if (allowScenario) ScenarioUtil.asScenarioProp(newProp).ifPresent((p) -> {
            assert p.getKey() instanceof Serializable : String.format("%s<%s>: All scenario properties must have serializable keys. Property=%s, Type=%s", PropertyDefs.class.getSimpleName(), d_type.getSimpleName(), p.getDisplayName(), p.getKey().getClass().getSimpleName());
            // Accepted scenario properties start in all three sets; the composite steps below may
            // remove them from the display or storage set.
            d_allScenarioProps.add(p);
            d_displayScenarioProps.add(p);
            d_storageScenarioProps.add(p);
        });

        // Key lookup
        Consumer<Object> mapProp = (key) -> {
            // put returns the earlier property for this key; with assertions disabled, a second
            // property on the same key silently replaces the first.
            var existing = d_keyPropLookup.put(key, newProp);
            assert existing == null : String.format("%s<%s>: Multiple properties assigned to the same key: %s.", PropertyDefs.class.getSimpleName(), d_type.getSimpleName(), key.toString());
        };
        if (newProp instanceof Prop<?> pprop) {
            mapProp.accept(pprop.key);
        } else {
            mapProp.accept(newProp);
        }

        // Dependencies
        if (newProp instanceof Prop depProp) {
            // Only the first parent with a non-empty list is copied; lists on later parents are
            // ignored. registerDependency's assertion holds because the property was added above.
            var deps = d_inheritProps.stream().map((inherit) -> inherit.getDependencies(depProp)).filter((dep) -> !dep.isEmpty()).findFirst();
            if (deps.isPresent()) {
                deps.get().forEach((dep) -> registerDependency(depProp, (DepCallback) dep));
            }
            // Likewise only the first parent with a non-null stream function supplies it.
            var optStreamDeps = d_inheritProps.stream().map((inherit) -> inherit.getDependencyStream(depProp)).filter((dep) -> dep != null).findFirst();
            if (optStreamDeps.isPresent()) {
                registerDependencyStream(depProp, optStreamDeps.get());
            }
        }

        // Composite properties are always wrappers; any other property becomes one if a parent
        // declared it so.
        if (newProp instanceof CompositeProp || d_inheritProps.stream().anyMatch((inherit) -> inherit.isWrapperProp(newProp))) {
            markWrapperProps(newProp);
        }
        if (newProp instanceof CompositeProp cprop) {
            assert IRestorable.class.isAssignableFrom(d_type) : String.format("%s must implement %s in order to restore composite properties.", d_type.getName(), IRestorable.class.getSimpleName());
            // Each child, and recursively each child of a nested composite, is marked wrapped and
            // hidden from display.
            cprop.props.forEach((childProp) -> markWrappedProp(cprop, childProp));
            d_storageScenarioProps.remove(cprop); // Don't restore composite props directly since children are also restored
        }

        return newProp;
    }

    private void markWrappedProp(CompositeProp wrapper, IDisplayProp<?> prop) {
        // Children must already be registered here, so they are added before the composite that
        // wraps them.
        assert d_allProps.contains(prop) : String.format("%s: Wrapped property must be added before registering the composite wrapper. Composite property=%s, Wrapped property=%s", this, formatProp(wrapper), formatProp(prop));
        // A scenario-marked composite requires every child to carry the scenario marker too; an
        // unmarked composite places no demand.
        assert !wrapper.testMarker(MerlinData.SCENARIO_MARKER) || prop.testMarker(MerlinData.SCENARIO_MARKER) : String.format("%s: If composite properties are marked for scenarios, their wrapped properties must be as well: Composite property=%s, Wrapped property=%s", this, formatProp(wrapper), formatProp(prop));
        d_wrappedProps.add(prop);
        d_displayScenarioProps.remove(prop); // Don't display wrapped props directly since the wrapper will be displayed
        // Grandchildren are marked with the inner composite as their wrapper, so nesting of any
        // depth is hidden from display.
        if (prop instanceof CompositeProp cprop) {
            cprop.props.forEach((childProp) -> markWrappedProp(cprop, childProp));
        }
    }

    @Override
    public String toString() {
        return String.format("%s<%s>", PropertyDefs.class.getSimpleName(), d_type.getSimpleName());
    }

    private static String formatProp(Object prop) {
        // Prop values use MerlinUtil.format; other property objects fall back to toString.
        return (prop instanceof Prop p) ? MerlinUtil.format(p) : prop.toString();
    }

    public Class<ObjT> getObjType() {
        return d_type;
    }

    /**
     * Declare properties as wrappers for composite properties.
     * @param props the properties to declare as wrappers
     * @return {@code true} if the wrapper declaration succeeded for all property values provided. A false result means one of the property values was not added to this {@link PropertyDefs}
     */
    public boolean markWrapperProps(Object... props) {
        // Properties not in this registry are skipped and make the result false, but the rest are
        // still marked; with a and an unknown x, a becomes a wrapper and false is returned.
        boolean allAdded = true;
        for (var prop : props) {
            if (!d_allProps.contains(prop)) {
                allAdded = false;
            } else {
                assert IRestorable.class.isAssignableFrom(d_type) : String.format("%s must implement %s in order to restore wrapper properties.", d_type.getName(), IRestorable.class.getSimpleName());
                d_wrapperProps.add(prop);
            }
        }
        return allAdded;
    }

    /**
     * @return {@code true} if {@code prop} is an explicitly declared wrapper property
     */
    public boolean isWrapperProp(Object prop) {
        return d_wrapperProps.contains(prop);
    }

    /**
     * @return {@code true} if {@code prop} is an explicitly declared wrapped property
     */
    public boolean isWrappedProp(Object prop) {
        return d_wrappedProps.contains(prop);
    }

    /**
     * Read-only view in insertion order.
     */
    public SequencedSet<Object> props() {
        return Collections.unmodifiableSequencedSet(d_allProps);
    }

    public Stream<Object> stream() {
        return d_allProps.stream();
    }

    public static enum ScenarioProps {ALL, DISPLAY, STORAGE}

    public SequencedSet<IDisplayProp<?>> getScenarioProps(ScenarioProps filter) {
        // The local name shadows the field; it holds whichever of the three sets the filter picks.
        var d_allScenarioProps = switch (filter) {
            case ALL -> this.d_allScenarioProps;
            case DISPLAY -> this.d_displayScenarioProps;
            case STORAGE -> this.d_storageScenarioProps;
        };

        return Collections.unmodifiableSequencedSet(d_allScenarioProps);
    }

    /**
     * Get a property based on its key, or null if the key is unrecognized
     */
    public Object getProp(Object key) {
        // With assertions disabled an unknown key just returns null.
        assert d_keyPropLookup.containsKey(key) : String.format("%s: Trying to retrieve properties associated with an unknown property key: %s. Not fixing this may lead to unknown errors in the data model.", this, key);
        return d_keyPropLookup.get(key);
    }

    /**
     * Checks whether the indicated prop is supported by this {@link PropertyDefs} object
     */
    public boolean contains(Object prop) {
        return d_allProps.contains(prop);
    }

    public CompositeProp registerCompositeScenarioProperty(IDisplayProp<?>... props) {
        // Builds a composite over the given properties, marks it scenario-supported and passes
        // this registry to attrStoreIn.
        return CompositeProps.build(props).attrMarkScenarioSupported().attrStoreIn(this);
    }

    public <T, RefT> void registerDependency(Prop<T> prop, DepCallback<MerlinData, ? super ObjT, T, RefT> dep) {
        assert d_allProps.contains(prop) : String.format("%s: Dependencies can only be registered for supported properties. Property=%s", this, formatProp(prop));

        // A list is created on the first callback for a property; later callbacks append to it.
        d_dependencies.computeIfAbsent(prop, (p) -> new ArrayList<>()).add(dep);
    }

    /**
     * Stream dependencies are used when the actual dependencies are dependent on the object fulfilling each dependency. When streaming dependencies are registered for a given <code>prop</code>, all other registered dependencies for that <code>prop</code> are ignored.
     */
    public <T, RefT> void registerDependencyStream(Prop<T> prop, Function<? super ObjT, ? extends Stream<? extends DepCallback<MerlinData, ? super ObjT, T, RefT>>> streamDeps) {
        assert d_allProps.contains(prop) : String.format("%s: Dependencies can only be registered for supported properties. Property=%s", this, formatProp(prop));

        // A second stream for the same property replaces the first.
        d_dependencyStreams.put(prop, streamDeps);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T> Stream<? extends DepCallback<MerlinData, ? super ObjT, T, ?>> streamDependencies(ObjT obj, Prop<T> prop) {
        // Uses the stream function if present, else wraps the plain list in a function; with
        // neither, the result is an empty stream.
        return (Stream) d_dependencyStreams.getOrDefault(prop, (o) -> d_dependencies.getOrDefault(prop, List.of()).stream()).apply(obj);
    }

    @SuppressWarnings("unchecked")
    protected <T> Collection<DepCallback<MerlinData, ? super ObjT, T, ?>> getDependencies(Prop<T> prop) {
        // Returns an empty list rather than null, which add's isEmpty filter relies on.
        return (Collection<DepCallback<MerlinData, ? super ObjT, T, ?>>) (Collection<?>) d_dependencies.getOrDefault(prop, List.of());
    }

    protected <T> Function<? super ObjT, ? extends Stream<? extends DepCallback<MerlinData, ? super ObjT, T, ?>>> getDependencyStream(Prop<T> prop) {
        // Returns null when no stream is registered, which add filters out.
        return (Function) d_dependencyStreams.get(prop);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void takeDepSnapshot(ObjT obj, DepList<MerlinData> deps) {
        // First pass handles plain lists, skipping properties that have a stream function.
        for (var entry : d_dependencies.entrySet()) {
            if (d_dependencyStreams.containsKey(entry.getKey())) continue;

            // Properties with no present value on the element contribute no dependencies.
            var val = obj.getNullableProp(entry.getKey());
            if (val.isPresent()) {
                for (var dep : entry.getValue()) {
                    ((DepList) deps).add(obj, val.get().val, dep);
                }
            }
        }

        for (var entry : d_dependencyStreams.entrySet()) {
            var val = obj.getNullableProp(entry.getKey());
            if (val.isPresent()) {
                // The stream function is evaluated with this element each time, so its callbacks
                // can differ between elements.
                entry.getValue().apply(obj).forEach((dep) -> ((DepList) deps).add(obj, val.get().val, dep));
            }
        }
    }

    public CompositeValue getCompositeValue(ObjT src, CompositeProp prop) {
        // Collects each child's supported value under the child's Prop.
        var props = new PropertySet();
        for (var wrapped : prop.props) {
            var wrappedVal = src.getSupportedValue(wrapped.asProp());
            props.set(wrapped.asProp(), wrappedVal);
        }
        return new CompositeValue(props);
    }

    public void setCompositeValue(ObjT src, CompositeProp prop, CompositeValue val) {
        // Updates are paused before the child writes and resumed after the last one.
        src.pauseUpdates();
        for (var wrapped : prop.props) {
            // Each child value is read from val by the child's Prop.
            src.setProp((Prop) wrapped.asProp(), val.vals().get(wrapped.asProp()));
        }
        src.resumeUpdates();
    }
}
