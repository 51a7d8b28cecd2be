package merlin.actions;

import java.util.function.BiConsumer;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An operation whose work is given as a function, for one-off operations built by dialogs and
 * panels.
 */
public class MerlinOpImpl extends AMerlinOp {
    private final BiConsumer<MerlinApp, MerlinData> d_work;

    public MerlinOpImpl(BiConsumer<MerlinApp, MerlinData> work) {
        // The work is not checked here; a null work fails only when run is called.
        d_work = work;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        d_work.accept(app, md);
    }
}
