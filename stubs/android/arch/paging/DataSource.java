// Stand-in for android.arch.paging (not served): DataSource, its Factory and invalidation, as the app's
// DAO and Room 1.1.1's LimitOffsetDataSource use them.
package android.arch.paging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataSource<Key, Value> {

    public abstract static class Factory<Key, Value> {
        public abstract DataSource<Key, Value> create();
    }

    /**
     * Package-private here, along with its add and remove methods, where the library makes all
     * three public, so only this package can register invalidation callbacks.
     */
    interface InvalidatedCallback {
        void onInvalidated();
    }

    private final AtomicBoolean mInvalid = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<InvalidatedCallback> mCallbacks = new CopyOnWriteArrayList<>();

    void addInvalidatedCallback(InvalidatedCallback callback) {
        mCallbacks.add(callback);
    }

    void removeInvalidatedCallback(InvalidatedCallback callback) {
        mCallbacks.remove(callback);
    }

    /** Called by Room when the source's table changes; the list built on it is then rebuilt. */
    public void invalidate() {
        if (mInvalid.compareAndSet(false, true)) {
            for (InvalidatedCallback callback : mCallbacks) {
                callback.onInvalidated();
            }
        }
    }

    public boolean isInvalid() {
        return mInvalid.get();
    }

    /** Loads every row at once, on the calling thread; null when the source was invalidated meanwhile. */
    abstract List<Value> loadAll(PagedList.Config config);
}
