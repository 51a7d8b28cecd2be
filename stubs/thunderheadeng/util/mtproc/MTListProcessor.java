// Replacement for the maker's library class thunderheadeng.util.mtproc.MTListProcessor (not served by any registry), written from its callers.
package thunderheadeng.util.mtproc;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** An {@link MTProcessor} over the items of a list set with {@link #setList(List)}. */
public class MTListProcessor<T> extends MTProcessor<T> {
    private List<? extends T> d_list = Collections.emptyList();

    public MTListProcessor(int numThreads, Schedule schedule, ExecutorService pool) {
        super(numThreads, schedule, pool);
    }

    /** The items to process; the list should allow fast random access and must not change while processing. */
    public void setList(List<? extends T> list) {
        d_list = list == null ? Collections.emptyList() : list;
    }

    @Override
    protected int size() {
        return d_list.size();
    }

    @Override
    protected T get(int ix) {
        return d_list.get(ix);
    }
}
