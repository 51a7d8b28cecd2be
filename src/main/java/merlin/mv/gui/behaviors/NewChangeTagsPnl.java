/*
 * Opens a modal dialog for an action that changes occupant tags: the user picks an operation and
 * enters a set of tags, and the tag field's rules follow the chosen operation. On the create
 * button both values are written to the builder and the action is created; otherwise cancel() is
 * called.
 */
package merlin.mv.gui.behaviors;

import java.awt.event.ItemEvent;
import java.util.Set;

import merlin.Intl;
import merlin.builders.ChangeTagsActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeTags;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class NewChangeTagsPnl extends ANewBehaviorActionPnl<ChangeTagsActionBuilder>
{
   private static final long serialVersionUID = 1L;

   public NewChangeTagsPnl(MerlinData md)
   {
      addSection(new BehaviorPnl<>());
      addSeparator();
      addSection(new ActionCreatePnl<>());
   }

   @Override
   public void activate()
   {
      guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Change Tags"), 9);
      dlg.getButton(1).setText(ANewBehaviorActionPnl.CREATE);

      guiPanel mainPnl = dlg.getDialogPane();

      guiComboBox<ChangeTags.Operation> opCombo = guiUtil.newCombo(s -> guiUtil.encodeToHtmlLabel(s.name, s.description),
         ChangeTags.Operation.values());

      StrTagsField tagsFld = new StrTagsField();
      // Null tags are never accepted, while whether an empty set is accepted depends on the
      // selected operation's tagsCanBeEmpty flag.
      tagsFld.setNullAllowed(false);

      Runnable updateTagsFld = () -> tagsFld.setEmptyAllowed(((ChangeTags.Operation)opCombo.getSelectedItem()).tagsCanBeEmpty);
      updateTagsFld.run();

      // The listener is added before the stored operation is selected, so loading that operation
      // also updates whether empty tags are allowed.
      opCombo.addItemListener(_e -> {
         if (_e.getStateChange() != ItemEvent.SELECTED)
            return;
         updateTagsFld.run();
      });

      opCombo.setSelectedItem(props().get(ChangeTags.OPERATION));
      tagsFld.setValue(props().get(ChangeTagsActionBuilder.STR_TAGS));

      mainPnl.removeAll();

      GridBagHelper gb = new GridBagHelper(mainPnl);
      gb.addRow(guiUtil.lbl(ChangeTags.OPERATION.getNameWithColon(), ChangeTags.OPERATION.getDisplayDesc()), opCombo, 1.0);
      gb.addRow(guiUtil.lbl(Intl.intl("Tags:"), Intl.intl("The tags for the operation.")), tagsFld, 1.0);

      gb.finalizeRows();

      if (dlg.doModal() != 1)
      {
         cancel();
         return;
      }

      // Both values are set between pause and resume, and only after that is create called with
      // them in place.
      props().pause();
      props().set(ChangeTags.OPERATION, (ChangeTags.Operation)opCombo.getSelectedItem());
      props().set(ChangeTagsActionBuilder.STR_TAGS, (Set)tagsFld.getValue());
      props().resume();
      
      create();
   }
}
