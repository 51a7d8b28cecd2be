package merlin.actions;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.GotoExits;

/**
 * Adds a new behavior (a list of actions occupants follow), to be edited in the property panel; it
 * ends as the model's default behavior does, at any exit.
 */
public class NewBehavior extends ANewModelObject<Behavior> {
    /**
     * Two hooks on separate operations; only the context-menu one adds the behavior in the
     * selected group.
     */
    public static final UIHook MENU_HOOK = new UIHook(new NewBehavior(false),
        Intl.intl("New Behavior,-,Creates a new behavior."), EntryPointFactory.behaviorIcon);
    public static final UIHook CONTEXT_HOOK = new UIHook(new NewBehavior(true),
        Intl.intl("New Behavior,-,Creates a new behavior in the selected group."), EntryPointFactory.behaviorIcon);

    private NewBehavior(boolean inSelectedGroup) {
        super(Intl.intl("New Behavior"), BehaviorRoot.class, md -> md.behaviors, md -> md.behaviorNameGen, inSelectedGroup);
    }

    @Override
    protected Behavior create(MerlinApp app, MerlinData md, String name) {
        // GotoExits as the final action makes the behavior end at any exit.
        return new Behavior(name, new GotoExits());
    }
}
