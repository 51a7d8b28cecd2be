package merlin;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.treeview.TVEntryPoint;

/**
 * An entry point of Merlin, which wraps the functionality of one type of object in Merlin's
 * internal data structure.
 * <p>
 * The entry points provide easy access for the data structure, where this access pattern is a
 * functional map between Merlin and objects in the Merlin domain.
 */
public class EntryPoint<T> {
	/**
	 * An abstraction for accessing member functions on {@link T} instances. This is generally
	 * intended for their conversion to lambdas.
	 *
	 * @param <T> The {@link T} class to which this function belongs.
	 */
	public static interface Func<T> { }

	public static interface Getter<T, ReturnT> extends Func<T> {
		ReturnT get(final MerlinData md, final T obj);
	}

	public static interface Action<T, ReturnT, ArgT> extends Func<T> {
		ReturnT perform(final MerlinData md, final T obj, final ArgT arg);
	}

	public static interface Supplier<T, ReturnT> extends Func<T> {
		ReturnT get(final MerlinData md);
	}

	public static interface AsyncGetter<T, ReturnT> extends Func<T> {
		ReturnT get(final MerlinData md, final T obj, final Consumer<ReturnT> callback);
	}

	public static interface Setter<T, ArgT> extends Func<T> {
		void set(final MerlinData md, final T obj, final ArgT arg);
	}

	/**
	 * The unique {@link Class} of this entry point.
	 */
	public final Class<T> clazz;

	/**
	 * The {@link TVEntryPoint} associated with this entry point.
	 */
	public final TVEntryPoint<T> tvEntryPoint;

	/**
	 * Each field holds one behavior per entry point; the public methods only pass the data
	 * instance and object through to it.
	 */
	private final Getter<T, T> getConflict;
	private final Action<T, Boolean, Object> delete;
	private final Getter<T, Exception> canDelete;
	private final Getter<T, Boolean> isAutoDeleteGroup;
	private final Getter<T, Boolean> isDelUndoable;
	private final Getter<T, Boolean> isVisible;
	private final Setter<T, Boolean> setVisible;
	private final Supplier<T, Composite<? extends ICompElement>> getRootComposite;
	private final Getter<T, INameGenerator> getNameGenerator;
	private final Getter<T, Predicate<String>> getNameFormatAllowed;
	private final Getter<T, INameGroup> getUniqueNameGroup;
	private final Getter<T, Boolean> isIndexed;
	private final Getter<T, Boolean> isMovable;
	private final Getter<T, Boolean> showBounds;
	private final Getter<T, String> typeString;
	private final Getter<T, String> categoryName;
	private final Getter<T, Class<? super T>> getDomainRequiredType;
	private final Getter<T, Boolean> showInReferencingLists;
	/**
	 * This getter is called per object, so the generator set can differ between instances of the
	 * same type.
	 */
	private final Getter<T, Collection<? extends ErrorAnalysis.IErrorGenerator<? super T>>> errorGenerators;

	/**
	 * Creates an entry point, which wraps functionality for the data types of the simulation.
	 *
	 * @param clazz A {@link T} class that is unique to this entry point. All other entry points
	 *        should have different {@link Class} objects for their clazz value.
	 * @param tvEntryPoint The {@link TVEntryPoint} of the entry point, which involves more tree view
	 *        specific information about the entry point.
	 * @param canDelete {@link Getter} that computes whether or not an object can be deleted.
	 * @param getConflict {@link Getter} that can be called to get a conflict.
	 * @param delete {@link Action} that is called to delete objects for this entry point.
	 * @param isAutoDeleteGroup {@link Getter} that is called to determine if the given object is
	 *        part of a group of objects that should be automatically deleted.
	 * @param isDelUndoable {@link Getter} that is called to determine if deleting the given object
	 *        can be undone.
	 * @param isVisible {@link Getter} that returns visibility status of objects in this entry
	 *        point.
	 * @param setVisible {@link Setter} that sets visibility status of objects in this entry point.
	 * @param getRootComposite {@link Supplier} that gets the root composite for objects of this
	 *        entry point's type.
	 * @param getNameFormat {@link Getter} that returns a predicate from the object instance that
	 * 		  indicates if whether a string is allowed as its name.
	 * @param getNameGenerator {@link Getter} that returns a name generator from the object instance
	 * 		  that can be used to create names for created entities.
	 * @param getUniqueNameGroup {@link Getter} that allows names within the same group to be
	 *        prevented from having the same name.
	 * @param isIndexed {@link Getter} that checks if information about this T instance, including
	 *        its value within this entry point, should be indexed in the master list for searching.
	 * @param isMovable {@link Getter} that checks if a T instance can be moved by keyboard
	 *        commands.
	 * @param showBounds {@link Getter} that indicates if a T instance has shaped geometry that
	 *        should be shown if the objects are in its hierarchy.
	 * @param typeString {@link Getter} that gets a descriptive string of the T instance's type or
	 *        class.
	 * @param categoryName {@link Getter} that gets a group name to which an instance belongs.
	 * @param getDomainRequiredType {@link Getter} that gets an optional, exclusive class to which
	 *        this type needs to belong to be valid.
	 * @param showInReferencingLists {@link Getter} that determines if objects of this type can be
	 *        shown in referencing lists.
	 * @param errorGenerators {@link Getter} that gets all the {@link ErrorAnalysis.IErrorGenerator}
	 *        implementations that can be used to produce errors. This is used by {@link ErrorAnalysis}.
	 */
	public EntryPoint(
			Class<T> clazz,
			TVEntryPoint<T> tvEntryPoint,
			Getter<T, Exception> canDelete,
			Getter<T, T> getConflict,
			Action<T, Boolean, Object> delete,
			Getter<T, Boolean> isAutoDeleteGroup,
			Getter<T, Boolean> isDelUndoable,
			Getter<T, Boolean> isVisible,
			Setter<T, Boolean> setVisible,
			Supplier<T, Composite<? extends ICompElement>> getRootComposite,
			Getter<T, Predicate<String>> getNameFormat,
			Getter<T, INameGenerator> getNameGenerator,
			Getter<T, INameGroup> getUniqueNameGroup,
			Getter<T, Boolean> isIndexed,
			Getter<T, Boolean> isMovable,
			Getter<T, Boolean> showBounds,
			Getter<T, String> typeString,
			Getter<T, String> categoryName,
			Getter<T, Class<? super T>> getDomainRequiredType,
			Getter<T, Boolean> showInReferencingLists,
			Getter<T, Collection<? extends ErrorAnalysis.IErrorGenerator<? super T>>> errorGenerators) {

		// The getNameFormat argument is stored as getNameFormatAllowed, and canDelete is passed
		// before getConflict even though the fields are declared in the other order.
		this.clazz = clazz;
		this.tvEntryPoint = tvEntryPoint;
		this.canDelete = canDelete;
		this.getConflict = getConflict;
		this.getNameFormatAllowed = getNameFormat;
		this.delete = delete;
		this.isAutoDeleteGroup = isAutoDeleteGroup;
		this.isDelUndoable = isDelUndoable;
		this.isVisible = isVisible;
		this.setVisible = setVisible;
		this.getRootComposite = getRootComposite;
		this.getNameGenerator = getNameGenerator;
		this.getUniqueNameGroup = getUniqueNameGroup;
		this.isIndexed = isIndexed;
		this.isMovable = isMovable;
		this.showBounds = showBounds;
		this.typeString = typeString;
		this.categoryName = categoryName;
		this.getDomainRequiredType = getDomainRequiredType;
		this.showInReferencingLists = showInReferencingLists;
		this.errorGenerators = errorGenerators;
	}

	public Collection<? extends ErrorAnalysis.IErrorGenerator<? super T>> getErrorGenerators(MerlinData md, final T obj) {
		return errorGenerators.get(md, obj);
	}

	/**
	 * A null result from canDelete means deletion is allowed; any other result is thrown unchanged
	 * to the caller.
	 */
	public void testDelete(MerlinData md, final T obj) throws Exception {
		final var exp = canDelete.get(md, obj);
		if (exp != null)
			throw exp;
	}

	/**
	 * This calls the same getter as testDelete, so both agree, but each call evaluates the check
	 * again.
	 */
	public boolean canDelete(MerlinData md, final T obj) {
		return this.canDelete.get(md, obj) == null;
	}

	/**
	 * Returns null when deletion is allowed, so callers can show the reason without catching an
	 * exception.
	 */
	public Exception getDeletionErr(MerlinData md, final T obj) {
		return this.canDelete.get(md, obj);
	}

	public boolean isDeleteUndoable(MerlinData md, final T obj) {
		// Unboxing a null result from the getter would throw a NullPointerException, and the same
		// holds for every Boolean getter below.
		return this.isDelUndoable.get(md, obj);
	}

	/**
	 * @param comparable A comparable instance.
	 * @return An instance of {@link T} whose value is considered to be "in conflict" with the given
	 *         comparable, if such an instance exists in the data.
	 */
	public T getConflict(MerlinData md, final T comparable) {
		return this.getConflict.get(md, comparable);
	}

	/**
	 * Attempts to perform the deletion.
	 *
	 * @param obj The object to be deleted.
	 * @return true if the deletion succeeded, otherwise false
	 */
	public boolean delete(MerlinData md, final T obj) {
		// The delete action always receives a null argument through this path.
		return this.delete.perform(md, obj, null);
	}

	/**
	 * @param obj The object to be deleted.
	 * @return true if the deletion should result in deleting its ancestral grouping.
	 */
	public boolean isAutoDeleteGroup(MerlinData md, final T obj) {
		return this.isAutoDeleteGroup.get(md, obj);
	}

	public Class<? super T> getDomainRequiredType(MerlinData md, final T obj) {
		return this.getDomainRequiredType.get(md, obj);
	}

	public boolean isIndexed(MerlinData md, final T obj) {
		return this.isIndexed.get(md, obj);
	}

	public boolean isMovable(MerlinData md, final T obj) {
		return this.isMovable.get(md, obj);
	}

	public boolean getShowBounds(MerlinData md, final T obj) {
		return this.showBounds.get(md, obj);
	}

	public String getTypeString(MerlinData md, final T obj) {
		return this.typeString.get(md, obj);
	}

	public String getCategoryName(MerlinData md, final T obj) {
		return this.categoryName.get(md, obj);
	}

	public Predicate<String> getNameValidator(MerlinData md, final T obj) {
		return this.getNameFormatAllowed.get(md, obj);
	}

	/**
	 * @param obj An object in the visual area.
	 * @return Whether or not the shape is visible.
	 */
	public boolean isVisible(MerlinData md, final T obj) {
		return this.isVisible.get(md, obj);
	}

	/**
	 * Changes the visibility of the given object.
	 *
	 * @param visible {@code true} if the object should be made visible, {@code false}
	 *        otherwise.
	 */
	public void setVisible(MerlinData md, final T obj, boolean visible) {
		this.setVisible.set(md, obj, visible);
	}

	/**
	 * This is the only operation that needs no object, which is why it uses a Supplier rather than
	 * a Getter.
	 */
	public Composite<? extends ICompElement> getRootComposite(MerlinData md) {
		return this.getRootComposite.get(md);
	}

	public INameGenerator getNameGenerator(MerlinData md, final T obj) {
		return this.getNameGenerator.get(md, obj);
	}

	/**
	 * Items in the returned collection are the peers whose names must differ from the queried
	 * object's name.
	 */
	static public interface INameGroup {
		/**
		 * @return The group of items that, alongside the name of the queried object,
		 *         must be unique.
		 */
		Collection<?> get(MerlinData md);
	}

	/**
	 * @param obj An object whose group is queried.
	 * @return The {@link INameGroup} associated with this {@link T} instance value.
	 */
	public INameGroup getUniqueNameGroup(MerlinData md, final T obj) {
		return this.getUniqueNameGroup.get(md, obj);
	}

	/**
	 * @param obj An object.
	 * @return Whether the query object can be shown in referencing lists.
	 */
	public boolean canShowInReferencingLists(MerlinData md, final T obj) {
		return this.showInReferencingLists.get(md, obj);
	}
}
