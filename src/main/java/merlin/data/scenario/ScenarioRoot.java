package merlin.data.scenario;

import static merlin.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.property.CompositeProp;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Property;
import thunderheadeng.util.TypeFilter;

/** A ScenarioRoot is the root object containing all top-level Scenarios and is
 * responsible for synchronizing the active scenario with the objects and for handling
 * object modification events. */
public class ScenarioRoot extends Composite<Scenario> implements IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	public record ScenarioValue<ValT>(boolean customized, ValT value) {}

	private record ScenarioChange(Scenario scenario, IDisplayProp<?> prop, Property<?> val) {}

	/**
	 * Applies a batch of per-scenario value changes to one object and returns its own inverse, so
	 * redo and undo share one type.
	 */
	private record ApplyScenarioOverrides(ICompElement obj,
			List<ScenarioChange> scenarioChanges) implements Undo.UndoOp {

		@Override
		public boolean isMajor() {
			return true;
		}

		@Override
		public Undo.UndoOp perform() {
			// The current values are captured before any change is applied, so the returned op
			// restores them and undoing it yields the inverse op again.
			List<ScenarioChange> restoreChanges = scenarioChanges.stream().map(change -> {
				var restoreVal = change.scenario.getObjValue(obj, change.prop);
				return new ScenarioChange(change.scenario, change.prop, restoreVal);
			}).toList();

			for (var scenarioChange : scenarioChanges) {
				// An unsupported value marks a removal: the override is cleared instead of stored.
				if (!scenarioChange.val.isSupported())
					scenarioChange.scenario.clearObjValue(obj, scenarioChange.prop);
				else
					scenarioChange.scenario.setObjValue(obj, (IDisplayProp) scenarioChange.prop, scenarioChange.val.get());
			}

			return new ApplyScenarioOverrides(obj, restoreChanges);
		}
	}

	public static final DisplayProp<Scenario> ACTIVE_SCENARIO =
			DisplayProps.build("ACTIVE_SCENARIO", Scenario.class, null, intl("Active Scenario"),
					intl("Specifies the active scenario")).attrFormatValue(s -> s.getName()).attrToProp();

	public static final PropertyDefs<ScenarioRoot> LOCAL_PROPS = new PropertyDefs<>(ScenarioRoot.class,
			PROP_TYPES, ACTIVE_SCENARIO);

	@SkipDep
	private Scenario d_default;
	@SkipDep
	private Scenario d_activeScenario;

	/** Set while this root changes objects itself, so that notifyObjModified ignores
	 * those changes. */
	private transient boolean d_updateLock = false;

	private static final Predicate<ICompElement> s_filter = new TypeFilter(Scenario.class);

	private static final DepCallback<MerlinData, ScenarioRoot, Scenario, Scenario> ACTIVE_SCENARIO_CALLBACK =
			Dependencies.newDependency(ACTIVE_SCENARIO, DLink.WEAK, Scenario.class,
					(md, src, scenario) -> Stream.of(scenario), Predicates.alwaysTrue(),
					(md, src, val, old, replacement) -> {
						var root = (ScenarioRoot) src;
						assert old == root.d_activeScenario;

						return replacement != null ? replacement : root.d_default;
					});

	public ScenarioRoot() {
		super(intl("Scenarios"));

		setActive(addDefault());
	}

	public ScenarioRoot(String name) {
		super(name);
	}

	@Override
	public ScenarioRoot clone() {
		var clone = (ScenarioRoot) super.clone();

		// The clone keeps no default or active scenario; they are set again when scenarios are
		// added or restored.
		clone.d_default = null;
		clone.d_activeScenario = null;

		return clone;
	}

	@Override
	public ScenarioRoot getRestoreObj() {
		var restore = (ScenarioRoot) super.getRestoreObj();

		restore.d_default = d_default;
		restore.d_activeScenario = d_activeScenario;

		return restore;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (obj instanceof ScenarioRoot comp) {
			// Updates stay paused until both the default and the active scenario are restored, so
			// listeners never see a half-restored root.
			pauseUpdates();

			super.restoreFrom(obj);

			d_default = comp.d_default;
			setActive(comp.d_activeScenario);

			resumeUpdates();
		}
	}

	@Override
	public boolean getScenariosSupported() {
		return false;
	}

	/** Returns the value the property has for the object in the default scenario.
	 * @see #getScenarioValue(Scenario, ICompElement, IDisplayProp)
	 * @see #setDefaultScenarioValue(ICompElement, IDisplayProp, Object) */
	public <ObjT extends ICompElement, ValT> Property<ValT> getDefaultScenarioValue(
			ObjT obj, IDisplayProp<ValT> prop) {
		// While a non-default scenario is active, the object holds that scenario's values, and the
		// default-scenario values are kept in the default scenario instead. Only when the default
		// scenario holds nothing is the object value the default one.
		if (!d_activeScenario.isDefault()) {
			var val = d_default.getObjValue(obj, prop);
			if (val.isSupported())
				return val;
		}

		var optVal = obj.getNullableProp(prop.asProp());
		if (optVal.isEmpty())
			return Property.notSupported();

		return Property.of(optVal.get().val);
	}

	/** Returns the value the property has for the object in the given scenario, and
	 * whether the scenario customizes it. */
	public <ObjT extends ICompElement, ValT> Property<ScenarioValue<ValT>> getScenarioValue(
			Scenario scenario, ObjT obj, IDisplayProp<ValT> prop) {

		// The default scenario counts every supported property as customized.
		if (scenario.isDefault()) {
			var val = getDefaultScenarioValue(obj, prop);
			if (!val.isSupported())
				return Property.notSupported();
			else
				return Property.of(new ScenarioValue<>(true, val.get()));	// just return as customized
		}

		// A property the scenario does not override falls back to the default-scenario value,
		// reported as not customized.
		if (!scenario.isOverridden(obj, prop)) {
			var defVal = getScenarioValue(getDefault(), obj, prop);
			if (defVal.isSupported())
				return Property.of(new ScenarioValue<>(false, defVal.get().value));
			else
				return Property.notSupported();
		}

		var val = scenario.getObjValue(obj, prop);
		if (val.isSupported())
			return Property.of(new ScenarioValue<>(true, val.get()));
		else
			return Property.notSupported();	// The object isn't supported
	}

	/** This is the method to use for setting a property for an object from the default
	 * scenario.  If the active scenario has an override for the property, the new value
	 * is stored in the default scenario.  If not, the value is set on the object itself.
	 * @see #setScenarioValue(Scenario, ICompElement, IDisplayProp, Object)
	 * @see #getDefaultScenarioValue(ICompElement, IDisplayProp) */
	public <ObjT extends ICompElement, ValT> void setDefaultScenarioValue(ObjT obj,
			IDisplayProp<ValT> prop, ValT value) {

		// Values overridden by the active scenario are live on the object, so writing to the
		// object would replace the override. The default value goes into the default scenario
		// instead.
		if (!d_activeScenario.isDefault()) {
			if (d_activeScenario.isOverridden(obj, prop)) {
				// Overridden by the active scenario, so keep it in the default scenario
				d_default.setObjValue(obj, prop, value);
				return;
			}
		}

		obj.setProp(prop.asProp(), value);
	}

	/** Returns false if the value could not be set because a non-default scenario does
	 * not override the property for the object.
	 * @see #getScenarioValue(Scenario, ICompElement, IDisplayProp) */
	public <ObjT extends ICompElement, ValT> boolean setScenarioValue(Scenario scenario,
			ObjT obj, IDisplayProp<ValT> prop, ValT value) {

		// A non-default scenario can only hold values it overrides.
		if (!scenario.isDefault() && !scenario.isOverridden(obj, prop))
			return false;

		if (scenario.isDefault()) {
			setDefaultScenarioValue(obj, prop, value);
			return true;
		}

		scenario.setObjValue(obj, prop, value);
		// The active scenario's overridden values are live on the object.
		if (scenario == d_activeScenario)
			obj.setProp(prop.asProp(), value);
		return true;
	}

	public void setActive(Scenario scenario) {
		if (d_activeScenario == scenario)
			return;

		// The lock keeps notifyObjModified from writing these object changes back into the
		// scenario being activated. The finally block always releases it.
		pauseUpdates();
		assert !d_updateLock;
		d_updateLock = true;

		try {
			d_activeScenario = scenario;
			changedEvt(ACTIVE_SCENARIO);

			// Switching to the default scenario moves every stored default value back onto its
			// object and leaves the default scenario empty.
			if (scenario.isDefault()) {
				// Copy all stored values to the actual objects
				for (var obj : scenario.getCustomizedObjects()) {
					scenario.streamCustomVals(obj).forEach(e -> obj.setProp((IPropertySet.Prop) e.v1, e.v2));
				}

				// Clear all of the stored values
				scenario.clearAllObjValues();

			} else {
				/* The current object values of properties overridden by the active
				 * scenario are stored in the default scenario, unless the default scenario
				 * already holds a value for them. */
				List<ObjPropVal> moveToDefault = new ArrayList<>();

				// For each custom object in the active scenario
				for (var obj : scenario.getCustomizedObjects()) {
					// For each custom property in the active scenario
					scenario.streamCustomVals(obj).forEach(e -> {
						var prop = (IDisplayProp<?>) e.v1;
						// A value already held by the default scenario is the true default; the
						// current object value is that of the previous override and must not
						// replace it.
						if (d_default.isObjValueDefined(obj, prop))
							return;		// Already defined in the default scenario

						// Take the value from the object.
						// Is the prop also supported by the object?
						Optional<? extends Nullable<?>> objVal = obj.getNullableProp(prop.asProp());
						if (objVal.isEmpty())
							return;		// It isn't.  Do not add the value.

						var toStore = objVal.get().val;
						moveToDefault.add(new ObjPropVal(obj, prop, toStore));
					});
				}

				List<Pair<ICompElement, IDisplayProp<?>>> clearFromDefault = new ArrayList<>();

				/* For the default scenario, as long as it is not also overriden by the
				 * active scenario (which we handle later when we re-set it to avoid
				 * clearing and resetting), store it in each object. */
				for (var obj : d_default.getCustomizedObjects()) {
					d_default.streamCustomVals(obj).forEach(e -> {
						var prop = (IDisplayProp<?>) e.v1;

						// Values the new scenario also overrides are written once in the final
						// loop, not set here and then replaced.
						if (scenario.isObjValueDefined(obj, prop))
							return;		// It is also overriden in the active scenario

						obj.setProp((IPropertySet.Prop) prop, e.v2);
						// Clear it below since we are iterating it now.
						clearFromDefault.add(new Pair<>(obj, prop));
					});
				}

				// Do the clearing
				clearFromDefault.stream().forEach(p -> d_default.clearObjValue(p.v1, p.v2));

				// If we don't do this after clearing, we can clear our own value
				moveToDefault.forEach(v -> d_default.setObjValue(v.obj(), v.prop(), v.val()));

				// Now, set all overriden values from the active scenario
				for (var obj : scenario.getCustomizedObjects()) {
					scenario.streamCustomVals(obj).forEach(e -> {
						var prop = (IDisplayProp<?>) e.v1;
						obj.setProp((IPropertySet.Prop) prop, e.v2);
					});
				}
			}
		} finally {
			d_updateLock = false;
			resumeUpdates();
		}
	}

	public Scenario getActive() {
		return d_activeScenario;
	}

	@Override
	public PropertyDefs<ScenarioRoot> getAllLocalProperties() {
		return LOCAL_PROPS;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		if (MerlinUtil.test(options, 1))
			return LOCAL_PROPS.props();

		return super.getPropTypes(options);
	}

	@Override
	public Object getProperty(Object property) {
		if (property == ACTIVE_SCENARIO)
			return d_activeScenario;

		return super.getProperty(property);
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == ACTIVE_SCENARIO)
			setActive((Scenario) value);
		else
			super.setProperty(property, value);
	}

	/** Notifies the ScenarioRoot that an object within it has modified properties, so
	 * that overrides in the active scenario can be updated.
	 * @param changes The changed property keys for the object, where an empty array or
	 * {@link EventChannel#EVT_GENERAL} means a general change. */
	public void notifyObjModified(ICompElement obj, Object[] changes) {
		// Changes made by this root, or made while the default scenario is active, go straight to
		// the objects and are not recorded as overrides.
		if (d_updateLock || d_activeScenario.isDefault())
			return;

		if (!d_activeScenario.isOverridden(obj))
			return;	// Not overridden by the active scenario

		BiConsumer<IDisplayProp<?>, Boolean> updateProp = (overrideProp, expectPresent) -> {
			var objVal = obj.getNullableProp(overrideProp.asProp());
			Object toStore;
			if (objVal.isPresent())
				toStore = objVal.get().val;
			else {
				// Check invalid case where property is set as customized in the scenario
				// but isn't supported by the object.
				assert !expectPresent : String.format(
						"The property, %s, was customized in scenario %s, but isn't supported by %s.",
						overrideProp.asProp().key, d_activeScenario.getName(),
						obj.getClass().getSimpleName());

				// Just store its default value if we don't support it.
				toStore = overrideProp.asProp().defVal;
			}

			d_activeScenario.setObjValue(obj, (IDisplayProp) overrideProp, toStore);
		};

		// A general change may touch any property, so all overrides for the object are refreshed.
		// The properties are first collected into a list so the scenario is not changed while it
		// is streamed.
		boolean isGenericChange = changes.length == 0 ||
				Stream.of(changes).anyMatch(change -> change == EventChannel.EVT_GENERAL);
		if (isGenericChange) {
			d_activeScenario.streamCustomProps(obj)
					.toList()
					.forEach(prop -> updateProp.accept(prop, false));
		} else {
			Stream.of(changes)
					.map(change -> ScenarioUtil.asScenarioProp(change))
					.filter(sprop -> sprop.isPresent())
					.map(sprop -> sprop.get())
					.filter(sprop -> d_activeScenario.isOverridden(obj, sprop))
					.forEach(prop -> updateProp.accept(prop, true));
		}
	}

	public Stream<? extends IDisplayProp<?>> streamActiveOverrides(ICompElement obj) {
		return d_activeScenario.streamCustomProps(obj);
	}

	public boolean anyOverriden(Collection<? extends IDomainObject> objs) {
		Collection<Scenario> scenarios = flatten(Scenario.class);
		Collection<ICompElement> flattenedObjs = MerlinUtil.flatten(objs, ICompElement.class);
		return scenarios.stream()
				.filter(scenario -> !scenario.isDefault())
				.anyMatch(scenario -> flattenedObjs.stream()
						.anyMatch(scenario::isOverridden));
	}

	public boolean setOverrides(MerlinData md, ICompElement obj,
			Collection<? extends IDisplayProp<?>> overrides) {
		if (d_activeScenario.isDefault())
			return false;

		setOverrides(md, obj, Map.of(d_activeScenario, overrides));

		return true;
	}

	public void setOverrides(MerlinData md, ICompElement obj,
			Map<Scenario, ? extends Collection<? extends IDisplayProp<?>>> scenarioOverrides) {

		// Composite properties cannot be overrides; only their single properties can.
		assert scenarioOverrides.values().stream()
				.flatMap(Collection::stream)
				.noneMatch(prop -> prop instanceof CompositeProp);

		pauseUpdates();
		assert !d_updateLock;
		d_updateLock = true;

		try {
			List<ScenarioChange> scenarioChanges = new ArrayList<>();
			List<Pair<IDisplayProp<?>, Object>> newObjVals = new ArrayList<>();

			for (var scenarioEntry : scenarioOverrides.entrySet()) {
				var scenario = scenarioEntry.getKey();
				if (scenario.isDefault())
					continue;

				var overrides = scenarioEntry.getValue();

				// Clear props not in overrides
				scenario.streamCustomProps(obj).forEach(prop -> {
					if (overrides.contains(prop))
						return;

					scenarioChanges.add(new ScenarioChange(scenario, prop, Property.notSupported()));
					// Removing an override from the active scenario makes the saved default live
					// again. It is written back onto the object and cleared from the default
					// scenario.
					if (d_activeScenario == scenario) {
						/* Whatever we disabled has to be stored as an actual object value
						 * and cleared from the default scenario. */
						var defVal = d_default.getObjValue(obj, prop);
						if (defVal.isSupported()) {
							newObjVals.add(new Pair<>(prop, defVal.get()));
							scenarioChanges.add(new ScenarioChange(d_default, prop, Property.notSupported()));
						}
					}
				});

				// Add props in overrides we don't have
				for (IDisplayProp<?> overrideProp : overrides) {
					if (scenario.isObjValueDefined(obj, overrideProp))
						continue;

					var objVal = obj.getNullableProp(overrideProp.asProp());
					var newVal = objVal.isPresent() ? Property.of(objVal.get().val) : Property.of(overrideProp.asProp().defVal);

					scenarioChanges.add(new ScenarioChange(scenario, overrideProp, newVal));
					// Becoming overridden in the active scenario keeps the current value as the
					// default too, as setActive would.
					if (d_activeScenario == scenario) {
						// Save the overridden value to the default scenario.
						scenarioChanges.add(new ScenarioChange(d_default, overrideProp, newVal));
					}
				}
			}

			// One undo entry covers the whole batch. perform applies the changes and returns their
			// inverse for undo.
			if (!scenarioChanges.isEmpty())
				Undo.insertEntry(md, new ApplyScenarioOverrides(obj, scenarioChanges).perform());

			if (!newObjVals.isEmpty()) {
				// Wrapper properties need the whole object restored; other properties are restored
				// one at a time.
				boolean restoreWhole = obj instanceof IRestorable && newObjVals.stream()
						.map(p -> p.v1).anyMatch(prop -> obj.isWrapperProp(prop));
				if (restoreWhole)
					Undo.insertUndoEntry_restore(md, (IRestorable) obj);
				else
					newObjVals.stream()
							.map(p -> p.v1)
							.forEach(prop -> Undo.insertUndoEntry_propRestore(md, Collections.singleton(obj), prop));

				// Object values are set after their undo entries, so undo records the values from
				// before the change.
				newObjVals.stream().forEach(pair -> obj.setProperty(pair.v1, pair.v2));
			}
		} finally {
			d_updateLock = false;
			resumeUpdates();
		}
	}

	public Scenario getDefault() {
		return d_default;
	}

	private Scenario addDefault() {
		var def = new Scenario();
		add(def);
		// add reaches checkForAdd, which registers a new default scenario as d_default.
		assert d_default == def;

		return def;
	}

	/** Leaves no default or active scenario until another call sets up a default
	 * scenario. */
	@Override
	public void clear() {
		pauseUpdates();

		d_default = null;
		d_activeScenario = null;
		super.clear();

		changedEvt();

		resumeUpdates();
	}

	@Override
	public boolean remove(ICompElement obj) {
		// Removing the active scenario directly would leave d_activeScenario pointing outside the
		// tree.
		assert obj != d_activeScenario : "The active scenario must not be removed without using the dependency system.";

		if (obj instanceof Scenario scenario && scenario.isDefault()) {
			if (scenario != d_default) {
				assert false : "Trying to remove a default scenario that is not currently the registered default.";
				return false;
			}

			// Allow this to be changed.
			d_default = null;
		}

		return super.remove(obj);
	}

	@Override
	public void add(ICompElement obj) {
		checkForAdd(obj);
		super.add(obj);
	}

	@Override
	public void insert(Scenario[] objs, int[] insertPositions) {
		Stream.of(objs).forEach(this::checkForAdd);
		super.insert(objs, insertPositions);
	}

	@Override
	public void insert(Collection<? extends ICompElement> objs, int insertPos) {
		objs.forEach(this::checkForAdd);
		super.insert(objs, insertPos);
	}

	private void checkForAdd(ICompElement obj) {
		if (obj instanceof Scenario scenario && scenario.isDefault()) {
			// Only one default scenario may be registered at a time; adding the same one again is
			// allowed.
			assert d_default == null || d_default == scenario :
						"Trying to add a default scenario when there is already one defined.";

			// Allow this to be changed.
			d_default = scenario;
		}
	}

	@Override
	protected void restoreFromLoad(Composite<Scenario> obj) {
		// Restore the whole thing from a load for the active scenario, too.
		assert obj instanceof ScenarioRoot;
		if (obj instanceof ScenarioRoot root) {
			pauseUpdates();

			// The active scenario is reset first so that restoring the children does not run
			// against the old active scenario.
			d_activeScenario = null;
			super.restoreFrom(obj);

			d_default = root.d_default;
			// The loaded active scenario is taken directly, with no setActive, so no values are
			// moved between scenarios and objects.
			d_activeScenario = root.d_activeScenario;
			changedEvt(ACTIVE_SCENARIO);

			resumeUpdates();
		}
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public boolean canAddGroup() {
		return false;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new ScenarioRoot(name);
	}

	@Override
	public String getNewGroupName() {
		return intl("Scenario Group");
	}

	@Override
	public void reset() {
		pauseUpdates();

		super.reset();
		// super.reset leaves no scenarios, so a new default is added and made active.
		setActive(addDefault());

		resumeUpdates();
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		deps.add(this, d_activeScenario, ACTIVE_SCENARIO_CALLBACK);
	}
}
