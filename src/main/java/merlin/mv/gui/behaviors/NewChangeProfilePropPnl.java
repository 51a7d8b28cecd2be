/*
 * Offers a dialog for an action that changes one occupant-profile property to a new value.
 * createPropCombo builds a grouped combo of the profile properties that pass
 * ChangeProfileProp.PROP_FILTER, with group names as bold headers that cannot be selected and the
 * properties indented under them. activate opens a modal dialog holding that combo and a value
 * editor, which is rebuilt for each chosen property. On the create button it stores the property,
 * arranges for the editor's value to be committed into VALUE, and creates the action; otherwise it
 * calls cancel().
 */
package merlin.mv.gui.behaviors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import merlin.Intl;
import merlin.builders.ChangeProfilePropActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.property.IDisplayProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public class NewChangeProfilePropPnl extends ANewBehaviorActionPnl<ChangeProfilePropActionBuilder>
{
   private static final long                    serialVersionUID      = 1L;

   private final MerlinData                     d_data;

   /**
    * Shared by every combo this class builds, so the grouped item list is obtained through this
    * cache instead of being rebuilt for each combo.
    */
   private static final CachedValue<List<Object>> s_cachedComboValues = new CachedValue<>();

   public NewChangeProfilePropPnl(MerlinData md)
   {
      d_data = md;

      addSection(new BehaviorPnl<>());
      addSeparator();
      addSection(new ActionCreatePnl<>());
   }

   /**
    * When allowMixed is true, null can also be selected and is shown as "<mixed>"; otherwise only
    * property items can be selected.
    */
   public static guiComboBox<Object> createPropCombo(boolean allowMixed)
   {
      Function<Object, String> getName = p -> {
         if (p == null)
            return Intl.intl("<mixed>");
         if (p instanceof IDisplayProp)
            return ((IDisplayProp<?>)p).getDisplayName();
         else
            return p.toString();
      };

      // A description containing line breaks becomes HTML with <br> so the tooltip keeps the
      // breaks. A one-line description is returned as plain text, and items that are not display
      // properties get no tooltip.
      Function<Object, String> getTooltip = p -> {
         if (p instanceof IDisplayProp)
         {
            String str = ((IDisplayProp<?>)p).getDisplayDesc();
            String replaced = str.replace("\n", "<br>");
            return (!replaced.equals(str)) ? "<html>" + replaced : str;
         }
         return null;
      };
      
      List<Object> comboItems = s_cachedComboValues.get(() -> {
         
         // The TreeMap keeps groups sorted by display name, and each group collects its properties
         // as IPropertySet.Prop.
         Map<String, List<IPropertySet.Prop<?>>> props = new TreeMap<>();

         OccProfile.streamProfileProps()
                   .filter(ChangeProfileProp.PROP_FILTER)
                   .forEach(nprop -> props.computeIfAbsent(nprop.getGroupDisplayName(), g -> new ArrayList<>()).add(nprop.asProp()));

         List<Object> comboList = new ArrayList<>();
         // The flattened list places each group name, a String, before its properties sorted
         // case-insensitively by display name; for example group G is followed by A, b, C.
         for (Map.Entry<String, List<IPropertySet.Prop<?>>> entry : props.entrySet())
         {
            Collections.sort(entry.getValue(), (p1, p2) -> getName.apply(p1).compareToIgnoreCase(getName.apply(p2)));
            comboList.add(entry.getKey());
            comboList.addAll(entry.getValue());
         }
         return comboList;
      });
      
      // Group-name strings fail both predicates, so header rows are visible but cannot be
      // selected.
      Predicate<Object> allowableChoices = allowMixed
                                            ? o -> o == null || o instanceof IPropertySet.Prop
                                            : o -> o instanceof IPropertySet.Prop;
      
      guiComboBox<Object> propCB = guiUtil.newCombo(o -> new Pair<>(getName.apply(o), getTooltip.apply(o)), comboItems);
      propCB.setSelectionFilter(allowableChoices);
      propCB.setMinimumSize(propCB.getPreferredSize());

      ListCellRenderer<Object> baseRenderer = propCB.getRenderer();
      propCB.setRenderer(new DefaultListCellRenderer()
         {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
               // The base renderer still supplies the name and tooltip. This wrapper only
               // restyles: String headers turn bold, and non-null property labels get four leading
               // spaces so they appear indented under their group.
               Component result = baseRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
               
               if (value instanceof String)
                  result.setFont(result.getFont().deriveFont(Font.BOLD));
               else if (result instanceof JLabel && value != null)
               {
                  JLabel lbl = (JLabel)result;
                  lbl.setText("    " + lbl.getText());
               }
               return result;
            }
         });
      return propCB;
   }

   @Override
   public void activate()
   {
      guiComboBox<Object> d_propCB = createPropCombo(false);

      guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Change Profile Property"), 9);
      dlg.getButton(1).setText(ANewBehaviorActionPnl.CREATE);

      PropertyChangeListener propChangeListener = _e -> {
         dlg.validate();
         if (dlg.isShowing())
            dlg.pack();
      };

      // A one-element array lets the lambdas below replace the current editor. Each new editor
      // gets the change listener and the old one loses it, so only the shown editor repacks the
      // dialog.
      @SuppressWarnings("rawtypes")
      IValEditor[] editor = { null };
      Runnable updateEditor = () -> {
         if (editor[0] != null)
            editor[0].removeValueListener(propChangeListener);
         IDisplayProp<?> nprop = (IDisplayProp<?>)d_propCB.getSelectedItem();
         editor[0] = (IValEditor)nprop.newValueEditor(d_data, true).get();
         editor[0].addValueListener(propChangeListener);
      };

      @SuppressWarnings({ "rawtypes", "unchecked" })
      IProfileProp<?, ?> prop = props().get(ChangeProfileProp.PROFILE_PROP);
      // The stored property and value are loaded before the item listener is added, so this
      // initial selection does not reset the value to the property's default.
      d_propCB.setSelectedItem(prop);
      
      updateEditor.run();
      editor[0].setValue(props().get(ChangeProfileProp.VALUE));

      Runnable updatePnl = () -> {
         guiPanel mainPnl = dlg.getDialogPane();
         mainPnl.removeAll();
         GridBagHelper gb = new GridBagHelper(mainPnl);

         gb.addRow(ChangeProfileProp.PROFILE_PROP.getNameWithColon(), d_propCB, 0, 1.0);

         guiLabel valueLbl = new guiLabel(ChangeProfileProp.VALUE.getNameWithColon());
         // The value label is given a text field's height and anchored top-left so it lines up
         // with the first line of a possibly taller editor.
         valueLbl.setPreferredSize(new Dimension(valueLbl.getPreferredSize().width, new JTextField().getPreferredSize().height));
         gb.add(valueLbl, GridBagHelper.Anchor.TOP_LEFT);

         editor[0].add(gb);
         gb.nextRow();

         gb.finalizeRows();

         dlg.validate();
         if (dlg.isShowing())
         {
            dlg.pack();
            dlg.repaint();
         }
      };

      // Choosing another property builds a fresh editor, seeds it with that property's default
      // value and rebuilds the dialog pane around it.
      d_propCB.addItemListener(_e -> {
         if (_e.getStateChange() != ItemEvent.SELECTED)
            return;

         Object newSel = _e.getItem();

         @SuppressWarnings({ "unchecked", "rawtypes" })
         IPropertySet.Prop prop1 = (IPropertySet.Prop)newSel;

         updateEditor.run();
         editor[0].setValue(prop1.defVal);
         updatePnl.run();
      });

      updatePnl.run();

      // Any result other than button 1, the one relabelled CREATE, is treated as cancel.
      if (dlg.doModal() != 1)
      {
         cancel();
         return;
      }

      props().set(ChangeProfileProp.PROFILE_PROP, (IProfileProp)d_propCB.getSelectedItem());
      // The value is committed lazily through the delayed-commit hook, which calls the editor's
      // commit with the model data and stores the result as VALUE.
      props().setDelayedCommit((md, props) -> {
         Object val = editor[0].commit(d_data);
         props().set(ChangeProfileProp.VALUE, val);
      });
      create();
      // The hook is reset to a no-op after create, so later commits on this builder no longer call
      // into this dialog's editor.
      props().setDelayedCommit((md, props) -> {});
   }
}
