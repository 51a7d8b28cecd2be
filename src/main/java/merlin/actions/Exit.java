package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Quits the application (offering to save the model first).
 */
public class Exit extends AMerlinOp {
    /**
     * The hook text is label, key and tooltip separated by commas; '&' marks the mnemonic letter
     * and '-' stands for no key.
     */
    public static final UIHook UI_HOOK = new UIHook(new Exit(), Intl.intl("E&xit,-,Exit"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        app.quit(true);
    }
}
