/*
 * A value editor for a set of data objects of one class. It shows the current selection as a
 * clickable HTML label and, when clicked, opens a checkbox-list dialog to change it. The available
 * objects are the deep members of d_clazz under d_root that pass d_filter, sorted by d_sorter.
 * They are recomputed on construction, on each edit, on each filter or sorter change, and on data
 * events that affect the class. Each recompute drops selected objects that are no longer available
 * and rewrites the label. A null value stands for a mixed selection.
 */
package merlin.gui;

import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SetChooser<T extends IMerlinObj> extends AValEditor<Set<T>>
  implements IEventObserver
{
  private static final long serialVersionUID = 1L;

  /**
   * When more objects than this are available and something is selected, the dialog opens with its
   * show-selected default on.
   */
  private static final int SHOW_SEL_CROSSOVER = 10;

  protected final MerlinData d_data;
  private final JEditorPane d_editor;
  protected final String d_desc;
  private final String d_emptyDesc;
  protected final Composite<? extends ICompElement> d_root;
  protected Predicate<? super T> d_filter;
  protected final Class<T> d_clazz;
  /**
   * Replacement button texts keyed by dialog button index; edit applies them to each dialog it
   * opens.
   */
  private final Map<Integer,String> d_buttonLabels = new HashMap<>();
  protected List<T> d_availObjs;
  /**
   * Bit flags handed to the dialog; bit 4 is also read here to mean "any" is allowed for an empty
   * selection.
   */
  private int d_options;
  /**
   * When null, getAllAvailableObjs falls back to MerlinUtil.getSorter on every recompute.
   */
  private Comparator<T> d_sorter;

  @SuppressWarnings("unused")
  public SetChooser(MerlinData md, String desc, String emptyDesc, int options
                   , Composite<? extends ICompElement> root, Class<T> clazz, Predicate<? super T> availFilter)
  {
    super(Set.class);
    d_data = md;
    d_desc = desc;
    d_emptyDesc = emptyDesc;
    d_options = options;
    d_root = root;
    d_clazz = clazz;
    d_sorter = new MerlinUtil.SortByName<T>();
    // A null filter is replaced by one that accepts every object of clazz.
    d_filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;

    // Clicking the label opens the chooser dialog through edit.
    d_editor = guiUtil.<JEditorPane>getHtmlLabel("", e -> edit());
    {
      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(d_editor, 1.0);
      gb.finalizeRows();
    }

    // Registers for data events so that update can refresh the available list when objects of
    // d_clazz change.
    d_data.getEvents().addObserver(this);

    // Fills d_availObjs, which updateDesc and invert read, before the first value is set.
    updateAvailable();

    // Starts with an empty set, which the label shows as the empty description or "any".
    setValue(Collections.emptySet());
  }

  @Override
  public boolean isLive()
  {
    return true;
  }

  @Override
  public String formatNonLiveValue()
  {
    return "";
  }

  @Override
  public void add(GridBagHelper gb)
  {
    gb.add(this, 1.0);
  }

  public void setSorter(Comparator<T> sorter)
  {
    // Skips the recompute when the same sorter is set again.
    if (Objects.equals(d_sorter, sorter)) return;
    d_sorter = sorter;
    updateAvailable();
  }

  public void setButtonLabel(int button, String label)
  {
    // A null label removes the override, so the dialog's own button text stays.
    if (label != null)
      d_buttonLabels.put(button, label);
    else
      d_buttonLabels.remove(button);
  }

  public String getButtonLabel(int button)
  {
    return d_buttonLabels.get(button);
  }

  /**
   * Refreshes the available list, then opens a modal ObjDlg with the current value checked. Only a
   * result of 1 replaces the value with the dialog's selection; any other result leaves it
   * unchanged. Returns whether the value was replaced.
   */
  public boolean edit()
  {
    Window parent = guiUtil.getWindow(this);
    updateAvailable();
    // For example, 12 available objects and a non-empty value turn show-selected on; with 10
    // available it stays off whatever is selected.
    boolean showSelDef = d_availObjs.size() > SHOW_SEL_CROSSOVER
      && getValue() != null && !getValue().isEmpty();
    ObjDlg<T> dlg = new ObjDlg<T>(parent, d_desc, d_options, showSelDef, d_root);
    applyButtonLabels(dlg);
    dlg.setAvailObjs(d_availObjs);
    dlg.setObjectSelectionState(getValue());
    boolean changed;
    if (dlg.doModal() == 1) {
      setValue(dlg.getSelectedObjs(d_clazz));
      changed = true;
    } else {
      changed = false;
    }
    // The old and new values always differ, so the "edit" event is fired on both accept and
    // cancel.
    firePropertyChange("edit", !changed, changed);
    return changed;
  }

  protected void applyButtonLabels(guiDialog dlg)
  {
    d_buttonLabels.forEach((i, lbl) -> dlg.getButton(i).setText(lbl));
  }

  @Override
  public void update(Events events)
  {
    // Only events touching d_clazz trigger a recompute.
    if (events.isAffected(d_clazz))
      updateAvailable();
  }

  /** Updates the list of available objects, drops unavailable ones from the value and refreshes the description. */
  protected void updateAvailable()
  {
    d_availObjs = getAllAvailableObjs();
    Set<T> objs = getValue();
    if (objs != null && !objs.isEmpty()) {
      // Builds a new set from the value and keeps only the objects still in d_availObjs before
      // storing it. A null (mixed) or empty value is left as it is.
      objs = new LinkedIdentityHashSet<T>(objs);
      objs.retainAll(d_availObjs);
      setValue(objs);
    }

    updateDesc();
  }

  protected List<T> getAllAvailableObjs()
  {
    List<T> all = new ArrayList<>();
    for (T obj: d_root.getDeepMembers(d_clazz)) {

      if (d_filter.test(obj))
        all.add(obj);
    }
    //sort objs
    Collections.sort(all, d_sorter != null ? d_sorter
                                           : MerlinUtil.getSorter(d_data, all));
    return all;
  }

  public void setFilter(Predicate<? super T> filter)
  {
    if (Objects.equals(d_filter, filter)) return;
    d_filter = filter;
    updateAvailable();
  }

  public Predicate<? super T> getFilter()
  {
    return d_filter;
  }

  /** option flag 4 allows "any" as the empty selection */
  public void setAnyAllowed(boolean anyAllowed)
  {
    if (anyAllowed)
      d_options |= 4;
    else
      d_options &= ~4;
    // Refreshes the label so an empty value shows "any" or the empty description at once.
    updateDesc();
  }

  public void setObjs(Set<T> objs)
  {
    setValue(objs);
    // Unlike a bare setValue, this clears the modified flag, so a programmatic load does not count
    // as a user edit.
    setModified(false);
  }

  @Override
  protected void loadValue(Set<T> value)
  {
    // A value change only refreshes the label; the base class holds the value itself.
    updateDesc();
  }

  @Override
  protected Set<T> saveValue(Mediator domain)
  {
    return getValue();
  }

  public void setUnselectedObjs(Set<T> objs)
  {
    // Stores the available objects not in objs. For example, available {A,B,C} with objs {B}
    // stores {A,C}; null stays null.
    setValue(invert(objs));
  }

  public Set<T> getObjs()
  {
    return getValue();
  }

  public Set<T> getUnselectedObjs()
  {
    return invert(getValue());
  }

  /**
   * Returns the available objects not in objs, in d_availObjs order; a null (mixed) input yields
   * null.
   */
  private Set<T> invert(Set<T> objs)
  {
    if (objs == null) return null;
    return d_availObjs
      .stream()
      .filter(Filters.reject(objs))
      .collect(Collectors.toCollection((Supplier<Set<T>>)LinkedIdentityHashSet::new));
  }

  protected static class ObjSorter<T extends IMerlinObj> implements Comparator<T>
  {
    /**
     * One shared comparator for the label, comparing names without regard to case.
     */
    public static final ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<IMerlinObj>();

    @Override
    public int compare(T o1, T o2)
    {
      return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
    }
  }

  /**
   * True only when every bit of option is set in d_options.
   */
  protected boolean getOption(int option) { return (d_options & option) == option; }

  ///////////////////////////////////////////////////////////////////////////
  // private methods and classes
  ///////////////////////////////////////////////////////////////////////////
  protected void updateDesc()
  {
    // Label rules: null gives "[mixed]"; empty gives the bracketed "any" or empty description;
    // more than one object with all available selected gives "[All]"; otherwise the names, sorted
    // case-insensitively, joined by "; ".
    String desc = null;
    Set<T> val = getValue();
    if (val == null) {
      desc = Intl.intl("[mixed]");
    } else if (val.isEmpty()) {
      String emptyDesc = getOption(4) ? Intl.intl("any")
                                      : d_emptyDesc;
      desc = "[" + emptyDesc + "]";
    } else if (allSelected(val) && val.size() > 1) {
      desc = Intl.intl("[All]");
    } else {
      List<T> objs = new ArrayList<T>(val);
      Collections.sort(objs, ObjSorter.INSTANCE);
      StringBuffer descBuffer = new StringBuffer();
      for (IMerlinObj obj: objs) {
        if (!descBuffer.isEmpty()) descBuffer.append("; ");
        descBuffer.append(MerlinUtil.getName(obj));
      }
      desc = descBuffer.toString();
    }
    //shorten if needed
    FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
    String displayDesc = thunderheadeng.gui.guiUtil.shorten(desc, 100
                                        , fm);
    // Compared before the link markup is added, since the markup would always make the texts
    // differ. The link appears only when there is something to choose.
    boolean isShortened = !displayDesc.equals(desc);
    //show link
    if (!d_availObjs.isEmpty())
      displayDesc = "<html><a href=\"blank\">"+displayDesc+"</a></html>";
    //set label
    d_editor.setText(displayDesc);
    // The full text goes into the tooltip only when the shown text was shortened.
    if (isShortened) d_editor.setToolTipText(desc);
    else             d_editor.setToolTipText(null);
  }

  private boolean allSelected(Set<T> vals)
  {
    // Compares counts only, against a freshly computed available list.
    return vals.size() == getAllAvailableObjs().size();
  }

  ///////////////////////////////////////////////////////////////////////////
  // other classes
  ///////////////////////////////////////////////////////////////////////////
  private static class ObjDlg<T extends IMerlinObj>
  extends ABooleanListDlg<T>
  {
    private static final long serialVersionUID = 1L;
    /**
     * Kept so that names can carry breadcrumbs when the dialog shows paths.
     */
    private final Composite<? extends ICompElement> d_root;

    protected ObjDlg(Window parent, String desc
                    , int options, boolean showSelDef
                    , Composite<? extends ICompElement> root)
    {
      super(parent, desc, desc, null
           , options, showSelDef
           );
      d_root = root;
    }

    @Override
    public String format(T mobj)
    {
      // With paths shown, names carry breadcrumbs from d_root; otherwise only the plain name is
      // used.
      if (isShowPath())
        return MerlinUtil.getNameWithBreadcrumbs(d_root, mobj);
      return MerlinUtil.getName(mobj);
    }
  }

}
