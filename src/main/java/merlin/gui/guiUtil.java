/*
 * Swing helpers for the Merlin GUI. They build toolbar buttons and menu items from actions, and a
 * set of selectable actions added in one call is made mutually exclusive. They render model
 * objects in lists and combo boxes with a name, font, enabled state, error-decorated icons and an
 * HTML error tooltip. They also format unit values into the application's unit system and build
 * labelled combo boxes. decorateCellRenderer does its work under a read lock on the data, asking
 * the object's tree-view entry point for display details and passing the object's global errors to
 * decorateIcons and formatErrors.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.treeview.TVEntryPoint;
import merlin.treeview.Util;
import merlin.unitsystem.UnitSystem;
import merlin.util.ILabeledEnum;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class guiUtil extends thunderheadeng.gui.guiUtil {

  public static final int ICON_HEIGHT = 16;

  public static String getFileNameNoExt(String filename) {

    // The last dot is used, so "a.b.txt" gives "a.b", and a name with no dot comes back unchanged.
    int extix = filename.lastIndexOf('.');
    if (extix < 0)
      return filename;
    return filename.substring(0, extix);


  }

  public static ImageIcon loadMerlinIcon(String name) {

    return loadMerlinIcon(name, -1);

  }

  /**
   * Names are resolved under merlin/icons/, the same folder createMerlinCursor uses.
   */
  public static ImageIcon loadMerlinIcon(String name, int maxDimension) {
    return loadIcon("merlin/icons/" + name, maxDimension);
  }

  public static Cursor createMerlinCursor(String key, String filename, int hotspotx, int hotspoty) {

    return createCursor(key, "merlin/icons/" + filename, hotspotx, hotspoty);

  }

  public static void addSelectableMenuItem(JMenu menu, SelectableAction action) {
    // The action serves as both the item's Action and its ItemListener, so it hears every
    // check/uncheck of the item.
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
    item.addItemListener(action);
    menu.add(item);
  }

  public static JToggleButton createToolbarToggleButton(SelectableAction action) {

    JToggleButton button = new JToggleButton(action);
    initToolbarBtn(action, button);
    button.addItemListener(action);
    return button;

  }

  public static JButton createToolbarButton(Action action) {

    JButton btn = new JButton(action);
    initToolbarBtn(action, btn);
    return btn;

  }

  /**
   * A button whose action has an icon shows no text. If the action has no short description, its
   * name becomes the tooltip so the button still explains itself on hover. Without an icon, the
   * button keeps the action's text.
   */
  private static void initToolbarBtn(Action action, AbstractButton btn) {
    Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
    if (icon != null) {

      btn.setText("");
      String ttt = (String) action.getValue(Action.SHORT_DESCRIPTION);
      if (ttt == null || ttt.trim().equals(""))
        btn.setToolTipText((String) action.getValue(Action.NAME));

    }
  }

  public static void addMEMenuItems(JMenu menu, SelectableAction... actions) {

    // A new ButtonGroup is made on each call, so only the items added in this call exclude each
    // other.
    ButtonGroup group = new ButtonGroup();

    for (int m = 0; m < actions.length; m++) {
      SelectableAction action = actions[m];
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
      item.addItemListener(action);
      menu.add(item);
      group.add(item);
    }

  }

  public static void addMEToolbarItems(JToolBar tb, SelectableAction... actions) {

    // As with the menu version, exclusivity holds only among the buttons added in this call.
    ButtonGroup group = new ButtonGroup();

    for (int m = 0; m < actions.length; m++) {

      JToggleButton item = createToolbarToggleButton(actions[m]);
      tb.add(item);
      group.add(item);
    }

  }

  /**
   * Returns null for null. An ImageIcon is grayed directly; any other icon is first painted at its
   * own size into an ARGB image, with c as the paint target, and then grayed.
   */
  public static Icon createDisabledIcon(Icon icon, Component c) {

    if (icon == null)
      return null;

    if (icon instanceof ImageIcon)
      return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) icon).getImage()));

    // BufferedImage rejects a width or height of zero or less with an IllegalArgumentException, so
    // the icon must report a positive size.
    BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics g = bi.getGraphics();
    icon.paintIcon(c, g, 0, 0);
    g.dispose();

    return new ImageIcon(GrayFilter.createDisabledImage(bi));

  }

  /**
   * Both sets are loaded once when the class initializes. Each pairs a full icon, used when an
   * object has no base icon, with a smaller decorator that is overlaid on an existing icon.
   */
  private static final ErrorIconSet s_warningIcon = new ErrorIconSet("warn16.gif", "warn8.gif");
  private static final ErrorIconSet s_errorIcon = new ErrorIconSet("error16.gif", "error8.gif");

  private static class ErrorIconSet {
    public ErrorIconSet(String iconName16, String iconName8) {
      icon = loadMerlinIcon(iconName16);
      decorator = loadMerlinIcon(iconName8);
    }
    public final Icon icon;
    public final Icon decorator;
  }

  /**
   * The entry point supplies two icons: index 0 is set as the normal icon and index 1 as the
   * disabled icon by decorateCellRenderer. With no errors, these come back untouched. Otherwise
   * each non-null base gets the decorator overlaid, and a null base is replaced by the plain
   * warning or error icon.
   */
  public static Icon[] decorateIcons(MerlinData md, TVEntryPoint<Object> tvep, Runnable redecorate, Component comp, IMerlinObj obj, Collection<? extends SimError> errors) {
    Icon[] baseIcons = tvep.getIcons(md, comp, obj, redecorate);
    if(errors.isEmpty())
      return baseIcons;
    var icons = chooseErrorIcons(errors);
    return new Icon[]{
      baseIcons[0] != null ? new DecoratedIcon(baseIcons[0], icons.decorator, 3) : icons.icon,
      baseIcons[1] != null ? new DecoratedIcon(baseIcons[1], icons.decorator, 3) : icons.icon
    };
  }

  private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors) {
    // Only a level whose severity is above MODERATE switches to the error set. Errors at or below
    // MODERATE keep the warning set.
    SimError.Level maxLevel = SimError.Level.MODERATE;
    for (SimError se : errors)
      if (se.level.severity > maxLevel.severity)
        maxLevel = se.level;
    return maxLevel == SimError.Level.MODERATE ? s_warningIcon : s_errorIcon;
  }

  public static boolean decorateComboRenderer(final MerlinData data, JComboBox<?> cb, JList<?> list, Object value, JLabel c, boolean isSelected, boolean cellHasFocus, boolean includeIcon) {
    // The repaint covers both the closed combo and its popup list, so an icon that changes later
    // shows in either place.
    Runnable redecorate = () -> {
      cb.repaint();
      list.repaint();
    };
    return decorateCellRenderer(data, redecorate, value, c, isSelected, cellHasFocus, includeIcon, true);
  }

  public static boolean decorateCellRenderer(final MerlinData data, Runnable redecorate, Object value, JLabel c, boolean isSelected, boolean cellHasFocus, boolean includeIcon, boolean decreaseMargin) {
    // The read lock is held for the whole render and released by try-with-resources even if an
    // entry-point call throws. A value that is not an IMerlinObj returns false, leaving the label
    // as the caller set it.
    try (MerlinData.ReadLock lock = data.lockRead()) {
      if (value instanceof IMerlinObj) {
        final TVEntryPoint<Object> ep = Util.getEP(value);
        IMerlinObj obj = (IMerlinObj)value;
        c.setText(ep.getName(data, obj));
        c.setFont(ep.getFont(data, obj));
        // Enabled state follows visibility, so a hidden object is drawn with the disabled icon
        // from index 1.
        c.setEnabled(ep.isVisible(data, obj));

        // When no global error analysis is present, the list is empty: icons stay undecorated and
        // the tooltip is cleared to null.
        final Collection<? extends SimError> errors = MerlinApp.getGlobalErrors()
          .map(analysis -> analysis.getCollapsedErrors(obj))
          .orElse(List.of());

        if (includeIcon) {
          final Icon[] decorators = decorateIcons(data, ep, redecorate, c, obj, errors);
          c.setIcon(decorators[0]);
          c.setDisabledIcon(decorators[1]);
        }
        // The tooltip is set even when includeIcon is false.
        c.setToolTipText(formatErrors(errors));
        if(decreaseMargin)
          c.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        return true;
      } else
        return false;
    }
  }

  /**
   * Returns null when there is nothing to show, either because there are no errors or because
   * every cause is empty. Messages are joined with <br>, CRITICAL ones are bolded, and the whole
   * is wrapped in html. For example, a MODERATE error then a CRITICAL one give
   * "<html>m1<br><b>m2</b></html>".
   */
  private static String formatErrors(Collection<? extends SimError> errors) {
    if (errors.isEmpty())
      return null;
    String msg = "";
    for (SimError error : errors) {
      if (error.cause.isEmpty())
        continue;
      if (!msg.isEmpty())
        msg += "<br>";
      if (error.level == SimError.Level.CRITICAL)
        msg += String.format("<b>%s</b>", error.format());
      else
        msg += error.format();
    }
    if (msg.isEmpty())
      return null;
    return "<html>" + msg + "</html>";
  }

  public static String format(UnitDouble ud) {
    int type = UnitSystem.getType(ud.getUnit());
    return format(ud, type);
  }

  // -1 -> take the type from the value's own unit
  public static String format(UnitDouble ud, int unitType) {
    if (unitType == -1)
      unitType = UnitSystem.getType(ud.getUnit());
    // A type of -1 at this point means the unit has no known type, so the value is formatted in
    // its own unit instead of being converted.
    if (unitType == -1)
      return Global.format(ud);
    UnitSystem us = MerlinApp.getApp().getUnitSystem();
    Unit unit = us.getUnit(unitType);
    return Global.format(ud.convert(unit));
  }

  /**
   * The caller chooses the display unit from the value's own unit, bypassing the application unit
   * system.
   */
  public static String format(UnitDouble ud, UnaryOperator<Unit> getDisplayUnit) {
    Unit unit = getDisplayUnit.apply(ud.getUnit());
    return Global.format(ud.convert(unit));
  }

  public static void setLongTooltip(JComponent component, String text) {
    // Newlines become <br> inside an html wrapper, so any markup already in text is rendered as
    // HTML.
    text = text.replace("\n", "<br>");
    text = "<html>" + text + "</html>";
    component.setToolTipText(text);
  }

  public static int getWrappedLines(JTextComponent component) {
    int lines = 0;
    // The root view's first child has one child per paragraph, and each paragraph's children are
    // its wrapped rows. For example, two paragraphs with one wrapping onto three rows give 4.
    View view = component.getUI().getRootView(component).getView(0);
    int paragraphs = view.getViewCount();
    for (int i =0; i < paragraphs; i++)
	    lines += view.getView(i).getViewCount();
    return lines;
  }

  public static <T extends Enum<T>>guiComboBox<T> newEnumCombo(Class<T> clazz) {
    // The null entry is labelled with the translated "<mixed>".
    return newEnumCombo(clazz, Intl.intl("<mixed>"));
  }

  public static <T extends Enum<T>>guiComboBox<T> newEnumCombo(Class<T> clazz, String nullLabel) {
    return newEnumCombo(clazz, Predicates.alwaysTrue(), nullLabel);
  }

  public static <T extends Enum<T>>guiComboBox<T> newEnumCombo(Class<T> clazz, Predicate<? super T> filter, String nullLabel) {
    // Labels are chosen in order: null gets nullLabel, ILabeledEnum gets an HTML label from name
    // and description, INamed gets its name, and anything else gets its constant name. The filter
    // keeps constants in declaration order.
    return newCombo(v -> {
      if(v == null) return new Pair<>(nullLabel, null);
      if(v instanceof ILabeledEnum) {
        ILabeledEnum le = (ILabeledEnum)v;
        return encodeToHtmlLabel(le.getName(), le.getDescription());
      }
      if(v instanceof INamed) return new Pair<>(((INamed)v).getName(), null);
      return new Pair<>(v.name(), null);
    }, theUtil.filter(Arrays.asList(clazz.getEnumConstants()), filter));
  }


  public static Pair<String, String> encodeToHtmlLabels(String first, String second) {
    return new Pair<>(encodeToHtmlLabel(first), encodeToHtmlLabel(second));
  }

  public static Window getWindow(Component c) {
    // Returns c itself when it is a Window, otherwise its window ancestor, which is null if c is
    // not yet in a window.
    return c instanceof Window ? (Window)c : SwingUtilities.getWindowAncestor(c);
  }

  @SuppressWarnings("unchecked")
  public static <T>guiComboBox<T> newCombo(T item1, String label1, Object... args) {
    // args alternate item, label. The assert only runs with assertions enabled; otherwise an odd
    // count throws ArrayIndexOutOfBoundsException on the last label read.
    assert(args.length % 2 == 0);
    List<T> items = new ArrayList<>();
    // A duplicated item appears twice in the list, but the map keeps only its last label.
    Map<T, String> labels = new HashMap<>();
    BiConsumer<T, String> add = (item2, label2) -> {
      items.add(item2);
      labels.put(item2, label2);
    };
    add.accept(item1, label1);
    for (int m = 0; m < args.length;) {
      T item = (T)args[m++];
      String label = (String)args[m++];
      add.accept(item, label);
    }
    guiComboBox<T> result = new guiComboBox<T>(items);
    result.setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The shown text comes only from the map, so a value without a label, such as null,
        // renders blank.
        setText(labels.get(value));
        return this;
      }
    });
    return result;
  }

  public static Pair<guiRadioButton, guiRadioButton> createPlacementButtons() {
    guiRadioButton d_uniformRB = new guiRadioButton(Intl.intl("Uniform (hex grid)"), false);
    d_uniformRB.setToolTipText(Intl.intl("Places occupants uniformly in a hexagonal grid pattern."));
    guiRadioButton d_randomRB = new guiRadioButton(Intl.intl("Random"), true);
    d_randomRB.setToolTipText(Intl.intl("Places occupants randomly in the space."));
    // Grouping makes the two placement choices exclusive. The pair is returned as (uniform,
    // random).
    group(new AbstractButton[] {d_uniformRB, d_randomRB});
    return new Pair<>(d_uniformRB, d_randomRB);
  }

  public static Color getActiveColor() {
    // Uses the colour of the currently active scenario in the application's data.
    return MerlinApp.getApp().getData().scenarios.getActive().getColor();
  }

}
