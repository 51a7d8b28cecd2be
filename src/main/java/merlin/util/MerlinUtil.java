package merlin.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

/**
 * Helpers shared across the model and the editor: walking object trees, names for display,
 * display units, file paths relative to the model, seeds and colors, and running long tasks.
 */
public class MerlinUtil {

	// ---------------------------------------------------------------------------------------
	// Flattening object trees
	// ---------------------------------------------------------------------------------------

	/**
	 * Every object reachable from objs, itself and its descendants through
	 * {@link IMerlinObj#getChildren()}, parents before their children, each once. objs may be a
	 * single object or a collection of objects (a collection's elements are the starting objects).
	 */
	public static Collection<Object> flatten(Object objs) {
		return flatten(objs, Object.class);
	}

	/**
	 * Those objects of {@link #flatten(Object)} that are of the given type.
	 */
	public static <T> Collection<T> flatten(Object objs, Class<T> type) {
		return flatten(objs, type, null);
	}

	/**
	 * Those objects of {@link #flatten(Object)} that are of the given type and pass the filter.
	 * The filter only selects results: the children of a rejected object are still visited.
	 */
	public static <T> Collection<T> flatten(Object objs, Class<T> type, Predicate<? super T> filter) {
		// Identity sets, so objects that are equal() but distinct are each kept, while an object
		// reached twice, or again through a cycle of children, is listed and expanded only once.
		Set<Object> visited = new LinkedIdentityHashSet<>();
		Set<T> result = new LinkedIdentityHashSet<>();
		Deque<Object> open = new ArrayDeque<>();
		// Only the top level is unpacked: a null objs or an empty collection gives an empty
		// result.
		if (objs instanceof Collection<?> coll) {
			for (Object obj : coll)
				open.addLast(obj);
		} else if (objs != null) {
			open.addLast(objs);
		}
		// depth first, in order: parents come before their children
		while (!open.isEmpty()) {
			Object obj = open.removeFirst();
			// Null entries are skipped, and the visited check runs before anything else, so an
			// object seen before contributes nothing more.
			if (obj == null || !visited.add(obj))
				continue;
			if (type.isInstance(obj)) {
				T t = type.cast(obj);
				// The filter only decides what is returned; the children below are queued whatever
				// it answers.
				if (filter == null || filter.test(t))
					result.add(t);
			}
			if (obj instanceof IMerlinObj mobj) {
				Collection<? extends IMerlinObj> children = mobj.getChildren();
				if (children != null && !children.isEmpty()) {
					// Children go to the front in reverse, so they come out in their own order
					// before the parent's next sibling. For parent P with children A and B and a
					// sibling Q, the order is P, A, A's descendants, B, Q.
					Object[] arr = children.toArray();
					for (int i = arr.length - 1; i >= 0; --i)
						open.addFirst(arr[i]);
				}
			}
		}
		return result;
	}

	/**
	 * The elements with every group replaced by the non-group elements below it, each once.
	 */
	public static Collection<ICompElement> flattenComposites(Collection<? extends ICompElement> objs) {
		// Groups are left out of the result, but the walk still goes below them.
		return flatten(objs, ICompElement.class, o -> !(o instanceof Composite));
	}

	/**
	 * The enabled objects of the given type among the members of src and everything below them.
	 *
	 * @param md the model the objects belong to
	 * @param src a group (whose members are searched) or a collection of objects
	 */
	public static <T> Collection<T> getEnabledMembers(MerlinData md, Object src, Class<T> type) {
		return getEnabledMembers(md, src, type, true);
	}

	/**
	 * The enabled objects of the given type among the members of src; with deep, the objects
	 * below the members are searched too. An object counts as enabled unless its
	 * {@link MerlinData#ENABLED} property is false.
	 *
	 * @param md the model the objects belong to
	 * @param src a group (whose members are searched) or a collection of objects
	 */
	public static <T> Collection<T> getEnabledMembers(MerlinData md, Object src, Class<T> type, boolean deep) {
		Collection<?> members;
		// For a group, the group itself is not a candidate, only its members; any other single
		// object is treated as a one-element list.
		if (src instanceof Composite<?> group)
			members = group.getMembers();
		else if (src instanceof Collection<?> coll)
			members = coll;
		else
			members = src == null ? Collections.emptyList() : Collections.singletonList(src);

		// With deep, the filter does not stop the descent, so an enabled object below a disabled
		// one is still returned.
		Predicate<T> enabled = MerlinUtil::isEnabled;
		if (deep)
			return flatten(members, type, enabled);
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object obj : members) {
			if (type.isInstance(obj) && enabled.test(type.cast(obj)))
				result.add(type.cast(obj));
		}
		return result;
	}

	private static boolean isEnabled(Object obj) {
		if (obj instanceof ICompElement ce)
			return !Boolean.FALSE.equals(ce.getProperty(MerlinData.ENABLED));
		return true;
	}

	/**
	 * The objects that pass the filter, in their order, each once.
	 */
	public static <T> Set<T> filter(Collection<? extends T> objs, Predicate<? super T> filter) {
		Set<T> result = new LinkedIdentityHashSet<>();
		for (T obj : objs) {
			if (filter.test(obj))
				result.add(obj);
		}
		return result;
	}

	/**
	 * The objects of the given type, in their order, each once.
	 */
	public static <T> Set<T> filter(Collection<?> objs, Class<T> type) {
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object obj : objs) {
			if (type.isInstance(obj))
				result.add(type.cast(obj));
		}
		return result;
	}

	/**
	 * True when every bit of flag is set in options.
	 */
	public static boolean test(int options, int flag) {
		// A flag of 0 always passes. For example, options 0b101 passes flag 0b100 but not flag
		// 0b110.
		return (options & flag) == flag;
	}

	/**
	 * True when all elements equal the first one (an empty or one-element array is uniform).
	 */
	public static <T> boolean isUniform(T[] arr) {
		return isUniform(arr, Objects::equals);
	}

	/**
	 * True when all elements are the same as the first one by the given test.
	 */
	public static <T> boolean isUniform(T[] arr, BiPredicate<? super T, ? super T> same) {
		// Starting at 1 means an empty array never reads arr[0] and counts as uniform.
		for (int i = 1; i < arr.length; ++i) {
			if (!same.test(arr[0], arr[i]))
				return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Names
	// ---------------------------------------------------------------------------------------

	/**
	 * The name shown for an object: its own name when it has one (or its label, for a labeled enum
	 * constant), "" for null, otherwise its text form.
	 */
	public static String getName(Object obj) {
		if (obj == null)
			return "";
		if (obj instanceof INamed named) {
			String name = named.getName();
			return name != null ? name : "";
		}
		if (obj instanceof ILabeledEnum labeled)
			return labeled.getName();
		return obj.toString();
	}

	/**
	 * The names of the groups from just below root down to the object, then the object's own name,
	 * separated by " > ", e.g. "Floor 0.0 m > Room 12".
	 */
	public static String getNameWithBreadcrumbs(Object root, Object obj) {
		if (obj instanceof IMerlinObj mobj && mobj.getDomain() instanceof MerlinData md) {
			// An empty path, for example when obj is not below root, falls back to the plain name.
			Object[] path = md.hierarchy.getPath(obj, root, false);
			if (path.length > 0)
				return Arrays.stream(path).map(MerlinUtil::getName).collect(Collectors.joining(" > "));
		}
		return getName(obj);
	}

	/**
	 * The names of the objects joined by ", ", or emptyName when there are none.
	 */
	public static String formatNamedSet(Collection<?> objs, String emptyName) {
		if (objs == null || objs.isEmpty())
			return emptyName;
		return objs.stream().map(MerlinUtil::getName).collect(Collectors.joining(", "));
	}

	/**
	 * The tags joined by the separator, cut to maxLen characters (ending in "...") when longer.
	 */
	public static String formatStrTags(Set<String> tags, String separator, int maxLen) {
		if (tags == null || tags.isEmpty())
			return "";
		return theUtil.truncate(String.join(separator, tags), maxLen);
	}

	/**
	 * A property for messages: its class and key, e.g. "DisplayProp(ENABLED)".
	 */
	public static String format(IPropertySet.Prop<?> prop) {
		return prop.getClass().getSimpleName() + "(" + prop.key + ")";
	}

	/**
	 * The value shown in the unit the source gives, e.g. "3.28 ft".
	 */
	@SuppressWarnings("rawtypes")
	public static String format(UnitDouble value, IUnitSrc unitSrc) {
		Unit unit = unitSrc != null ? unitSrc.getUnit() : null;
		return unit != null ? Global.format(value, unit) : Global.format(value);
	}

	/**
	 * Objects in their model order (groups first, then by name, then by their place in the
	 * group); by name alone when there is no model.
	 *
	 * @param objs the objects to be sorted
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> Comparator<T> getSorter(MerlinData md, Collection<? extends T> objs) {
		// allMatch is true for an empty collection, so with a model it gets the hierarchy
		// comparator. One object of another kind switches everything to sorting by name; nulls do
		// not.
		if (md != null && objs.stream().allMatch(o -> o == null || o instanceof IMerlinObj))
			return (Comparator<T>) new MerlinHierarchy.FlattenedComparator(md.hierarchy);
		return new SortByName<T>();
	}

	/**
	 * Orders objects by their display names, ignoring case.
	 */
	public static class SortByName<T> implements Comparator<T> {
		@Override
		public int compare(T o1, T o2) {
			// getName gives "" for null, so nulls sort before every named object.
			return getName(o1).compareToIgnoreCase(getName(o2));
		}
	}

	// ---------------------------------------------------------------------------------------
	// Model structure
	// ---------------------------------------------------------------------------------------

	/**
	 * False for the model itself and for the top-level groups directly under it (floors,
	 * profiles, ...), which keep their names; true for every other object.
	 */
	public static boolean isNonRoot(Object obj) {
		if (obj instanceof MerlinData)
			return false;
		if (obj instanceof IMerlinObj mobj)
			return !(mobj.getParent() instanceof MerlinData);
		return true;
	}

	/**
	 * True when the target can be reached from the source through connected, enabled components.
	 */
	public static boolean isConnected(IEgressObj source, IEgressObj target) {
		return isConnected(source, Collections.singleton(target));
	}

	/**
	 * True when any of the targets can be reached from the source through connected, enabled
	 * components (rooms, doors, stairs and the like). Objects that only sit in a component, such as
	 * occupants or waypoints, are reached but not passed through.
	 */
	public static boolean isConnected(IEgressObj source, Collection<? extends IEgressObj> targets) {
		if (source == null || targets.isEmpty())
			return false;
		Set<Object> targetSet = new LinkedIdentityHashSet<>(targets);
		Set<Object> visited = new LinkedIdentityHashSet<>();
		Deque<IEgressObj> open = new ArrayDeque<>();
		open.add(source);
		// The source is marked visited up front, so a connection leading back to it is not queued
		// again.
		visited.add(source);
		while (!open.isEmpty()) {
			IEgressObj obj = open.removeFirst();
			if (targetSet.contains(obj))
				return true;
			// only the source and components carry the search further
			if (obj != source && !(obj instanceof IEgressComp))
				continue;
			Collection<? extends IEgressObj> conns = obj.getConnections();
			if (conns == null)
				continue;
			for (IEgressObj next : conns) {
				if (next == null || !visited.add(next))
					continue;
				// The target test comes before the enabled test, so a disabled component can still
				// be found as a target.
				if (targetSet.contains(next))
					return true;
				// A disabled component stays in visited, so no other route can pass through it
				// either.
				if (next instanceof IEgressComp comp && !comp.isEnabled())
					continue;
				open.addLast(next);
			}
		}
		return false;
	}

	/**
	 * True when the behavior needs no ending action of its own: its last action ends the
	 * occupant's movement, or hands the occupant over to other behaviors.
	 */
	public static boolean isBehaviorTerminal(Behavior behavior) {
		Optional<IBehaviorAction> last = behavior.getLastAction();
		if (last.isEmpty())
			return false;
		if (last.get().isTerminal())
			return true;
		// A ChangeBehavior without any target behavior leaves the occupant nowhere to go, so it
		// does not count.
		return last.get() instanceof ChangeBehavior change && !change.getAllTargetBehaviors().isEmpty();
	}

	/**
	 * A copy of the property values, each value passed through cloneValue with its property (as
	 * found by getProp from the value's key); values of unknown keys are shared.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static PropertySet clone(PropertySet props, Function<Object, ? extends IPropertySet.Prop<?>> getProp,
			BiFunction<IPropertySet.Prop<?>, Object, Object> cloneValue) {
		// Starting from a full copy keeps every key; only keys that getProp knows get their value
		// replaced.
		PropertySet result = props.clone();
		for (Map.Entry<Object, Object> entry : props.getMap().entrySet()) {
			IPropertySet.Prop prop = getProp.apply(entry.getKey());
			if (prop != null)
				result.set(prop, cloneValue.apply(prop, entry.getValue()));
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// Units
	// ---------------------------------------------------------------------------------------

	/**
	 * Maps a stored unit to the unit of the same kind in the current unit system, e.g. m to ft
	 * in English units; units of no known kind are kept.
	 */
	@SuppressWarnings("rawtypes")
	public static UnaryOperator<Unit> getDisplayUnitSupplier() {
		return unit -> {
			int type = UnitSystem.getType(unit);
			// A negative type means the unit has no known kind.
			return type < 0 ? unit : UnitSystem.getDisplaySystem().getUnit(type);
		};
	}

	/**
	 * Maps any unit to the current unit system's unit of the given unit type.
	 */
	@SuppressWarnings("rawtypes")
	public static UnaryOperator<Unit> getDisplayUnitSupplier(int unitType) {
		// The incoming unit is ignored; only unitType decides the result.
		return unit -> UnitSystem.getDisplaySystem().getUnit(unitType);
	}

	// ---------------------------------------------------------------------------------------
	// Files relative to the model
	// ---------------------------------------------------------------------------------------

	/**
	 * The file relative to the folder of the open model (see {@link #relativizeFile(MerlinData, String)}).
	 */
	public static Path relativizeFile(Path file) {
		return relativizeFile(MerlinApp.getAppData(), file.toString());
	}

	/**
	 * The file relative to the folder of the open model (see {@link #relativizeFile(MerlinData, String)}).
	 */
	public static Path relativizeFile(String file) {
		return relativizeFile(MerlinApp.getAppData(), file);
	}

	/**
	 * An absolute file as a path relative to the folder of the model's file, e.g.
	 * "results/fire.smv". The file is kept as given when it is already relative, when the model
	 * has no file yet, or when it lies on another drive.
	 */
	public static Path relativizeFile(MerlinData md, String file) {
		Path path = Path.of(file);
		Path dir = getModelDir(md);
		// Path.relativize needs both paths to have the same root and throws when they differ (e.g.
		// C:\ and D:\), so such files are returned unchanged.
		if (dir == null || !path.isAbsolute() || !Objects.equals(dir.getRoot(), path.getRoot()))
			return path;
		// Normalizing first removes "." and ".." segments, so they cannot leak into the relative
		// path; dir is already normalized.
		return dir.relativize(path.normalize());
	}

	/**
	 * The file resolved against the folder of the open model (see {@link #resolveFile(MerlinData, String)}).
	 */
	public static Path resolveFile(Path file) {
		return resolveFile(MerlinApp.getAppData(), file.toString());
	}

	/**
	 * A file given relative to the folder of the model's file as a full path; an absolute file
	 * is kept, and without a model file a relative one is taken from the working folder.
	 */
	public static Path resolveFile(MerlinData md, String file) {
		Path path = Path.of(file);
		if (path.isAbsolute())
			return path;
		Path dir = getModelDir(md);
		return dir != null ? dir.resolve(path).normalize() : path.toAbsolutePath().normalize();
	}

	private static Path getModelDir(MerlinData md) {
		if (md == null || md.filename == null)
			return null;
		// toAbsolutePath comes before getParent, so a bare name like "model.pth" still yields a
		// folder instead of null.
		return Path.of(md.filename).toAbsolutePath().normalize().getParent();
	}

	// ---------------------------------------------------------------------------------------
	// Seeds and colors
	// ---------------------------------------------------------------------------------------

	/**
	 * True when the object has a random seed of its own ({@link MerlinData#SEED}, e.g. an
	 * occupant or an occupant source) that can be replaced by a new one.
	 */
	public static boolean canRandomize(ICompElement obj) {
		return obj.isSupportedLocally(MerlinData.SEED);
	}

	/**
	 * A new random seed.
	 */
	public static long newSeed() {
		return ThreadLocalRandom.current().nextLong();
	}

	/**
	 * A random color of any hue that is bright and saturated enough to tell occupants apart.
	 */
	public static Color newRandomOccColor() {
		return newRandomOccColor(ThreadLocalRandom.current());
	}

	/**
	 * As {@link #newRandomOccColor()}, drawn from the given random source.
	 */
	public static Color newRandomOccColor(Random rand) {
		float hue = rand.nextFloat();
		// Saturation is kept in 0.55..1 and brightness in 0.6..1. For example, draws of 0.5 and
		// 0.5 give S 0.775 and B 0.8.
		float saturation = 0.55f + 0.45f * rand.nextFloat();
		float brightness = 0.6f + 0.4f * rand.nextFloat();
		return Color.getHSBColor(hue, saturation, brightness);
	}

	// ---------------------------------------------------------------------------------------
	// Long tasks
	// ---------------------------------------------------------------------------------------

	/**
	 * Runs the task on a worker thread while a modal dialog shows its progress and offers to
	 * cancel it, and returns its result. Off the event thread, or without a screen, the task runs
	 * on the calling thread.
	 *
	 * @throws CancellationException when the user cancelled (the task stopped at a progress check)
	 * @throws ExecutionException when the task failed; the cause is the task's exception
	 */
	public static <T> T execLongTask(Component parent, String title, TaskProgress progress, Callable<T> task)
			throws ExecutionException, CancellationException {
		// A dialog cannot be created without a screen, and a modal one off the event thread would
		// block that thread. In both cases the caller simply waits for the task.
		if (!EventQueue.isDispatchThread() || GraphicsEnvironment.isHeadless()) {
			try {
				return task.call();
			} catch (CancellationException e) {
				throw e;
			} catch (Throwable e) {
				throw new ExecutionException(e);
			}
		}

		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// The worker only records its outcome. Both values are read after join, which makes them
		// visible to this thread.
		Thread worker = new Thread(() -> {
			try {
				result.set(task.call());
			} catch (Throwable e) {
				failure.set(e);
			}
		}, title);

		Window owner = parent == null ? null
				: parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
		JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		// The window's close button does nothing; the dialog closes only when the timer sees the
		// worker end.
		dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JLabel message = new JLabel(" ");
		JProgressBar bar = new JProgressBar(0, 1000);
		JButton cancel = new JButton(Intl.intl("Cancel"));
		cancel.addActionListener(e -> {
			progress.cancel();
			// Cancel only sets the flag in progress, and the task stops at its next check. The
			// button is disabled so the request is made once.
			cancel.setEnabled(false);
		});
		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(message, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		panel.add(buttons, BorderLayout.SOUTH);
		dlg.setContentPane(panel);
		dlg.setSize(400, 130);
		dlg.setLocationRelativeTo(owner);

		// A Swing timer fires on the event thread, so the label and bar are updated there, every
		// 100 ms.
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			String msg = progress.getMessage();
			// A single space keeps the label's height when there is no message.
			message.setText(msg == null || msg.isEmpty() ? " " : msg);
			// A fraction of 0..1 is mapped onto the bar's 0..1000, e.g. 0.4567 gives 457.
			bar.setValue((int) Math.round(progress.getFraction() * 1000));
			if (!worker.isAlive()) {
				timer.stop();
				// Disposing the dialog makes the blocked setVisible call below return.
				dlg.dispose();
			}
		});

		worker.start();
		timer.start();
		// blocks (while still dispatching events) until the timer sees the worker finished
		if (worker.isAlive())
			dlg.setVisible(true);
		// Stopped and disposed here as well, because the dialog may never have been shown.
		timer.stop();
		dlg.dispose();
		try {
			worker.join();
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller, and the unfinished task is reported
			// as cancelled.
			Thread.currentThread().interrupt();
			throw new CancellationException(Intl.intl("Interrupted"));
		}

		Throwable err = failure.get();
		// A CancellationException thrown by the task itself is passed on as it is.
		if (err instanceof CancellationException ce)
			throw ce;
		if (err != null)
			throw new ExecutionException(err);
		// Tested after the failures: a task that returned normally after Cancel was pressed still
		// counts as cancelled, and its result is dropped.
		if (progress.isCancelled())
			throw new CancellationException(Intl.intl("Task cancelled"));
		return result.get();
	}

	/**
	 * As {@link #execLongTask}, but a failure of the task is thrown on unchecked: a runtime
	 * exception or error as it is, anything else wrapped in a RuntimeException.
	 *
	 * @throws CancellationException when the user cancelled
	 */
	public static <T> T execLongTaskNoThrow(Component parent, String title, TaskProgress progress, Callable<T> task)
			throws CancellationException {
		try {
			return execLongTask(parent, title, progress, task);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// The cause is unwrapped so that unchecked failures keep their own type.
			if (cause instanceof RuntimeException re)
				throw re;
			if (cause instanceof Error err)
				throw err;
			throw new RuntimeException(cause);
		}
	}
}
