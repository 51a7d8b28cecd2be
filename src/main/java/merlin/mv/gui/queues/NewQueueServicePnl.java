/*
 * Builds the panel that sets the wait time and location of a queue service before it is added,
 * reading from and writing to a QueueServiceBuilder. The wait editor's value is copied in by
 * updateFromProps and back out by updateToProps. The nested location panel does not store the
 * typed point directly: it casts a vertical segment downward through the model to find the room
 * surface below. It stores the hit point, room and face normal, or the typed point with no room
 * and an upward normal when nothing is hit.
 */
package merlin.mv.gui.queues;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.IDistributedVal;

/** 
 * A panel used to set properties on new queue services as they are added.
 */
public class NewQueueServicePnl extends APropEditPanel<QueueServiceBuilder> {

	private static final long serialVersionUID = 5736886265110217160L;
	/**
	 * The same wait editor is registered with the default listener, laid out in the wait section
	 * and read and written by the two prop methods.
	 */
	private final CompactDistributedValPnl d_waitEditor = new CompactDistributedValPnl(
			QueueService.PROP_TIME.getNameWithColon(), 1);
	
	
	public NewQueueServicePnl() {
		super(QueueServiceBuilder.WAIT_CHANGED);
		addDefaultListener(d_waitEditor);
	
		guiPanel locPnl = new guiPanel();
		GridBagHelper gbh = new GridBagHelper(locPnl);
		gbh.addRow(Intl.intl("Location:"), new ServiceLocationPanel());
				
		guiPanel waitPnl = new guiPanel();
		gbh = new GridBagHelper(waitPnl);
		gbh.addRow(QueueService.PROP_TIME.getNameWithColon(), d_waitEditor, 1.0, 0);
		
		// Sections are stacked top to bottom in this order, each pair split by a separator.
		addSection(new NewQueueElemPnl<QueueServiceBuilder>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(waitPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<QueueServiceBuilder>());
	}
	
	@Override
	protected void updateFromProps(QueueServiceBuilder props) {
		d_waitEditor.setValue(props.getWaitTime());
	}

	@Override
	protected void updateToProps(QueueServiceBuilder props) {
		props.setWaitTime(d_waitEditor.getValue());
	}

	private static class ServiceLocationPanel extends LocationPanel<QueueServiceBuilder> {
		
		private static final long serialVersionUID = -5801878903293165771L;

		public ServiceLocationPanel() {
			super(1, QueueServiceBuilder.DEST_CHANGED);
		}
		
		@Override
		protected void updateToProps(QueueServiceBuilder props) {
			UnitPoint3D specPoint = getValue();
			
			Point3d p1 = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
			// Raising the start slightly lets a point that lies exactly on a floor still hit that
			// floor on the way down.
			p1.z += 1e-06;
			
			// search downward from just above the point to below the model bounds
			AABox modelBounds = MerlinApp.getApp().getData().geomLocation.getBounds();
			// The end sits just under the lowest Z of the model bounds, so the segment crosses
			// every surface beneath the point.
			Point3d p2 = new Point3d(p1.x, p1.y, modelBounds.getMinZ() - 1e-06);
			GeomUtil.FindResult findResult = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2,
					1);
			// With no hit the fallbacks are a null room, the +Z normal and the point as typed. For
			// example, a point at z=0 on a floor at z=0 searches from z=1e-06 down to minZ-1e-06,
			// hits that floor, and stores its room and normal.
			IEgressOccupiable room = (findResult != null) ? findResult.room : null;
			
			Vector3d norm = (findResult != null) ? findResult.faceNormal : GeomConstants.VEC3D_ZPOS;
			UnitPoint3D p = (findResult != null)  ? new UnitPoint3D(findResult.p, Geometry.LENGTH_UNIT) : specPoint;
			props.setDestination(p, room, norm);
		}

		@Override
		protected void updateFromProps(QueueServiceBuilder props) {
			setValue(props.getDestination());
		}
		
		
	}
	
}
