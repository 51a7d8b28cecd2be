/*
 * Computes and applies per-object scenario overrides of display and storage properties, and walks
 * scenarios and their variations for simulation runs. Composite props are expanded to their leaf
 * storage props through toStorage, or collapsed one level to their direct wrapper through
 * getWrappedProps for display. MixedOverrideState separates storage props overridden on every
 * selected object from those overridden on only some, and applyScenarioOverrideState writes such a
 * state back under the write lock as one undo action. forEachScenarioActivated activates each
 * scenario through md.ui and restores the previously active one afterwards, even when the consumer
 * stops early or throws. Output directories and variation keys are derived from scenario names and
 * variation counts.
 */
package merlin.data.scenario;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.MerlinData.WriteLock;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.property.CompositeProp;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs.ScenarioProps;
import merlin.data.scenario.ScenarioRoot.ScenarioValue;
import merlin.util.MerlinUtil;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ScenarioUtil
{
    
    /**
     * Compares display names case-insensitively, so props whose names differ only by case compare
     * equal and keep their input order, since List.sort is stable.
     */
    public static final Comparator<IDisplayProp<?>> PROP_SORTER = (o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
    
    /**
     * Sorts the input properties by their display name
     */
    public static List<IDisplayProp<?>> sortAvailableDisplayProps(Set<IDisplayProp<?>> props)
    {
        // Copies the set into a new list so that sorting leaves the caller's set untouched and the
        // caller may modify the result.
        List<IDisplayProp<?>> allProps = new ArrayList<>(props);
        allProps.sort(PROP_SORTER);
        return allProps;
    }
    
    public static List<IDisplayProp<?>> getSortedAvailableDisplayProps(ICompElement obj)
    {
        return sortAvailableDisplayProps(getSupportedScenarioProps(obj, ScenarioProps.DISPLAY));
    }
    
    /**
     * Sort scenarios by name, default scenario first.
     */
    public static final Comparator<Scenario> SCENARIO_SORTER = (o1, o2) -> {
        // The default check comes first so the default scenario sorts ahead of every named one,
        // whatever its name; the NAME property is cast to String and must be non-null, or the cast
        // or compare throws.
        if (o1.isDefault()) return -1;
        else if (o2.isDefault()) return 1;
        else
        {
            // Sort by name
            String n1 = (String) o1.getProperty(Scenario.NAME);
            String n2 = (String) o2.getProperty(Scenario.NAME);
            return n1.compareToIgnoreCase(n2);
        }
    };
    
    /**
     * True when the active scenario overrides prop on obj directly, through any sub-prop of a
     * CompositeProp (checked recursively, so nested composites count), or on any descendant
     * element when obj is composite. The default scenario never counts as overriding, and a null
     * obj gives false.
     */
    public static boolean isLabelActiveOverride(MerlinData md, ICompElement obj, Object prop)
    {
        Scenario active = md.scenarios.getActive();
        if (active.isDefault() || obj == null) return false;
        
        // Check for local overrides
        boolean locallyOverriden = active.isOverridden(obj, prop)
                || prop instanceof CompositeProp cprop && cprop.props.stream().anyMatch(p -> isLabelActiveOverride(md, obj, p));
        if (locallyOverriden)
        {
            return true;
        }
        // Check for child overrides if we are a composite
        if (obj.isComposite())
        {
            // Recurses into each child with the same prop; children that are not ICompElement are
            // skipped.
            for (IMerlinObj child : obj.getChildren())
            {
                if (child instanceof ICompElement celem && isLabelActiveOverride(md, celem, prop))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Flattens objs to ICompElements, skips those without scenario support, and returns true at
     * the first object and prop pair found overridden; the early default check avoids the
     * flattening entirely.
     */
    public static boolean isLabelActiveOverride(MerlinData md, Collection<? extends ICompElement> objs, Collection<?> props)
    {
        Scenario active = md.scenarios.getActive();
        if (active.isDefault()) return false;
        
        for (ICompElement obj : MerlinUtil.flatten(objs, ICompElement.class))
        {
            if (!getScenariosSupported(obj))
            {
                continue;
            }
            for (Object prop : props)
            {
                if (isLabelActiveOverride(md, obj, prop))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * {@code true} IFF the labeled props list contains one of the mixed props
     */
    public static boolean isMixedOverrides(MixedOverrideState state, Collection<Object> props)
    {
        if (props == null) return false;
        // Composites in props are expanded to leaf storage props before testing membership, so
        // state.mixed must be in storage form; entries that are not IDisplayProp are ignored.
        // Example: props holds composite C wrapping a and b, mixed is {b}, so the result is true.
        return !state.mixed().isEmpty() && toStorage(props.stream()
            .filter(p -> p instanceof IDisplayProp<?>)
            .map(p -> (IDisplayProp<?>)p))
            .anyMatch(state.mixed()::contains);
    }

    /**
     * Create an ordered map of all unwrapped props and the most direct wrapping composite
     */
    private static Map<Object, CompositeProp> getWrappedProps(Collection<? extends IDisplayProp<?>> supportedDisplayProps)
    {
        // Walks breadth-first, mapping each sub-prop to the composite that directly contains it;
        // top-level props become keys only when some composite contains them. If a prop sits under
        // two composites, the later put wins. Example: C1{a, C2{b}} gives a→C1, C2→C1, b→C2.
        Map<Object, CompositeProp> wrappedProps = new LinkedHashMap<>();
        Deque<Object> propStack = new ArrayDeque<>(supportedDisplayProps);
        while (!propStack.isEmpty())
        {
            Object prop = propStack.removeFirst();
            if (prop instanceof CompositeProp cprop)
            {
                cprop.props.forEach(p -> wrappedProps.put(p, cprop));
                propStack.addAll(cprop.props);
            }
        }
        return wrappedProps;
    }

    /**
     * overrides holds props overridden for every selected object and mixed holds those overridden
     * for only some; as built by getScenarioOverrideState the two sets are disjoint.
     */
    public static record MixedOverrideState(Set<IDisplayProp<?>> overrides, Set<IDisplayProp<?>> mixed)
    {
        public static final MixedOverrideState EMPTY = new MixedOverrideState(Collections.emptySet(), Collections.emptySet());

        /**
         * Translate the overrides and mixed labels into the props used for aggregate display.
         * Each wrapped prop is replaced by its directly wrapping CompositeProp.
         */
        public MixedOverrideState toDisplay(Collection<? extends IDisplayProp<?>> supportedDisplayProps)
        {
            Map<Object, CompositeProp> wrappedProps = getWrappedProps(supportedDisplayProps);
            // With no composites among the supported props there is nothing to collapse, so the
            // same instance is returned.
            if (wrappedProps.isEmpty()) return this;

            Function<Set<IDisplayProp<?>>, Set<IDisplayProp<?>>> toDisplay = set -> {
                // Checked only with assertions enabled: whenever a wrapped prop is in the set,
                // every sibling in its direct composite is too, so composites are expected to be
                // overridden as a whole.
                assert set.stream()
                            .filter(p -> wrappedProps.containsKey(p))
                            .map(p -> wrappedProps.get(p))
                            .allMatch(p -> set.containsAll(p.props))
                            ;
                // Replaces each prop by its direct wrapper and lets the set merge siblings, e.g.
                // {a, b} under C becomes {C}. Only one level collapses: b under C2 under C1
                // becomes C2, not C1.
                return set.stream()
                            .map(p -> {
                                CompositeProp cprop = wrappedProps.get(p);
                                return cprop != null ? cprop : p;
                            })
                            .collect(Collectors.toSet())
                            ;
            };

            return new MixedOverrideState(toDisplay.apply(overrides), toDisplay.apply(mixed));
        }

        /**
         * Translate the overrides and mixed labels to the lowest-level props used for saving.
         */
        public MixedOverrideState toStorage()
        {
            // Expands every composite recursively down to its non-composite props in both sets.
            return new MixedOverrideState(ScenarioUtil.toStorage(overrides), ScenarioUtil.toStorage(mixed));
        }
    }

    @FunctionalInterface
    public static interface ScenarioConsumer<TError extends Throwable, TError2 extends Throwable>
    {
        /**
         * Returning true moves on to the next scenario and false stops; index is zero-based, total
         * is the collection size, and isPreviouslyActive marks the scenario active before
         * iteration. The two type parameters let callers propagate up to two checked exception
         * types.
         */
        public boolean accept(Scenario scenario, int index, int total, boolean isPreviouslyActive)
                throws TError, TError2;
    }
    
    public static Stream<? extends IDisplayProp<?>> toStorage(Stream<? extends IDisplayProp<?>> stream)
    {
        // Recursively replaces each composite with its leaf props in their listed order;
        // non-composite props pass through unchanged.
        return stream.flatMap(p -> p instanceof CompositeProp cprop
                ? toStorage(cprop.props.stream())
                : Stream.of(p));
    }

    public static Set<IDisplayProp<?>> toStorage(Collection<? extends IDisplayProp<?>> objs)
    {
        // The LinkedHashSet drops duplicate leaves reached through several composites while
        // keeping first-seen order.
        return toStorage(objs.stream()).collect(Collectors.toCollection(() -> new LinkedHashSet<>()));
    }

    public static Set<IDisplayProp<?>> getSupportedScenarioProps(ICompElement obj, ScenarioProps filter)
    {
        return obj.getSupportedScenarioProps(filter);
    }

    public static boolean getScenariosSupported(Object obj)
    {
        // Objects that are not ICompElement, null included, report no scenario support.
        return obj instanceof ICompElement celem && getScenariosSupported(celem);
    }

    public static boolean getScenariosSupported(ICompElement obj)
    {
        return obj.getScenariosSupported();
    }

    public static Optional<IDisplayProp<?>> asScenarioProp(Object prop)
    {
        // Present only for an IDisplayProp that carries the scenario marker; anything else yields
        // empty.
        return prop instanceof IDisplayProp<?> nprop && nprop.testMarker(MerlinData.SCENARIO_MARKER) ? Optional.of(nprop) : Optional.empty();
    }

    public static Set<IDisplayProp<?>> getSupportedScenarioProps(Collection<? extends ICompElement> objs, ScenarioProps filter)
    {
        // Union of the props supported by every flattened object, collected into an unordered set.
        Collection<ICompElement> flattenedObjs = MerlinUtil.flatten(objs, ICompElement.class);
        return flattenedObjs.stream()
                .flatMap(obj -> getSupportedScenarioProps(obj, filter).stream())
                .collect(Collectors.toSet())
                ;
    }

    /**
     * Returns which storage props are overridden in the scenario for all the objects,
     * and which are overridden for only some of them
     */
    public static MixedOverrideState getScenarioOverrideState(Scenario scenario, Collection<? extends ICompElement> objs)
    {
        // The default scenario has no overrides, so the shared empty state is returned.
        if (scenario.isDefault()) return MixedOverrideState.EMPTY;
        // Identity sets, so props are matched by reference rather than equals.
        IdentityHashSet<IDisplayProp<?>> overriddenProps = new IdentityHashSet<>();
        IdentityHashSet<IDisplayProp<?>> nonOverriddenProps = new IdentityHashSet<>();
        for (ICompElement obj : MerlinUtil.flatten(objs, ICompElement.class))
        {
            for (IDisplayProp<?> prop : getSupportedScenarioProps(obj, ScenarioProps.STORAGE))
            {
                if (scenario.isOverridden(obj, prop))
                {
                    overriddenProps.add(prop);
                }
                else
                {
                    nonOverriddenProps.add(prop);
                }
            }
        }
        // Always overridden is overridden minus not-overridden, and mixed is their intersection.
        // Example: X and Y both support p and q, p is overridden on both and q only on X, giving
        // overrides {p} and mixed {q}; props overridden nowhere land in neither set.
        IdentityHashSet<IDisplayProp<?>> alwaysOverriddenProps = new IdentityHashSet<>(overriddenProps);
        alwaysOverriddenProps.removeAll(nonOverriddenProps);
        IdentityHashSet<IDisplayProp<?>> mixedProps = new IdentityHashSet<>(nonOverriddenProps);
        mixedProps.retainAll(overriddenProps);
        return new MixedOverrideState(alwaysOverriddenProps, mixedProps);
    }

    /**
     * Find the set of storage props related to the given storage props.
     * 
     * This set includes:
     * <ul>
     * <li>the input storage props that are not wrapped in any composite</li>
     * <li>all storage props of the highest-level composites wrapping the other input props</li>
     * </ul>
     */
    public static Set<? extends IDisplayProp<?>> getRelatedStorageProps(Collection<? extends ICompElement> objs, Collection<? extends IDisplayProp<?>> storageProps)
    {
        // Create a map of all the possible composites for each storage prop
        Map<Object, List<CompositeProp>> allWrappedProps = new IdentityHashMap<>();
        // Builds, for each prop, the list of composites directly wrapping it across all objects;
        // the same composite is added once per object supporting it, and visitedComposites filters
        // those repeats later.
        for (ICompElement obj : MerlinUtil.flatten(objs, ICompElement.class))
        {
            Set<IDisplayProp<?>> dispProps = getSupportedScenarioProps(obj, ScenarioProps.DISPLAY);
            // Create an ordered map of all child props and the most direct wrapping composite
            Map<Object, CompositeProp> wrappedProps = getWrappedProps(dispProps);
            for (Entry<Object, CompositeProp> entry : wrappedProps.entrySet())
            {
                allWrappedProps.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
            }
        }
        // Find the list of all composites
        Set<IDisplayProp<?>> result = new LinkedIdentityHashSet<>();
        Set<CompositeProp> visitedComposites = new IdentityHashSet<>();
        // Unwrapped input props go into the result as they are; wrapped ones are walked upward
        // through every wrapper chain until composites with no parent are reached.
        for (IDisplayProp<?> prop : storageProps)
        {
            // Check if this prop is wrapped in anything
            List<CompositeProp> wrappers = allWrappedProps.get(prop);
            // If not, then we are the highest level
            if (wrappers == null)
            {
                result.add(prop);
                continue;
            }
            // If so, iterate recursively looking for the topmost one
            Deque<CompositeProp> open = new ArrayDeque<>(wrappers);
            while (!open.isEmpty())
            {
                CompositeProp cprop = open.removeFirst();
                // See what wraps this one
                List<CompositeProp> parents = allWrappedProps.getOrDefault(cprop, List.of());
                // If this is at the top level, then return all the storage props within this one
                if (parents.isEmpty())
                {
                    // Avoid adding duplicates
                    if (visitedComposites.add(cprop))
                    {
                        // Each topmost composite contributes all its leaf storage props, once only
                        // thanks to visitedComposites.
                        toStorage(Stream.of(cprop)).forEach(result::add);
                    }
                }
                // If this is not at the top level, then go up another level and try again
                else
                {
                    open.addAll(parents);
                }
            }
        }
        // Example: composites C1{C2{a, b}, c} with input {a, d}, d unwrapped: a climbs to C1
        // adding a, b, c, then d is added, giving {a, b, c, d} in that order.
        return result;
    }

    /**
     * Apply the scenario override state to all the objects.
     * Mixed props keep their currently active overrides.
     */
    public static void applyScenarioOverrideState(MerlinData md, Scenario scenario, Collection<? extends ICompElement> objs, MixedOverrideState storageState)
    {
        // The default scenario cannot hold overrides, so nothing is applied.
        if (scenario.isDefault()) return;
        // Reading the current overrides and writing the new ones under one write lock keeps them
        // from changing in between.
        try (@SuppressWarnings("unused") WriteLock $lock = md.lockWrite())
        {
            Collection<ICompElement> modObjs = MerlinUtil.flatten(objs, ICompElement.class);
            List<Pair<ICompElement, Set<IDisplayProp<?>>>> modVals = new ArrayList<>(modObjs.size());
            for (ICompElement obj : modObjs)
            {
                Set<IDisplayProp<?>> supportedOverrides = getSupportedScenarioProps(obj, ScenarioProps.STORAGE);
                // The new set keeps the overrides from streamActiveOverrides for obj that are
                // mixed and adds the state's overrides the object supports; any existing override
                // in neither set is dropped.
                Set<IDisplayProp<?>> newScenarioOverrides = Stream.concat(md.scenarios.streamActiveOverrides(obj)
                        .filter(storageState.mixed()::contains),
                        storageState.overrides().stream()
                        .filter(supportedOverrides::contains))
                        .collect(Collectors.toCollection(IdentityHashSet::new));
                // Objects whose custom props in scenario already equal the new set are skipped, so
                // no undo entry is made when nothing changes.
                IdentityHashSet<? extends IDisplayProp<?>> existingOverrides = scenario.streamCustomProps(obj).collect(Collectors.toCollection(IdentityHashSet::new));
                // Only record objects whose overrides change
                if (!existingOverrides.equals(newScenarioOverrides))
                {
                    modVals.add(new Pair<>(obj, newScenarioOverrides));
                }
            }
            // Returning here still releases the write lock through try-with-resources.
            if (modVals.isEmpty()) return;
            List<String> categoryNames = theUtil.map(modVals, p -> EntryPointFactory.get(p.v1).getCategoryName(md, p.v1));
            final String actionName;
            // The action title names the category only when every modified object shares the same
            // one; otherwise the generic title is used.
            if (theUtil.isUniform(categoryNames))
            {
                actionName = String.format(Intl.intl("Edit Scenario Setup for %s"), categoryNames.iterator().next());
            }
            else
            {
                actionName = Intl.intl("Edit Scenario Setup");
            }
            // begin and end bracket every setOverrides call so the whole edit is one undoable
            // action.
            Undo.begin(actionName);
            {
                // Map.of with only this scenario replaces its override set for the object.
                modVals.stream().forEach(p -> md.scenarios.setOverrides(md, p.v1, Map.of(scenario, p.v2)));
            }
            Undo.end(md);
        }
        
    }
    
    /**
     * Activate the given scenarios in series and invoke the operation
     * @param consumer the operation to apply, if true the next scenario is attempted, otherwise stop
     */
    public static <TError extends Throwable, TError2 extends Throwable> void forEachScenarioActivated(
            MerlinData md,
            Collection<Scenario> scenarios,
            boolean updateTopology,
            ScenarioConsumer<TError, TError2> consumer)
    throws TError, TError2
    {
        // Restore previously active scenario after simulations finish
        Scenario previouslyActive;
        // The active scenario is read under a read lock so it can be restored at the end.
        try (@SuppressWarnings("unused") ReadLock $lock = md.lockRead())
        {
            previouslyActive = md.scenarios.getActive();
        }
        try
        {
            int i = 0;
            for (Scenario scenario : scenarios)
            {
                // Each scenario is activated through md.ui under the write lock, with topology
                // refreshed when requested, before the consumer runs.
                md.ui(() -> {
                    try (@SuppressWarnings("unused") WriteLock $lock = md.lockWrite())
                    {
                        md.scenarios.setActive(scenario);
                        if (updateTopology)
                        {
                            md.updateTopology();
                        }
                    }
                });
                // The consumer returning false breaks out; the comparison with previouslyActive is
                // by identity.
                if (!consumer.accept(scenario, i, scenarios.size(), scenario == previouslyActive)) break;
                i++;
            }
        }
        finally
        {
            // Restores the previously active scenario whether the loop ends, breaks or throws.
            md.ui(() -> {
                try (@SuppressWarnings("unused") WriteLock $lock = md.lockWrite())
                {
                    md.scenarios.setActive(previouslyActive);
                    if (updateTopology)
                    {
                        md.updateTopology();
                    }
                }
            });
        }
    }
    
    public static String scenarioDirectoryName(String scenarioName)
    {
        return FilenameManager.formatFilename(scenarioName);
    }
    
    public static Predicate<String> getValidScenarioNamePredicate()
    {
        // A name is valid only when formatting leaves it unchanged and it differs from the
        // formatted default name, so no scenario shares the default scenario's directory name.
        return name -> FilenameManager.formatFilename(name).equals(name) && !name.equals(FilenameManager.formatFilename(Scenario.DEFAULT_NAME));
    }
    
    public static SimOutputDir getOutputDir(
        String pthFileName,
        String scenarioName,
        int scenariosInModel,
        int variationIndex,
        int variationCount)
            throws IOException
    {
        return new SimOutputDir(pthFileName, scenarioName, scenariosInModel, variationIndex, variationCount);
    }
    
    public static SimOutputDir getOutputDir(MerlinData md, Scenario scenario, int variationIndex)
            throws IOException
    {
        // The scenario count covers all scenarios in md and the variation count comes from
        // getVariationCount; SimOutputDir uses both counts to choose the layout.
        return new SimOutputDir(md.filename, scenario.getName(), md.scenarios.flatten(Scenario.class).size(), variationIndex, getVariationCount(md, scenario));
    }
    
    /**
     * Equality uses scenario identity and variationIndex, ignoring variationCount; hashing by name
     * stays consistent, since identical scenarios share one name.
     */
    public record ScenarioVariationKey(Scenario scenario, int variationIndex, int variationCount)
    {
        @Override
        public int hashCode()
        {
            return Objects.hash(scenario.getName(), variationIndex);
        }
        
        @Override
        public boolean equals(Object other)
        {
            if (other instanceof ScenarioVariationKey key)
            {
                return scenario == key.scenario && variationIndex == key.variationIndex;
            }
            return false;
        }
        
        @Override
        public String toString()
        {
            return formatScenarioAndVariation(scenario.getName(), variationIndex, variationCount);
        }
    }
    
    public static String formatScenarioAndVariation(String scenario, int variationIndex, int variationCount)
    {
        // A single variation shows the bare scenario name; otherwise the index is shown one-based,
        // so index 0 of 3 reads "Name - Variation 1".
        if (variationCount <= 1)
        {
            return scenario;
        }
        return String.format(Intl.intl("%1$s - Variation %2$d"), scenario, variationIndex + 1);
    }
    
    /**
     * Get the variation count for a scenario
     */
    public static int getVariationCount(MerlinData md, Scenario scenario)
    {
        // Reads the scenario's VARIATION_COUNT on the Monte Carlo settings, falling back to that
        // property's default value when none is found.
        return md.scenarios
                .getScenarioValue(scenario, md.monteCarlo, MonteCarlo.VARIATION_COUNT)
                .orElseGet(() -> new ScenarioValue<>(false, MonteCarlo.VARIATION_COUNT.defVal))
                .value();
    }
    
    public static Stream<ScenarioVariationKey> streamVariations(MerlinData md)
    {
        return streamVariations(md, md.scenarios.flatten(Scenario.class));
    }
    
    public static Stream<ScenarioVariationKey> streamVariations(MerlinData md, Collection<Scenario> scenarios)
    {
        // Default scenario first, then by name; each scenario expands to one key per variation
        // index. Example: default with 1 variation and B with 2 gives (default, 0), (B, 0), (B,
        // 1); a count of 0 gives no keys.
        return scenarios
                    .stream()
                    .sorted(SCENARIO_SORTER)
                    .flatMap(scen -> {
                        int variationCount = getVariationCount(md, scen);
                        return IntStream.range(0, variationCount)
                             .mapToObj(vi -> new ScenarioVariationKey(scen, vi, variationCount));
                    })
                    ;
    }
}
