/*
 * Holds a dependent object, its dependency callback and the referenced object, so deletion can
 * record an undo entry before replacing that reference.
 */
package merlin.actions;

import thunderheadeng.dependencies.DepCallback;

record RestoreInfo(Object src, DepCallback callback, Object ref)
{
}
