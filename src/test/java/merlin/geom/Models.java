package merlin.geom;

import java.util.function.Consumer;

import inferno.test.ProbModel;
import merlin.data.MerlinData;

/** Builds a model in code the way the nightly problems do: written on the event thread under the
 * write lock, then the searches and the topology brought up to date. */
final class Models {
    private Models() {
    }

    /**
     * The builder runs inside edit: on the event thread with the write lock held, and the searches
     * are updated after it.
     */
    static MerlinData build(Consumer<ProbModel> build) {
        MerlinData md = new MerlinData(false);
        edit(md, () -> build.accept(new ProbModel(md)));
        return md;
    }

    /** A change to the model, as the editor makes it. */
    static void edit(MerlinData md, Runnable change) {
        md.ui(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                change.run();
            }
        });
        // A second event task, so the searches and topology are updated only after the write lock
        // has been released.
        md.ui(() -> {
            md.updateSearches();
            md.updateTopology();
        });
    }
}
