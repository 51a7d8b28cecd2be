package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.animation.Animation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.AnimationsDlg;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.LibraryDlg;
import merlin.gui.ManagerDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.ScenariosDlg;
import merlin.gui.VehicleShapesDlg;

import thunderheadeng.util.Predicates;

/**
 * Presents a UI to perform basic CRUD operations (create, read, update, delete)
 * on objects of a given type. The objects all belong to a single composite.
 * 
 * @param <T> type of the objects
 */
public class EditObjects<T extends ICompElement> extends AMerlinOp {

	public static final UIHook UI_HOOK_PROFILE = new UIHook(new EditObjects<>(OccProfile.PROP_NAME,
		md -> md.profiles,
		(mgr, obj) -> {
			ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), mgr, obj);
			dlg.doModal();
		},
		OccProfile.class), Intl.intl("Edit &Profiles..."), EntryPointFactory.occupantProfileIcon);

	public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new EditObjects<>(VehicleShape.PROP_NAME,
		md -> md.vehicleShapes,
		(mgr, obj) -> {
			VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), mgr, obj);
			dlg.doModal();
		},
		VehicleShape.class), Intl.intl("Edit Vehicle Shapes..."), EntryPointFactory.vehicleIcon);

	public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new EditObjects<>(AssistedEvacTeam.PROP_NAME,
		md -> md.assistedEvacTeams,
		(mgr, obj) -> {
			AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), mgr, obj);
			dlg.doModal();
		},
		AssistedEvacTeam.class), Intl.intl("Edit Assisted Evacuation Teams..."), EntryPointFactory.assistedEvacTeamIcon);

	public static final UIHook UI_HOOK_OCC_GROUP_TYPES = new UIHook(new EditObjects<>(OccGroupTypeObj.PROP_NAME,
		md -> md.occGroupTypes,
		(mgr, obj) -> {
			OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), mgr, obj);
			dlg.doModal();
		},
		OccGroupTypeObj.class), Intl.intl("Edit Movement Group Templates..."), EntryPointFactory.occupantGroupIcon);

	/**
	 * This hook builds a profile manager but never passes it to the dialog; LibraryDlg gets only
	 * the frame and the model data.
	 */
	public static final UIHook UI_HOOK_LIBRARIES = new UIHook(new EditObjects<>(OccProfile.PROP_NAME,
		md -> md.profiles,
		(mgr, obj) -> {
			LibraryDlg dlg = new LibraryDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData());
			dlg.doModal();
		},
		OccProfile.class), Intl.intl("Edit Profile Libraries..."));

	public static final UIHook UI_HOOK_ANIMATIONS = new UIHook(new EditObjects<>(NamedMerlinObj.NAME,
		md -> md.animations,
		(mgr, obj) -> {
			AnimationsDlg dlg = new AnimationsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), mgr, obj);
			dlg.doModal();
		},
		Animation.class), Intl.intl("Manage Animation Database..."));

	public static final UIHook UI_HOOK_SCENARIOS = new UIHook(new EditObjects<>(NamedMerlinObj.NAME,
		md -> md.scenarios,
		(mgr, obj) -> {
			ScenariosDlg dlg = new ScenariosDlg(MerlinApp.getApp().getMainFrame());
			// differs from standard init: initialise with active scenario rather than obj
			MerlinData md = MerlinApp.getApp().getData();
			// The dialog opens on the active scenario, so the obj argument (null when run from the
			// menu) is ignored.
			dlg.init(md, mgr, md.scenarios.getActive());
			dlg.doModal();
		},
		Scenario.class), Intl.intl("Edit Scenarios...,-,Edit the model's scenarios."), EntryPointFactory.scenariosIcon);

	private Object d_propName;
	private Function<MerlinData, Composite<? super T>> d_getRoot;
	private BiConsumer<CompositeManager<T>, T> d_createDlg;
	private Class<T> d_clazz;

	/**
	 * Create a new command invoker
	 * @param propName Unique property key (e.g. MerlinObj.PROP_NAME) used for displaying each item.
	 * @param getRoot Function from MerlinData that yields the root Composite containing the objects to edit.
	 * @param createDlg Function to create a UI for the Composite. Can be of the form x -> new MyDlg(x).
	 * @param clazz Class of objects to be managed.
	 */
	public EditObjects(Object propName, Function<MerlinData, Composite<? super T>> getRoot, BiConsumer<CompositeManager<T>, T> createDlg, Class<T> clazz) {
		d_propName = propName;
		d_getRoot = getRoot;
		d_createDlg = createDlg;
		d_clazz = clazz;
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		Composite<? super T> group = d_getRoot.apply(md);
		// A run from the menu passes null as the initial object, so the dialog opens with nothing
		// preselected.
		editObject(app, md, null, d_propName, group, d_createDlg, d_clazz);
	}

	/**
	 * Helper function to manage creation of object management UIs.
	 * @param md MerlinData
	 * @param init Object which should be initially selected in the created dialog.
	 * @param propName MerlinObjComposite property key used for displaying each item.
	 * @param group Root Composite containing objects to manage.
	 * @param createDlg Function to create a UI for the Composite. Can be of the form x -> new MyDlg(x).
	 * @param clazz Class of objects to be managed.
	 */
	public static <T extends ICompElement, TDlg extends ManagerDlg<?,?>> void editObject(MerlinApp app, MerlinData md, T init, Object propName, Composite<? extends ICompElement> group, BiConsumer<CompositeManager<T>,T> createDlg, Class<T> clazz) {
		// Only a class that Scenario is assignable to takes this branch; Scenario itself, or any
		// supertype of it, gets a ScenarioManager sorted by ScenarioUtil.SCENARIO_SORTER instead
		// of by name.
		if(clazz.isAssignableFrom(Scenario.class)) {
			CompositeManager<Scenario> mgr = new ScenarioManager(md, group);
			@SuppressWarnings("unchecked")
			CompositeManager<T> typedMgr = (CompositeManager<T>)(CompositeManager<?>)mgr;
			createDlg.accept(typedMgr, init);
			
		} else {
			// The comparator casts the property value to String, so propName must name a
			// String-valued property on every managed object. A null name throws when sorting.
			Comparator<T> cmp = (o1, o2) -> {
				String n1 = (String)o1.getProperty(propName);
				String n2 = (String)o2.getProperty(propName);
				// Case is ignored, so "lobby" and "Lobby" compare equal and keep their flattened
				// order, since Collections.sort is stable.
				return n1.compareToIgnoreCase(n2);
			};
			CompositeManager<T> mgr = new CompositeManager<>(md, group, cmp, clazz);
			createDlg.accept(mgr, init);
		}
	}
	
	/**
	 * Scenarios use their own sorter instead of the name comparator that editObject builds for
	 * every other type.
	 */
	public static class ScenarioManager extends CompositeManager<Scenario> {
		public ScenarioManager(MerlinData md, Composite<?> objs) {
			super(md, objs, ScenarioUtil.SCENARIO_SORTER, Scenario.class);
		}
	}
	/**
	 * Adapter class to interface a Composite with the ManagerDlg used to manage its contents
	 * @param <T> type of the managed objects
	 */
	public static class CompositeManager<T extends ICompElement> implements ManagerDlg.IManager<T> {
		private Composite<?> d_objs;
		private Class<T> d_clazz;
		private Comparator<T> d_cmp;
		/**
		 * The filter starts by accepting everything; filter() replaces it and does not combine it
		 * with the previous one.
		 */
		private Predicate<T> d_filter = Predicates.alwaysTrue();
		
		public CompositeManager(MerlinData md, Composite<?> objs, Comparator<T> cmp, Class<T> clazz) {
			d_objs = objs;
			d_clazz = clazz;
			d_cmp = cmp;
		}

		@Override
		public String describe(T obj) {
			String name = obj.getName();
			return name;
		}
		
		@Override
		public Collection<T> getSorted() {
			// The flattened result is copied into a new list so that sorting never reorders the
			// composite's own collection.
			List<T> sorted = new ArrayList<>(d_objs.flatten(d_clazz, d_filter));
			Collections.sort(sorted, d_cmp);
			return sorted;
		}

		@Override
		public int size() {
			int size = d_objs.flatten(d_clazz, d_filter).size();
			return size;
		}

		@Override
		public void filter(Predicate<T> filter) {
			d_filter = filter;
		}
	}

}
