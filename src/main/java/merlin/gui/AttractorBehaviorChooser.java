package merlin.gui;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;

/**
 * Chooses the behavior an occupant follows when a trigger (attractor) influences it: waiting at
 * the trigger, or one of the behaviors of the model.
 */
public class AttractorBehaviorChooser extends MerlinComboBox<Behavior>
{
    private static final long serialVersionUID = 1L;

    public AttractorBehaviorChooser(MerlinData md)
    {
        // The filter leaves out the model's NO_CHANGE behavior, compared by identity, so it is
        // never offered here.
        super(md, Behavior.class, b -> b != md.behaviors.NO_CHANGE, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
    }
}
