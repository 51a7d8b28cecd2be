package merlin.mv.gui.behaviors;

import javax.swing.JLabel;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;

/**
 * Panel for a new action made with its defaults: the behavior it goes into and the create
 * controls; the new action is then selected and its targets are set in the property panel.
 */
public class NewDefaultActionPnl<T extends ABehaviorActionBuilder> extends ANewBehaviorActionPnl<T> {
    private static final long serialVersionUID = 1L;

    public NewDefaultActionPnl() {
        // The sections are the behavior, a note, and the buttons, with separators between them.
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new JLabel(Intl.intl("Create adds the action; its properties edit it.")));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
