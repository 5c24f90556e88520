// Stand-in for android.arch.paging (not served): LivePagedListBuilder. Its LiveData loads a PagedList on the
// fetch executor and builds a new one from a new DataSource each time the current source is invalidated.
package android.arch.paging;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public final class LivePagedListBuilder<Key, Value> {

    private final DataSource.Factory<Key, Value> mFactory;
    private final PagedList.Config mConfig;
    private Executor mFetchExecutor = ArchTaskExecutor.getIOThreadExecutor();

    public LivePagedListBuilder(DataSource.Factory<Key, Value> factory, PagedList.Config config) {
        mFactory = factory;
        mConfig = config;
    }

    public LivePagedListBuilder(DataSource.Factory<Key, Value> factory, int pageSize) {
        this(factory, new PagedList.Config.Builder().setPageSize(pageSize).build());
    }

    public LivePagedListBuilder<Key, Value> setFetchExecutor(Executor fetchExecutor) {
        mFetchExecutor = fetchExecutor;
        return this;
    }

    public LiveData<PagedList<Value>> build() {
        return new ComputableLiveData<PagedList<Value>>(mFetchExecutor) {
            // Held here so the source (and Room's weak table observer in it) lives as long as its list.
            private DataSource<Key, Value> mDataSource;
            private final DataSource.InvalidatedCallback mCallback = this::invalidate;

            @Override
            protected PagedList<Value> compute() {
                List<Value> items;
                do {
                    if (mDataSource != null) {
                        mDataSource.removeInvalidatedCallback(mCallback);
                    }
                    mDataSource = mFactory.create();
                    mDataSource.addInvalidatedCallback(mCallback);
                    // The library builder loads only an initial page and fetches more as rows are
                    // read, but this loads every row before the list is published.
                    items = mDataSource.loadAll(mConfig);
                } while (mDataSource.isInvalid());
                return new PagedList<>(items != null ? items : Collections.<Value>emptyList());
            }
        }.getLiveData();
    }
}
