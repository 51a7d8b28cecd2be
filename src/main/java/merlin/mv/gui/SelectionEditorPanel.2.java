package merlin.mv.gui;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.RenameAction;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.tag.Tag;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.TypedProp;

/**
 * The Selection Editing panel.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	/** The model tree controls are relative to */

	private MerlinData d_md;

	// Panels
	private OccEditorPanel d_occSect;
	private EditorPanel d_floorSect;
	private EditorPanel d_occCountSect;
	private EditorPanel d_occTargetCountSect;
	private EditorPanel d_roomInfoSect;
	private EditorPanel d_roomPropSect;
	private EditorPanel d_doorSect1;
	private EditorPanel d_doorSect2;
	private EditorPanel d_corrSect;
	private EditorPanel d_stairSect;
	private EditorPanel d_rampSect;
	private EditorPanel d_extraCorrInfoSect1, d_extraCorrInfoSect2;
	private EditorPanel d_behaviorSect, d_behaviorPropSect, d_behaviorActSect;
	private EditorPanel d_gotoWaypointSect;
	private EditorPanel d_gotoElevatorsSect, d_gotoRoomsSect, d_gotoOccTargetsSect;
	private EditorPanel d_gotoOccSect1, d_gotoOccSect2, d_gotoCurrentAttractorSect, d_gotoExitsSect, d_abandonOccTargetsSect;
	private EditorPanel d_gotoQueueSect;
	private EditorPanel d_waitForAssistSect;
	private EditorPanel d_assistSect;
	private EditorPanel d_joinOccGroupSect;
	private EditorPanel d_changeTagsSect;
	private EditorPanel d_lookAtSect;
	private EditorPanel d_elevatorPropSect;
	private EditorPanel d_elevatorLevelSect;
	private EditorPanel d_elevatorExtraSect;
	private EditorPanel d_elevatorTypeSect;
	private EditorPanel d_waitSect;
	private EditorPanel d_waitUntilSect;
	private EditorPanel d_basicWaitSect;
	private EditorPanel d_attractorGenSect;
	private EditorPanel d_attractorBehaviorSect, d_attractorWaitAtAttrSect;
	private EditorPanel d_attractorAwarenessSect;
	private EditorPanel d_attractorInfluenceSect;
	private EditorPanel d_occTargetsSect;
	private BoundsSect d_boundsSect;
	private RegionInfoSect d_regionInfoSect;
	private EditorPanel d_blockageSect;
	private EditorPanel d_blockageVisSect;
	private EditorPanel d_cameraControlSect, d_cameraOrientSect, d_cameraLimitsSect;
	private EditorPanel d_sceneGeomSect;
	private OccGroupPnl d_occGroupSect;
	private ChangeBehaviorSect d_changeBehaviorSect;
	private ChangeProfileSect d_changeProfileSect;
	private ChangeProfilePropSect d_changeProfilePropSect;
	private RevertProfilePropSect d_revertProfilePropSect;
	private CreateAttractorSect d_createAttractorSect;
	private DestroyAttractorSect d_destroyAttractorSect;

	private final NewCompGroupPnl d_newCompGroupPnl;
	private final FloorSortPnl d_floorSortPnl;
	private final EditorPanel d_generateModelFromBIM;
	private final EditorPanel d_generateModelFromBIMSel;
	private OccSourcePanel d_occSourcePanel;
	private QueueObjectPanel d_queuePanel;

	public static class NamePropConnection extends TextPropConnection {
		public NamePropConnection(guiTextField control, Object namePropKey) {
			super(namePropKey, control);
		}

		public NamePropConnection(guiTextField control) {
			super(NamedMerlinObj.NAME, control);
		}

		/**
		 * Renames the selection.
		 */
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
			// Use RenameAction to rename the selection
			boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, (String) newText);

			// if RenameAction failed, then reset the text field to its original value
			if (!updatedAll) {
				initFromProp(prop, objs, getControl());
			}
		}
	}

	/**
	 * Returns the collection of panels that are relevant to the current objects.
	 */
	private List<EditorPanel> getActivePanels(Set<ICompElement> objs) {
		List<EditorPanel> activePanels = new ArrayList<>();
		MerlinSelectionModel sel = d_md.selection;
		// With nothing selected only the model-wide panels are offered and none of the property
		// logic below runs, which also keeps the Composite lookups from seeing an empty set.
		if (objs.isEmpty()) {
			activePanels.add(d_floorSortPnl);
			activePanels.add(d_newCompGroupPnl);
			activePanels.add(d_generateModelFromBIM);
			return activePanels;
		}

		boolean hasSpecialNamePanel = false;
		// Queue selections get their own info panel, which stands in for the name field, so the
		// name row below is skipped for them.
		if (sel.isExclusive(QueueObject.class, IQueueElement.class)) {
			activePanels.add(d_queuePanel.getQueueInfoPnl());
			hasSpecialNamePanel = true;
		}

		// if only Behavior elements are selected, switch to create mode
		if (sel.isExclusive(Behavior.class, IBehaviorAction.class)) {
			addBehaviorPanels(sel, activePanels);

			return activePanels;
		}

		// this is the list of features that can be enabled/disabled/activated/shared
		// (want to collect the state of these so we know what to display)
		Set<Object> propTypes = Composite.getPropTypes(2, objs);
		Set<Object> unshared = Composite.getPropTypes(0, objs);

		PropBuilder propgb = new PropBuilder(activePanels);

		if (!hasSpecialNamePanel) {
			if (propTypes.contains(NamedMerlinObj.NAME)) {
				addNameProp(
						NamedMerlinObj.NAME,
						propTypes,
						propgb,
						objs.stream().allMatch(obj -> EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
			} else if (propTypes.contains(OccGroupObj.PROP_NAME)) {
				addNameProp(
						OccGroupObj.PROP_NAME,
						propTypes,
						propgb,
						objs.stream().allMatch(obj -> EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
			}
		}
		addTagsProp(propTypes, unshared, propgb, sel, objs);
		addScenarioProp(propTypes, propgb, sel, objs, d_md.scenarios);
		addMovementGroupProp(propTypes, propgb, sel, objs);

		// start a new row group in GridBagHelper
		// calculate row count for widget group
		// finish off with nextRow() in GridBagHelper to force height
		propgb.commitForNextRowGroup();

		// The counts must match the number of widgets the following add calls will place, since
		// prepareNewRowGroup sizes the group from them; for example, visibility and enabled both
		// present gives 2.
		int visibilityCount = 0;
		if (testVisibilityProp(propTypes))
			visibilityCount++;
		if (testEnabledProp(propTypes))
			visibilityCount++;

		propgb.prepareNewRowGroup(visibilityCount);

		addVisibilityProp(propTypes, propgb);
		addEnabledProp(propTypes, propgb);

		// Same rule as above: material, color and opacity each add one widget only when their test
		// passes, so up to 3 in this group.
		int colorCount = 0;
		if (testMaterialProp(propTypes, unshared))
			colorCount++;
		if (testColorProp(propTypes))
			colorCount++;
		if (testOpacityProp(propTypes))
			colorCount++;

		propgb.prepareNewRowGroup(colorCount);

		addMaterialProp(propTypes, unshared, propgb);
		addColorProp(propTypes, propgb, sel);
		addOpacityProp(propTypes, propgb);

		propgb.finalizePropPnl();

		// add relevant Panels
		if (objs.stream().anyMatch(ice -> ice instanceof IMerlinGeomSrc && EntryPointFactory.get(ice).getShowBounds(d_md, ice))) {
			activePanels.add(d_boundsSect);
		}

		// add Region Info section
		if (propTypes.contains(MeasurementRegionObj.MSR_AREA)) {
			activePanels.add(d_regionInfoSect);
		}

		// add Level Info section
		if (propTypes.contains(Floor.WORKING_Z) &&
				propTypes.contains(Floor.ZMIN_FILTER) &&
				propTypes.contains(Floor.ZMAX_FILTER)) {
			activePanels.add(d_floorSect);
		}

		// Occupant Counts
		if (sel.isExclusive(EgressAgentComp.class) ||
				propTypes.contains(OccSourceObj.PROP_FLOW_RATE)) {
			activePanels.add(d_occCountSect);
		}
		if (sel.isExclusive(OccTargetComp.class)) {
			activePanels.add(d_occTargetCountSect);
		}

		// Occupants
		if (propTypes.contains(EgressAgent.PARENT_PROFILE) &&
				propTypes.contains(EgressAgent.BEHAVIOR)) {
			activePanels.addAll(d_occSect.getPanels());
		}

		if (sel.isExclusive(OccSourceObj.class)) {
			activePanels.addAll(d_occSourcePanel.getPanels());
		}

		// Doors
		if (propTypes.contains(EgressDoor.WIDTH)) {
			activePanels.add(d_doorSect1);
			activePanels.add(d_doorSect2);
		}

		boolean includeRoom = false;

		// Stair Info and Room Info, ramp section
		if (propTypes.contains(EgressStair.TREAD_RISE) &&
				propTypes.contains(EgressStair.TREAD_RUN)) {
			activePanels.add(d_stairSect);
			includeRoom = true;
		}
		if (propTypes.contains(EgressCorridor.SLOPE) &&
				!propTypes.contains(EgressStair.TREAD_RISE)) { // exclude if stairs
			activePanels.add(d_rampSect);
			includeRoom = true;
		}
		// Corridors
		if (propTypes.contains(EgressCorridor.BOTTOM_DOOR) &&
				propTypes.contains(EgressCorridor.TOP_DOOR) &&
				propTypes.contains(EgressCorridor.LENGTH) &&
				propTypes.contains(EgressCorridor.WIDTH)) {
			// Corridors drop the bounds section added earlier and clear includeRoom, so this test
			// must stay after the bounds, stair and ramp checks or those sections would be
			// re-added or the room info forced on.
			activePanels.remove(d_boundsSect); // don't want bounds section for corridors
			activePanels.add(d_corrSect);
			activePanels.add(d_extraCorrInfoSect1);
			activePanels.add(d_extraCorrInfoSect2);
			// Resetting here means room info for corridors appears only through the unshared AREA
			// and OCC_COUNT test below, not through a stair or ramp match.
			includeRoom = false;
		}

		// Blockages
		if (propTypes.contains(EgressBlockage.DISPLAY_TYPE)) {
			activePanels.add(d_blockageVisSect);
			activePanels.add(d_blockageSect);
		}

		// Room Info
		if (includeRoom ||
				unshared.contains(IEgressOccupiable.AREA) &&
						unshared.contains(IEgressOccupiable.OCC_COUNT)) {
			activePanels.add(d_roomInfoSect);
		}
		if (propTypes.contains(IEgressOccupiable.SPEED_MODIFIER) &&
				!sel.isDeepEmpty(EgressRoom.class)) {
			activePanels.add(d_roomPropSect);
		}

		// Elevators
		if (unshared.contains(Elevator.PROP_TYPE))
			activePanels.add(d_elevatorTypeSect);
		if (unshared.contains(Elevator.PROP_OPEN_DELAY))
			activePanels.add(d_elevatorPropSect);
		if (unshared.contains(Elevator.PROP_DISCHARGE_FLOOR)) {
			activePanels.add(d_elevatorLevelSect);
			activePanels.add(d_elevatorExtraSect);
		}

		// Cameras
		if (MerlinApp.isFP() && propTypes.contains(Camera.PROP_SECURITY)) {
			activePanels.add(d_cameraControlSect);
			activePanels.add(d_cameraOrientSect);
			activePanels.add(d_cameraLimitsSect);
		}

		// Occupant Groups
		if (propTypes.contains(OccGroupObj.PROP_NAME) &&
				!sel.contains(OccGroupTypeObj.class)) {
			activePanels.addAll(d_occGroupSect.getPanels());
		}

		// Imported Geom
		if (propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE) &&
				propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE)) {
			activePanels.add(d_sceneGeomSect);
			activePanels.add(d_generateModelFromBIMSel);
		}
		// Several queue checks may match together; the add-element panel is always appended last
		// for any queue-only selection.
		if (sel.isExclusive(QueueObject.class, IQueueElement.class)) {
			if (sel.isExclusive(QueueService.class)) {
				activePanels.add(d_queuePanel.getQueueServiceEditPnl());
			}
			if (sel.isExclusive(QueuePath.class)) {
				activePanels.add(d_queuePanel.getQueuePathEditPnl());
			}
			if (sel.isExclusive(QueueObject.class)) {
				activePanels.add(d_queuePanel.getQueuePropPnl());
			}
			activePanels.add(d_queuePanel.getAddQueueElemPnl());

		}

		if (AttractorBehaviorSect.testProps(propTypes)) {
			activePanels.add(d_attractorBehaviorSect);
		}

		if (AttractorWaitAtAttractorSect.testProps(propTypes)) {
			activePanels.add(d_attractorWaitAtAttrSect);
		}

		if (AttractorGenSect.testProps(propTypes)) {
			activePanels.add(d_attractorGenSect);
		}

		if (AttractorAwarenessSect.testProps(propTypes)) {
			activePanels.add(d_attractorAwarenessSect);
		}

		if (AttractorInfluenceSect.testProps(propTypes)) {
			activePanels.add(d_attractorInfluenceSect);
		}

		if (OccTargetsSect.testProps(propTypes)) {
			activePanels.add(d_occTargetsSect);
		}

		// A fresh builder appends the custom tag and restriction rows after all sections chosen
		// above, so they show at the end of the list.
		propgb = new PropBuilder(activePanels);

		addCustomOccTagProps(propTypes, propgb);
		addComponentRestrictionsProfileFilter(d_md, sel, propgb, propTypes);

		propgb.finalizePropPnl();
		return activePanels;
	}

	private static GridBagHelper newHelper(EditorPanel pnl) {
		GridBagHelper propgb = new GridBagHelper(pnl);
		propgb.rowSpace = 1;
		return propgb;
	}

	private void addBehaviorPanels(MerlinSelectionModel sel, List<EditorPanel> activePanels) {
		activePanels.add(d_behaviorSect);

		// Only the first matching action type gets a detail panel; a mix of action types shows
		// only the general behavior section, and the action panel if it applies.
		if (sel.isExclusive(Behavior.class)) {
			activePanels.add(d_behaviorPropSect);
		} else if (sel.isExclusive(GotoWaypoint.class)) {
			activePanels.add(d_gotoWaypointSect);
		} else if (sel.isExclusive(GotoExits.class)) {
			activePanels.add(d_gotoExitsSect);
		} else if (sel.isExclusive(GotoElevators.class)) {
			activePanels.add(d_gotoElevatorsSect);
		} else if (sel.isExclusive(GotoRooms.class)) {
			activePanels.add(d_gotoRoomsSect);
		} else if (sel.isExclusive(GotoOccTarget.class)) {
			activePanels.add(d_gotoOccTargetsSect);
		} else if (sel.isExclusive(GotoOcc.class)) {
			activePanels.add(d_gotoOccSect1);
			activePanels.add(d_gotoOccSect2);
		} else if (sel.isExclusive(GotoCurrentAttractor.class)) {
			activePanels.add(d_gotoCurrentAttractorSect);
		} else if (sel.isExclusive(AbandonOccTargets.class)) {
			activePanels.add(d_abandonOccTargetsSect);
		} else if (sel.isExclusive(GotoQueue.class)) {
			activePanels.add(d_gotoQueueSect);
		} else if (sel.isExclusive(Wait.class)) {
			activePanels.add(d_waitSect);
		} else if (sel.isExclusive(WaitUntil.class)) {
			activePanels.add(d_waitUntilSect);
		} else if (sel.isExclusive(WaitForAssistance.class)) {
			activePanels.add(d_waitForAssistSect);
		} else if (sel.isExclusive(IWaitAction.class)) {
			activePanels.add(d_basicWaitSect);
		} else if (sel.isExclusive(AssistOccupants.class)) {
			activePanels.add(d_assistSect);
		} else if (sel.isExclusive(JoinOccGroup.class)) {
			activePanels.add(d_joinOccGroupSect);
		} else if (sel.isExclusive(ChangeTags.class)) {
			activePanels.add(d_changeTagsSect);
		} else if (sel.isExclusive(LookAt.class)) {
			activePanels.add(d_lookAtSect);
		} else if (sel.isExclusive(ChangeBehavior.class)) {
			activePanels.add(d_changeBehaviorSect);
		} else if (sel.isExclusive(ChangeProfile.class)) {
			activePanels.add(d_changeProfileSect);
		} else if (sel.isExclusive(ChangeProfileProp.class)) {
			activePanels.add(d_changeProfilePropSect);
		} else if (sel.isExclusive(RevertProfileProp.class)) {
			activePanels.add(d_revertProfilePropSect);
		} else if (sel.isExclusive(CreateAttractor.class)) {
			activePanels.add(d_createAttractorSect);
		} else if (sel.isExclusive(DestroyAttractor.class)) {
			activePanels.add(d_destroyAttractorSect);
		}

		// the action panel is only offered when no selected action has to be the last one
		IFilteredCollection<IBehaviorAction> terminalActions = sel.get(IBehaviorAction.class, ba -> ba.mustBeLast());
		if (terminalActions.isEmpty()) {
			activePanels.add(d_behaviorActSect);
		}
	}

	/**
	 * Adds the name property to the current panel.
	 *
	 * @param editable
	 *            whether or not to allow editing. If false, then the value is text
	 *            selectable.
	 */
	private static void addNameProp(Object namePropKey, Set<Object> propTypes, PropBuilder builder, boolean editable) {
		if (propTypes.contains(namePropKey)) {
			GridBagHelper propgb = builder.prepareNewRowGroup(1);
			guiTextField fldName = new guiTextField();
			Dimension d = fldName.getPreferredSize();
			// The name field is made half again as wide as its default preferred width; for
			// example, 120 pixels become 180.
			fldName.setPreferredSize(new Dimension((int) (1.5 * d.width), d.height));
			fldName.setEditable(editable);

			builder.addConnection(new NamePropConnection(fldName, namePropKey));
			// The label always uses the NAME display text, even when the key is the occupant group
			// name prop.
			propgb.addRow(new Object[] { newCommonLabel(NamedMerlinObj.NAME.getNameWithColon(), null), fldName, 0, 1.0 });
		}
	}

	/**
	 * Adds the movement group that belongs to the specified occupants.
	 */
	private static void addMovementGroupProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel, Set<ICompElement> objs) {
		// The movement group row is not shown when the selection is made up only of occupant
		// groups.
		if (!propTypes.contains(EgressAgent.MOVEMENT_GROUP) ||
				sel.isExclusive(OccGroupObj.class)) {
			return;
		}

		// only allow if value is not null and is of OccGroupObj type
		Object val = Composite.getProperty(EgressAgent.MOVEMENT_GROUP, objs);
		if (!(val instanceof OccGroupObj)) {
			return;
		}

		// Two rows are used: the label takes one row and the group button the next.
		GridBagHelper propgb = builder.prepareNewRowGroup(2);
		final HTMLBtn grpBtn = new HTMLBtn("");
		builder.addConnection(new SelectNamedPropConnection(EgressAgent.MOVEMENT_GROUP, grpBtn));

		propgb.addRow(new Object[] { guiUtil.lbl(Intl.intl("Movement Group:"),
				Intl.intl("The movement group to which this occupant belongs.")), 0 });
		propgb.addRow(new Object[] { grpBtn, 0, 1.0 });
	}

	private record TagControls(StrTagsField field, JButton add, JButton remove) {
	}

	// TODO move to PropBuilder - is this specific to SelEditPnl?
	private static void addTagsProp(Set<Object> sharedProps, Set<Object> unionProps, PropBuilder builder,
			MerlinSelectionModel sel, Set<ICompElement> objs) {

		// Tags appear either as a plain prop or as an agent prop that may be taken from the
		// occupant profile; either one in the union of props is enough to show the tag row.
		final EgressAgent.AgentOccProp<Set<Tag>, Set<Tag>, ProfileProps.UnaryProp<Set<Tag>>> agentTags = EgressAgent.asAgentOccProp(MerlinData.TAGS);
		final var tagProps = Set.<TypedProp<? extends Object>>of(MerlinData.TAGS, agentTags);

		if (tagProps.stream().noneMatch(unionProps::contains)) {
			return;
		}

		final GridBagHelper propgb = builder.prepareNewRowGroup(1);
		final TagControls ctrls = getTagControls(c -> builder.addConnection(c), () -> objs);

		// Agent tags - show an override checkbox that enables the tag controls
		if (unionProps.contains(agentTags)) {
			final WrappedComp<guiMultiStateCheckBox> overrideCb = checkBoxOverride(builder.getPanel(), OccProfile.PROP_TAGS, false);
			builder.addConnection(new BoolPropConnection(new OccEditorPanel.IsLocalProp(OccProfile.PROP_TAGS), overrideCb.comp));
			overrideCb.setToolTipText(OccProfile.PROP_TAGS.getDisplayDesc());
			guiUtil.link(overrideCb.comp, new Component[] { ctrls.field, ctrls.add, ctrls.remove });
			propgb.add(overrideCb);
		} else {
			// Otherwise a plain label
			propgb.add(lblOverride(builder.getPanel(), MerlinData.TAGS));
		}

		propgb.add(ctrls.field, 1.0);
		// The wider column gap is set only before the add button and put back to 1 so the remove
		// button and later rows keep the normal spacing.
		propgb.colSpace = 2;
		propgb.add(ctrls.add);
		propgb.colSpace = 1;
		propgb.add(ctrls.remove);

		propgb.nextRow();
	}

}
