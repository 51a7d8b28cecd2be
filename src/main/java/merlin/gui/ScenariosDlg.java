/*
 * A manager dialog for the scenario list. The constructor builds three actions (new, rename and
 * delete) in array slots that match the index constants. init then supplies the data, a manager
 * and a scenario editor panel, and can preselect one scenario. updateActions sets each action's
 * enabled state by index, once after the actions are built and again after init.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.actions.NewScenario;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import thunderheadeng.gui.IEditor;

/** this dialog manages the complete list of the scenarios. */
public class ScenariosDlg extends ManagerDlg<Scenario, ManagerDlg.IManager<Scenario>>
{
  private static final long serialVersionUID = -2828490585716632713L;

  /**
   * Indexes into d_actions; they must follow the order in which the constructor fills that array.
   */
  private static final int   s_newActionIx = 0
                            , s_renameActionIx = 1
                            , s_deleteActionIx = 2
                            ;

  private final IEditor<Scenario> d_editor
                                      = new ScenarioEditorPanel();
  private IManager<Scenario>      d_mgr;

  /** create the dialog */
  public ScenariosDlg(JFrame owner)
  {
    super(owner, Intl.intl("Edit Scenarios"), Scenario.class, true);
    String newMsg = Intl.intl("New Scenario");
    // The order here fixes the index constants: new at 0, rename at 1, delete at 2. Rename edits
    // Scenario.NAME within the data's scenarios list.
    d_actions = new Action[] {
          newAction(new NewActionListener<>(NewScenario.NEW_SCENARIO_OP)),
          new RenameAction(Scenario.NAME, newMsg, md -> md.scenarios),
          new DeleteAction()};
    // Gives the actions an enabled state before init has supplied a manager.
    updateActions();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void updateActions()
  {
    updateActionEnabled(s_newActionIx, shouldEnableNew());
    updateActionEnabled(s_renameActionIx, shouldEnableRename());
    updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
  }

  /**
   * initializes data
   * @param md MerlinData.
   * @param mgr IManager that manages the IMerlinObj objects.
   * @param initialSelection IMerlinObj to set as default selected object.
   */
  public void init(MerlinData md, IManager<Scenario> mgr, Scenario initialSelection)
  {
    d_mgr = mgr;
    super.init(md, d_mgr, d_editor, d_actions);
    // Recomputed now that the manager and data from init are in place.
    updateActions();
    // With a null argument, the list keeps whatever selection the superclass init left.
    if (initialSelection != null)
      getList().select(initialSelection);
  }

}
