/*
 * A value editor for a scenario's MixedOverrideState that shows a one-line summary and opens
 * ScenarioSetupDlg when the summary link is clicked. The supplier gives the properties that may be
 * chosen; updateAvailable sorts them and prunes the current value to them. edit converts the value
 * to display form for the dialog and converts the result back to storage form. updateDesc turns
 * the value into "[none]", "[mixed]" or a joined list of property names.
 */
package merlin.gui;

import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;

import merlin.Intl;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.IdentityHashSet;

public class ScenarioSetupEditor extends AValEditor<MixedOverrideState> {

    private static final long serialVersionUID = 1L;
    private final JEditorPane d_editor;
    private final String d_emptyDesc = Intl.intl("[none]");
    private final Supplier<Set<IDisplayProp<?>>> d_propSupplier;

	/**
	 * The sorted available properties; updateDesc reads this, so it must be set before any
	 * description is built.
	 */
	protected List<IDisplayProp<?>> d_availProps;

    public ScenarioSetupEditor(Supplier<Set<IDisplayProp<?>>> propSupplier) {
        super(Set.class);
        d_propSupplier = propSupplier;
        // The label's link callback opens the dialog.
        d_editor = guiUtil.getHtmlLabel("", e -> edit());

        GridBagHelper gb = new GridBagHelper(this);

        gb.addRow(new Object[]{d_editor, 1.0});

        gb.finalizeRows();

        // Runs before setValue so that d_availProps is filled before a description is built.
        updateAvailable();
        setValue(MixedOverrideState.EMPTY);
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.add(new Object[]{this, 1.0});
    }

    public boolean edit() {
        Window parent = guiUtil.getWindow(this);

        // Refreshed on each open so the dialog lists what the supplier currently offers.
        updateAvailable();

        ScenarioSetupDlg dlg = new ScenarioSetupDlg(parent, 0, false /*show selected default*/);
        dlg.setAvailObjs(d_availProps);
        dlg.setObjectSelectionState(((MixedOverrideState)getValue()).toDisplay(d_availProps));
        // Any result other than 1 counts as a cancel: the value is left unchanged and an "edit"
        // change from true to false is fired, while success fires false to true.
        if (dlg.doModal() != 1) {
            firePropertyChange("edit", true, false);
            return false;
        }

        MixedOverrideState newState = dlg.getObjectSelectionState().toStorage();
        setValue(newState);
    
        firePropertyChange("edit", false, true);
        return true;
    }

    public void updateAvailable() {
    	d_availProps = ScenarioUtil.sortAvailableDisplayProps(d_propSupplier.get());
    	
    	MixedOverrideState state = (MixedOverrideState)getValue();
    	if(state != null) {
    		Set<IDisplayProp<?>> flattenedAvail = ScenarioUtil.toStorage(d_availProps);
    		// Identity sets, so properties are matched by reference rather than by equals;
    		// anything outside the flattened available set is dropped from both overrides and
    		// mixed.
    		Set<IDisplayProp<?>> overridenProps = new IdentityHashSet<>(state.overrides());
	        Set<IDisplayProp<?>> mixedProps = new IdentityHashSet<>(state.mixed());
    		overridenProps.retainAll(flattenedAvail);
    		mixedProps.retainAll(flattenedAvail);
    		setValue(new MixedOverrideState(overridenProps, mixedProps));
    	}
    	updateDesc();
    }

    public void setObjs(MixedOverrideState state) {
        // Loading a state from outside is not counted as an edit.
        setValue(state);
        setModified(false);
    }

    @Override
    protected void loadValue(MixedOverrideState value) {
    	updateDesc();
    }
    
    @Override
    protected MixedOverrideState saveValue(Mediator mediator) {
    	// Returns the current value as it is.
    	return (MixedOverrideState)getValue();
    }

    protected void updateDesc() {
        String desc = null;
        MixedOverrideState val = (MixedOverrideState)getValue();
        // A null value or any mixed property shows "[mixed]"; otherwise no overrides shows
        // "[none]", and overrides show their display names in PROP_SORTER order joined by "; ", so
        // two properties give "A; B".
        if(val != null && val.mixed().isEmpty()) {
	        if(val.overrides().isEmpty())	
	        		desc = d_emptyDesc;
	        else {
	            List<IDisplayProp<?>> props = new ArrayList<>(val.toDisplay(d_availProps).overrides());
	            props.sort(ScenarioUtil.PROP_SORTER);
	            desc = props.stream()
	            		.map(IDisplayProp::getDisplayName)
	            		.collect(Collectors.joining("; "));
	            
	        }
        } else
        	desc = Intl.intl("[mixed]");

        FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
        // The text is shortened against a limit of 150 measured with the editor font's metrics;
        // when shortening changes it, the full text becomes the tooltip.
        String displayDesc = guiUtil.shorten(desc, 150, fm);
        boolean isShortened = !displayDesc.equals(desc);

        // The text is wrapped as a clickable link only when there are properties to choose from.
        if(!d_availProps.isEmpty())
    		displayDesc = "<html><a href=\"blank\">" +  displayDesc + "</a></html>";

        d_editor.setText(displayDesc);
        if(isShortened)
            d_editor.setToolTipText(desc);
        else
            d_editor.setToolTipText(null);
    }
}
