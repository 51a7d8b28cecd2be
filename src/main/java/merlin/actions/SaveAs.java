package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Saves the model to a file the user chooses.
 */
public class SaveAs extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new SaveAs(), Intl.intl("Save &As...,-,Save Model As"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The user is always asked for a file, even when the model already has one.
        Save.saveToFile(app, md, true);
    }
}
