// Stand-in for android.arch.paging (not served): PagedList and its Config. This one holds every row its
// DataSource gave, so no row is ever a null placeholder.
package android.arch.paging;

import java.util.AbstractList;
import java.util.List;

public class PagedList<T> extends AbstractList<T> {

    private final List<T> mItems;

    PagedList(List<T> items) {
        mItems = items;
    }

    @Override
    public T get(int index) {
        return mItems.get(index);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    public static class Config {
        final int pageSize;
        final boolean enablePlaceholders;

        Config(int pageSize, boolean enablePlaceholders) {
            this.pageSize = pageSize;
            this.enablePlaceholders = enablePlaceholders;
        }

        public static class Builder {
            private int mPageSize;
            private boolean mEnablePlaceholders = true;

            public Builder setPageSize(int pageSize) {
                mPageSize = pageSize;
                return this;
            }

            public Builder setEnablePlaceholders(boolean enablePlaceholders) {
                mEnablePlaceholders = enablePlaceholders;
                return this;
            }

            public Config build() {
                // No page size check here, unlike the library builder, which throws
                // IllegalArgumentException when the page size is below one.
                return new Config(mPageSize, mEnablePlaceholders);
            }
        }
    }
}
