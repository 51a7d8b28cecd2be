// Replacement for the maker's library class thunderheadeng.dependencies.IDirectDependent (not served by any registry), written from its callers.
package thunderheadeng.dependencies;

/**
 * An object that reports the references it holds to other objects, each with the callback that
 * lets deletion, paste and undo find, replace or remove that reference.
 *
 * @param <MedT> the mediator (the model data) handed to the callbacks
 */
public interface IDirectDependent<MedT>
{
    /** Adds every reference this object holds to {@code deps}, see {@link DepList#add}. */
    void takeDepSnapshot(DepList<MedT> deps);
}
