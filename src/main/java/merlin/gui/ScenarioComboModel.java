/*
 * Supplies the scenario combo's list: an add-new entry, a separator, then every scenario in the
 * data in SCENARIO_SORTER order, held in a cache that is rebuilt only when scenarios are added or
 * removed. The selection is kept as a weak reference to a scenario. Choosing a scenario also makes
 * it active, while a change of the active scenario arriving through update() only moves the
 * selection. Picking the add-new entry runs the new-scenario action instead of selecting anything.
 */
package merlin.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import merlin.Intl;
import merlin.actions.NewScenario;
import merlin.actions.SetActiveScenario;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.SortCache;

public class ScenarioComboModel extends AbstractListModel<Object> implements IEventObserver, ComboBoxModel<Object> {
    private static final long serialVersionUID = 1L;

    private final MerlinData d_data;
   	/**
   	 * A single permit, used only as a non-blocking guard in setSelectedItem.
   	 */
   	private final Semaphore d_lock = new Semaphore(1);
    private SortCache<Object> d_scenarioCache;
    
    /**
     * Held weakly, so getSelectedItem returns null once the scenario is no longer reachable
     * elsewhere.
     */
    private WeakReference<Scenario> d_selectedScenario;

	private final UIHook NEW_SCENARIO = new UIHook(NewScenario.NEW_SCENARIO_OP, Intl.intl("New Scenario"));
    public static final Object NEW_SCENARIO_ITEM = Intl.intl("<Add New...>");

	public static final Object SEPARATOR = new JSeparator(JSeparator.HORIZONTAL);
    
    public ScenarioComboModel(MerlinData md) {
        d_data = md;
        regenScenarioCache();
        updateSelectedScenario();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void regenScenarioCache() {
		d_scenarioCache = new SortCache(getScenarios(d_data));
	}
    
    private SortCache<Object> getScenarioCache(){
    	return d_scenarioCache;
    }

	/**
	 * Example: with three scenarios the list has five entries, with the add item at index 0, the
	 * separator at 1, and the sorted scenarios at 2 to 4.
	 */
	protected Collection<?> getScenarios(MerlinData md) {
		List<Scenario> scenarios = new ArrayList<>(md.scenarios.flatten(Scenario.class));

		scenarios.sort(ScenarioUtil.SCENARIO_SORTER);
		
		ArrayList<Object> scenarioOptions = new ArrayList<>();
		scenarioOptions.add(NEW_SCENARIO_ITEM);
		scenarioOptions.add(SEPARATOR);
		scenarioOptions.addAll(scenarios);
		return scenarioOptions;
	}

	public Object getScenario(int index) {
		return getScenarioCache().get(index);
	}

	private void updateSelectedScenario() {
		// Passes false so that following the active scenario does not set it active again.
		setSelectedItem(d_data.scenarios.getActive(), false);
	}

    @Override
    public int getSize() {
        return getScenarioCache().size();
    }

    @Override
    public Object getElementAt(int index) {
        return getScenario(index);
    }

	@Override
	public void setSelectedItem(Object anItem) {
		// Compared by identity; the add item is never stored as the selection, so the combo keeps
		// its previous scenario.
		if(anItem == NEW_SCENARIO_ITEM) {
			NEW_SCENARIO.run(null);
		} else {
			setSelectedItem(anItem, true);
		}
	}

	public int indexOf(Scenario scenario) {
        return getScenarioCache().indexOf(scenario);
	}
	
	public void setSelectedItem(Object anItem, boolean setActive) {
		// Entries that are not scenarios, including the separator and the add item, are ignored
		// here.
		if(!(anItem instanceof Scenario))
			return;
		Scenario scenario = (Scenario)anItem;
		// A call that arrives while another call holds the permit returns without effect,
		// including one re-entered from the change notification or the activation below.
		if(!d_lock.tryAcquire()) {
			return;
		}
		try {
			d_selectedScenario = new WeakReference<>(scenario);
			int ix = indexOf(scenario);
			fireContentsChanged(this, ix, ix);
			if(setActive) {
				SetActiveScenario.setActiveScenario(null, scenario);
			}
		} finally {
			d_lock.release();
		}
	}
	
	@Override
	public Object getSelectedItem() {
		return d_selectedScenario == null ? null : d_selectedScenario.get();
	}

	@Override
	public void update(Events events) {
        IEventRecord<ScenarioRoot> scenarioEvts = events.getEvents(ScenarioRoot.class);
        // Only additions or removals rebuild the list and repaint its full range; other scenario
        // changes leave the cache as it is.
        if (scenarioEvts.hasChangedObjs(MerlinData.CHILD_ADDED) || scenarioEvts.hasChangedObjs(MerlinData.CHILD_REMOVED)) {
			regenScenarioCache();
			fireContentsChanged(this, 0, getSize() - 1);
		}
        if(events.isChanged(d_data.scenarios, ScenarioRoot.ACTIVE_SCENARIO)) {
        	updateSelectedScenario();
        }
	}
}
