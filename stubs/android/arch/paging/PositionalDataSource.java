// Stand-in for android.arch.paging (not served): PositionalDataSource, with the params, callbacks and
// helpers Room 1.1.1's LimitOffsetDataSource is compiled against.
package android.arch.paging;

import java.util.List;

public abstract class PositionalDataSource<T> extends DataSource<Integer, T> {

    public static class LoadInitialParams {
        public final int requestedStartPosition;
        public final int requestedLoadSize;
        public final int pageSize;
        public final boolean placeholdersEnabled;

        public LoadInitialParams(int requestedStartPosition, int requestedLoadSize, int pageSize,
                boolean placeholdersEnabled) {
            this.requestedStartPosition = requestedStartPosition;
            this.requestedLoadSize = requestedLoadSize;
            this.pageSize = pageSize;
            this.placeholdersEnabled = placeholdersEnabled;
        }
    }

    public static class LoadRangeParams {
        public final int startPosition;
        public final int loadSize;

        public LoadRangeParams(int startPosition, int loadSize) {
            this.startPosition = startPosition;
            this.loadSize = loadSize;
        }
    }

    public abstract static class LoadInitialCallback<T> {
        /**
         * The library callback also offers onResult(data, position), but only this three-argument
         * form exists here.
         */
        public abstract void onResult(List<T> data, int position, int totalCount);
    }

    public abstract static class LoadRangeCallback<T> {
        public abstract void onResult(List<T> data);
    }

    public abstract void loadInitial(LoadInitialParams params, LoadInitialCallback<T> callback);

    public abstract void loadRange(LoadRangeParams params, LoadRangeCallback<T> callback);

    /** The requested start, rounded down to a page, kept where a full load still fits in the count. */
    public static int computeInitialLoadPosition(LoadInitialParams params, int totalCount) {
        // This clamps to exactly totalCount minus requestedLoadSize, where the library rounds that
        // limit up to a page boundary: page 10, load 30, count 45 and start 40 give 15 here but 20
        // there.
        int start = params.requestedStartPosition / params.pageSize * params.pageSize;
        return Math.max(0, Math.min(start, totalCount - params.requestedLoadSize));
    }

    public static int computeInitialLoadSize(LoadInitialParams params, int initialLoadPosition, int totalCount) {
        return Math.min(totalCount - initialLoadPosition, params.requestedLoadSize);
    }

    @Override
    List<T> loadAll(PagedList.Config config) {
        final Object[] result = new Object[1];
        loadInitial(new LoadInitialParams(0, Integer.MAX_VALUE, config.pageSize, config.enablePlaceholders),
                new LoadInitialCallback<T>() {
                    @Override
                    public void onResult(List<T> data, int position, int totalCount) {
                        result[0] = data;
                    }
                });
        @SuppressWarnings("unchecked")
        List<T> data = (List<T>) result[0];
        return data;
    }
}
