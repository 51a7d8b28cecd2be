/*
 * Supplies filter-editor components for picking Attractor objects, giving the parent class a
 * chooser over the data's attractors root, labelled with the localized "Triggers" text.
 */
package merlin.gui.agents;

import java.awt.Component;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.filter.ObjsFilterEditorComponents;

public class AttractorsFilterEditorComponents extends ObjsFilterEditorComponents<Attractor> {
	/**
	 * When includeLabel is false the parent receives a null label text; otherwise it gets the same
	 * text the chooser uses.
	 */
	public AttractorsFilterEditorComponents(MerlinData md, boolean includeLabel) {
		super(includeLabel ? Intl.intl("Triggers") : null, Attractor.class, 
				newChooser(md, Intl.intl("Triggers"), Attractor.class, md.attractorsRoot));
	}
	/**
	 * Here the caller supplies the label text and a builder for the label component, while the
	 * chooser label stays fixed.
	 */
	public AttractorsFilterEditorComponents(MerlinData md, String typeDesc, Function<String, ? extends Component> lblBuilder) {
		super(typeDesc, lblBuilder, Attractor.class,
				newChooser(md, Intl.intl("Triggers"), Attractor.class, md.attractorsRoot));
	}
}
