package merlin.actions;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;

/**
 * Adds a new trigger template: a trigger that behaviors create at run time.
 */
public class NewAttractorTemplateObject extends ANewModelObject<Attractor> {
    /**
     * The menu hook adds the template to the model's templates; the context hook adds it in the
     * selected group.
     */
    public static final UIHook MENU_HOOK = new UIHook(new NewAttractorTemplateObject(false),
        Intl.intl("New Trigger Template,-,Creates a new trigger template."), EntryPointFactory.attractorIcon);
    public static final UIHook CONTEXT_HOOK = new UIHook(new NewAttractorTemplateObject(true),
        Intl.intl("New Trigger Template,-,Creates a new trigger template in the selected group."), EntryPointFactory.attractorIcon);

    private NewAttractorTemplateObject(boolean inSelectedGroup) {
        super(Intl.intl("New Trigger Template"), AttractorTemplateComp.class, md -> md.attractorTemplates,
              md -> md.attractorsNameGen, inSelectedGroup);
    }

    @Override
    protected Attractor create(MerlinApp app, MerlinData md, String name) {
        Attractor template = new Attractor(name);
        // Only this type distinguishes the template from a plain trigger made by the same
        // constructor.
        template.set(Attractor.TYPE, Attractor.PlaceType.TEMPLATE);
        return template;
    }
}
