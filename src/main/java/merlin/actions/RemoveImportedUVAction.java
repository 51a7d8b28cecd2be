/*
 * Replaces the imported texture coordinates of the deep-selected imported geometry with default
 * ones, as one undoable step under the write lock. The action is enabled only while such geometry
 * is selected. Only objects whose geometry node actually changes get an undo entry and a new
 * geometry.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

public class RemoveImportedUVAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new RemoveImportedUVAction(), Intl.intl("Remove Imported Texture Coordinates,-,Removes the imported texture coordinates attached to the object and uses default texture coordinates instead."));
	
	public RemoveImportedUVAction()
	{
		SelectionObserver.add(this, ImportedGeom.class);
		this.update(null);
	}
	
	/**
	 * Both update and run take their targets from here, so the enabled state matches what run acts
	 * on.
	 */
	protected Collection<ImportedGeom> getObjs(MerlinData md)
	{
		return md.selection.getDeepSelected(ImportedGeom.class);
	}
	
	@Override
	public void update(Events events)
	{
		this.setEnabled(!this.getObjs(MerlinApp.getApp().getData()).isEmpty());
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		try(MerlinData.WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Remove Imported Texture Coordinates"));
			
			Collection<ImportedGeom> geoms = this.getObjs(md);
			Map<ImportedGeom, IGeomNode> changes = new LinkedIdentityHashMap<>();
			for(ImportedGeom obj : geoms)
			{
				IGeomNode geom = obj.getGeom();
				IGeomNode newGeom = geom.initUVElements(GeomUtil.DEFUV);
				// A reference comparison: when initUVElements returns the same node, the object is
				// left out and gets no undo entry.
				if(geom != newGeom)
					changes.put(obj, newGeom);
			}
			// When nothing changed, no restore entry is added, though the empty undo group is
			// still begun and ended.
			if(!changes.isEmpty())
			{
				// The geometry property is saved for undo before setGeom runs, so undo brings back
				// the old nodes.
				Undo.insertUndoEntry_propRestore(md, new ArrayList<>(changes.keySet()), ImportedGeom.PROP_GEOM);
				for(Map.Entry<ImportedGeom, IGeomNode> change : changes.entrySet())
					change.getKey().setGeom(change.getValue());
			}
			
			Undo.end(md);
		}
	}
}
