// Replacement for the maker's library class thunderheadeng.util.mtproc.MTProcessor (not served by any registry), written from its callers.
package thunderheadeng.util.mtproc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Spreads the processing of {@code size()} indexed items over several threads. The calling thread
 * takes part as thread 0; the other workers run on the given thread pool (or on threads of their own
 * when no pool is given). {@link #process(IProc)} returns when every item is done.
 */
public abstract class MTProcessor<T> {

    /** How items are handed to the threads. */
    public enum Schedule {
        /** Each thread gets one fixed, contiguous block of items. */
        STATIC,
        /** Threads take the next unprocessed item as they become free (suits uneven item costs). */
        DYNAMIC
    }

    /** The work done for one item. */
    @FunctionalInterface
    public interface IProc<T> {
        /**
         * @param item the item
         * @param threadNum the worker number, 0 .. numThreads-1
         * @param ix the item's index
         */
        void process(T item, int threadNum, int ix) throws Exception;
    }

    private final int d_numThreads;
    private final Schedule d_schedule;
    private final ExecutorService d_pool;

    protected MTProcessor(int numThreads, Schedule schedule, ExecutorService pool) {
        d_numThreads = Math.max(1, numThreads);
        d_schedule = schedule == null ? Schedule.DYNAMIC : schedule;
        d_pool = pool;
    }

    /** Number of items to process. */
    protected abstract int size();

    /** The item at {@code ix}. */
    protected abstract T get(int ix);

    /**
     * Processes every item. If processing an item throws, the remaining work is abandoned and the
     * exception is reported as the cause of an {@link ExecutionException} (a cancellation as a
     * {@link CancellationException} cause).
     */
    public void process(IProc<? super T> proc) throws ExecutionException {
        int size = size();
        if (size == 0) return;
        int numThreads = Math.min(d_numThreads, size);
        AtomicInteger next = new AtomicInteger();
        AtomicBoolean failed = new AtomicBoolean();

        List<Future<?>> futures = new ArrayList<>(numThreads - 1);
        List<Thread> threads = new ArrayList<>();
        List<Throwable> errors = java.util.Collections.synchronizedList(new ArrayList<>());
        for (int t = 1; t < numThreads; t++) {
            int threadNum = t;
            Runnable worker = () -> {
                try {
                    work(proc, threadNum, numThreads, size, next, failed);
                } catch (Throwable e) {
                    failed.set(true);
                    errors.add(e);
                }
            };
            if (d_pool != null) {
                futures.add(d_pool.submit(worker));
            } else {
                Thread thread = new Thread(worker, "MTProcessor-" + t);
                thread.setDaemon(true);
                thread.start();
                threads.add(thread);
            }
        }

        Throwable own = null;
        try {
            work(proc, 0, numThreads, size, next, failed);
        } catch (Throwable e) {
            failed.set(true);
            own = e;
        }

        boolean interrupted = false;
        for (Future<?> f : futures) {
            while (true) {
                try {
                    f.get();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                    failed.set(true);
                } catch (CancellationException e) {
                    errors.add(e);
                    break;
                }
            }
        }
        for (Thread thread : threads) {
            while (true) {
                try {
                    thread.join();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                    failed.set(true);
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();

        Throwable cause = own != null ? own : (errors.isEmpty() ? null : errors.get(0));
        if (cause == null && interrupted) cause = new CancellationException("interrupted");
        if (cause != null) throw new ExecutionException(cause);
    }

    private void work(IProc<? super T> proc, int threadNum, int numThreads, int size,
                      AtomicInteger next, AtomicBoolean failed) throws Exception {
        if (d_schedule == Schedule.STATIC) {
            int begin = (int) ((long) size * threadNum / numThreads);
            int end = (int) ((long) size * (threadNum + 1) / numThreads);
            for (int ix = begin; ix < end && !failed.get(); ix++) {
                proc.process(get(ix), threadNum, ix);
            }
        } else {
            int ix;
            while (!failed.get() && (ix = next.getAndIncrement()) < size) {
                proc.process(get(ix), threadNum, ix);
            }
        }
    }
}
