package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/** Specialized combo-box that shows {@link IMerlinObj} entries in a given type.
 * When objects of that type are added or removed, the entries are automatically updated.
 */

public class MerlinComboBox<T extends IMerlinObj> extends guiComboBox<T>
                                                  implements IEventObserver
{
	private static final long serialVersionUID = 1L;
	
	private final MerlinData d_data;
    /**
     * d_type selects which event record is inspected in update; it can differ from T when a custom
     * value function is used.
     */
    private final Class<?> d_type;
    private String d_nullName;
    /**
     * This single-permit semaphore drops re-entrant model events while an update is running;
     * callers can hold it through getUpdateLock to suppress updates.
     */
    private Semaphore d_updateLock = new Semaphore(1);
    private Function<MerlinData, List<T>> d_getValues;

    /** Constructs a new combo-box containing all the given type of IMerlinObj
     * found within composites.
     * @param md the root of the tree containing objects of this type.
     * @param type the type of object that must be present for an entry to be shown.
     * @param specialValues An array of items to display at the top of the list.  These items
     * must be of type <tt>T</tt>.
     */
    public MerlinComboBox(MerlinData md, Class<T> type, @SuppressWarnings("unchecked") T... specialValues) {
    	this(md, type, Predicates.alwaysTrue(), specialValues);
    }

    /** Constructs a new combo-box containing all the given type of IMerlinObj
     * found within composites that satisfy some predicate.
     * @param md the root of the tree containing objects of this type.
     * @param type the type of object that must be present for an entry to be shown.
     * @param filter A predicate that identifies items to be included in the d_choice box.  Note that null
     * options are always allowed, so the predicate need not consider null.
     * @param specialValues values to be put at the start of the combo-box.
     */
    public MerlinComboBox(MerlinData md, Class<T> type, Predicate<? super T> filter, @SuppressWarnings("unchecked") T... specialValues) {
    	this(md, type, filter, null, specialValues);
    }
    /** Constructs a new combo-box containing all the given type of IMerlinObj
     * found within composites.
     * @param md the root of the tree containing objects of this type.
     * @param type the type of object that must be present for an entry to be shown.
     * @param filter a predicate that identifies items to be included in the d_choice box.
     *      Note that null options are always allowed, 
     *      so the predicate need not consider null.
     * @param sorter the comparator used to order the selections.  If <tt>null</tt>,  
     *        use {@link MerlinUtil#getSorter} to determine the order
     * @param specialValues values to be put at the start of the combo-box.
     */
    public MerlinComboBox(MerlinData md, Class<T> type, Predicate<? super T> filter, Comparator<T> sorter, @SuppressWarnings("unchecked") T... specialValues) {
        this(md, type, new ItemsFromModel<>(type, filter, sorter, specialValues));
    }

    public MerlinComboBox(MerlinData md, Class<?> type, Function<MerlinData,List<T>> getValues) {
        d_data = md;
        d_type = type;
        d_getValues = getValues;
        // The null name defaults to empty, so null entries show blank text until setNullName is
        // called.
        d_nullName = "";
        md.getEvents().addObserver(this);

        // renderer that shows readable names; null entries show the null name
        setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
            public Component getListCellRendererComponent (
					final JList<?> list ,
					final Object value ,
					final int index ,
					final boolean isSelected ,
					final boolean cellHasFocus) {
				super.getListCellRendererComponent(
						list, value, index, isSelected,  cellHasFocus);
				
				// The null name is also shown whenever the decorator declines to render a non-null
				// value.
				if(value == null || !guiUtil.decorateComboRenderer(md, MerlinComboBox.this, list, value, this, isSelected, cellHasFocus, true)) {
	                setText(d_nullName);
				}
				return this;
			}
		});

        // The entries are loaded once at construction; later changes arrive only through update.
        updateEntries();
    }

    public Semaphore getUpdateLock() {
    	return d_updateLock;
    }

    /** Updates the filter for items shown by this combo box, if that filter was originally set up in this way.  If this type was constructed with
     * a function, then the filter cannot be changed here.
     * @param filter the filter to install
     * @return <code>true</code> if the filter was changed, <code>false</code> otherwise.
     */
    public boolean setFilter(Predicate<? super T> filter) {
    	// Only instances built with a filter use ItemsFromModel; those built from a custom
    	// function keep it and return false.
    	if(d_getValues instanceof ItemsFromModel) {
    		@SuppressWarnings("unchecked")
			ItemsFromModel<T> fromModel = (ItemsFromModel<T>) d_getValues;
    		fromModel.setFilter(filter);
    		updateEntries();
    		return true;
    	}
    	return false;
    }


    /** Set the string to show in the combo box when a <code>null</code> (empty)
     * selection is made.
     */
    public void setNullName(String nullName) {
        d_nullName = nullName;
        repaint();
    }

    protected String getName(MerlinData md, Object o) {
        // Non-merlin objects use toString and null yields an empty string.
        if(!(o instanceof IMerlinObj)) return o==null ? "" : o.toString();

        @SuppressWarnings({"unchecked", "rawtypes"})
		EntryPoint<IMerlinObj> ep = (EntryPoint)EntryPointFactory.get((IMerlinObj)o);
        return ep.tvEntryPoint.getName(md, (IMerlinObj)o);
    }

    protected List<T> getItems(MerlinData md) {
        return d_getValues.apply(md);
    }

    private void updateEntries() {
        // The previous selection is kept if it is still listed; otherwise the first item is
        // selected, and an empty list leaves the selection unchanged.
        T selItem = (T) getSelectedItem();
        List<T> items = getItems(d_data);
        setItems(items);
        if (items.contains(selItem)) {
            setSelectedItem(selItem);
        } else if(!items.isEmpty()) {
            setSelectedIndex(0);
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    public void update(Events events) {
        // If an update is already running or the lock is held, this event batch is skipped
        // entirely rather than queued.
        if (!d_updateLock.tryAcquire()) return;

        try {
            IEventRecord<?> e = events.getEvents(d_type);
            // Changes alone only need a repaint, since names may change; additions or removals
            // rebuild the list.
            if (e.getAddedObjs().isEmpty() && e.getRemovedObjs().isEmpty()) {
                if (e.hasChangedObjs()) repaint();
            } else {
                updateEntries();
            }
        } finally {
            d_updateLock.release();
        }
    }
    
    /** Supplies the items of a type found in the model and provides the ability to change the filter predicate
     *  on-the-fly.
     * @param <T> The type of items to look for
     */
	private static class ItemsFromModel<T> implements Function<MerlinData,List<T>> {
		private final Class<T> d_type;
		private Predicate<? super T> d_filter;
		private final Comparator<T> d_sorter;
		private final T[] d_specialValues;

		public ItemsFromModel(Class<T> d_type, Predicate<? super T> d_filter, Comparator<T> d_sorter, @SuppressWarnings("unchecked") T... specialValues) {
			this.d_type = d_type;
			this.d_filter = d_filter;
			this.d_sorter = d_sorter;
			this.d_specialValues = specialValues;
		}
		
		public void setFilter(Predicate<? super T> filter) {
			d_filter = filter;
		}

		@Override
		public List<T> apply(MerlinData d_data) {
			List<T> items = new ArrayList<>();
			// Materials are taken from the material database; every other type is collected from
			// the deep members of top-level composites.
			if(d_type.equals(Material.class)) {
				items.addAll(theUtil.filter(d_data.materials.flatten(Material.class), d_type, d_filter));
			} else {
				for (IMerlinObj member : d_data.getChildren()) {
					if (member instanceof Composite) {
						items.addAll(theUtil.filter(((Composite)member).getDeepMembers(d_type), d_filter));
					}
				}
			}
			// Without an explicit comparator the order comes from MerlinUtil.getSorter for these
			// items.
			Comparator<T> sorter = d_sorter != null ? d_sorter : MerlinUtil.getSorter(d_data, items);
			Collections.sort(items, sorter);
			// Special values are placed ahead of the sorted items, in their given order, and are
			// never filtered or sorted.
			items.addAll(0, Arrays.asList(d_specialValues));
			return items;
		}
	}
	
	/** MerlinComboBox with an added null option.  The null option is the first option
	 * in the list.
	 * @param <T> the type of MerlinObjects in the list.
	 */

	public static class MerlinComboBoxWithEmptyOption<T extends IMerlinObj> extends MerlinComboBox<T> {
		private static final long serialVersionUID = 1L;

		/** Build a MerlinComboBox which contains a null option.  That null option
		 * shows as the String passed into the constructor. */
		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type, String nullName, Predicate<? super T> filter) {
			super(md, type, filter);
			setNullName(nullName);
		}

		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type, String nullName) {
			this(md, type, nullName, Predicates.alwaysTrue());
		}
		
		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type, Predicate<? super T> filter) {
			this(md, type, Intl.intl("[None]"), filter);
		}
		
		public MerlinComboBoxWithEmptyOption(MerlinData md, Class<T> type) {
			this(md, type, Intl.intl("[None]"));
		}
		
		@Override
		public List<T> getItems(MerlinData md) {
			List<T> list = super.getItems(md);
			// The null entry goes in front of any special values, so it is always index 0.
			list.add(0,null);
			return list;
		}
		
		@Override
		public int getSelectedIndex() {
			int index = super.getSelectedIndex();
			// A missing selection is reported as index 0, the null entry.
			if(index == -1) index = 0;
			return index;
		}
	}
}
