/*
 * A manager dialog for vehicle shapes. It has a fourth action for overrides, and its editor panel
 * is built from the data and the dialog's override callback. The new action is a NewObject built
 * from the shapes list, a name generator, NewDlg, and a callback that opens a fresh
 * VehicleShapesDlg on the app's main frame to edit the shape. New shapes start as a new
 * VehicleShape or a clone of a base.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

/** this dialog manages the complete list of the vehicleShapes. */
public class VehicleShapesDlg extends ManagerDlg<VehicleShape, ManagerDlg.IManager<VehicleShape>>
{
  private static final long serialVersionUID = -4469014429891811236L;

  /**
   * Indexes into d_actions; they must follow the constructor's array order, with the override
   * action at 3.
   */
  private static final int   s_newActionIx = 0
                            , s_renameActionIx = 1
                            , s_deleteActionIx = 2
                            , s_overridesActionIx = 3
                            ;

  private final IEditor<VehicleShape> d_editor;
  private IManager<VehicleShape>      d_mgr;

  /** create the dialog */
  public VehicleShapesDlg(JFrame owner, MerlinData data, UnitSystem uSys)
  {
    super(owner, Intl.intl("Edit Vehicle Shapes"), VehicleShape.class);
    // Built after the superclass constructor because the panel needs the callback obtained from
    // this dialog.
    d_editor = new VehicleShapesPanel(data, getMgrOverrideCallback());
    String newMsg = Intl.intl("New Vehicle Shape");
    d_actions = new Action[] {
          newAction(new NewActionListener<>(new NewObject<>(VehicleShape.class
              , md -> md.vehicleShapes, md -> md.vehicleShapeNameGen
              , NewDlg::new
              , (mgr, obj) -> {
                // Opens a separate modal dialog set up with the app's data and the given manager,
                // with the new object selected.
                VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame()
                                               , MerlinApp.getApp().getData()
                                               , MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
              }
              , newMsg
              , VehicleShape.PROP_NAME, VehicleShapeComp.class
              , md -> new VehicleShape(), (md, base) -> base.clone(), true)
            ))
         , new RenameAction(VehicleShape.PROP_NAME, newMsg, md -> md.vehicleShapes)
         , new DeleteAction()
         , d_overrideAction
         };
    updateActions();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void updateActions()
  {
    updateActionEnabled(s_newActionIx, shouldEnableNew());
    updateActionEnabled(s_renameActionIx, shouldEnableRename());
    updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
    // The override action is enabled by its own rule, separate from new, rename and delete.
    updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
  }

  /**
   * initializes data
   * @param md MerlinData
   * @param mgr IManager that manages the IMerlinObj objects.
   * @param init initial object
   */
  public void init(MerlinData md, IManager<VehicleShape> mgr, VehicleShape init)
  {
    d_mgr = mgr;
    super.init(md, d_mgr, d_editor, d_actions);
    updateActions();
    // With a null init, the list keeps whatever selection the superclass init left.
    if (init != null)
      getList().select(init);
  }

}
