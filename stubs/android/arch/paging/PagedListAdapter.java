// Stand-in for android.arch.paging (not served): PagedListAdapter. submitList diffs the new list against the
// shown one with the adapter's DiffUtil.ItemCallback, on the calling (main) thread.
package android.arch.paging;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;

public abstract class PagedListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final DiffUtil.ItemCallback<T> mDiffCallback;
    private PagedList<T> mList;

    protected PagedListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        mDiffCallback = diffCallback;
    }

    public void submitList(final PagedList<T> pagedList) {
        final PagedList<T> oldList = mList;
        if (oldList == null || pagedList == null) {
            mList = pagedList;
            if (oldList != null) {
                notifyItemRangeRemoved(0, oldList.size());
            } else if (pagedList != null) {
                notifyItemRangeInserted(0, pagedList.size());
            }
            return;
        }
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return pagedList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return mDiffCallback.areItemsTheSame(oldList.get(oldItemPosition), pagedList.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return mDiffCallback.areContentsTheSame(oldList.get(oldItemPosition), pagedList.get(newItemPosition));
            }
        });
        mList = pagedList;
        result.dispatchUpdatesTo(this);
    }

    protected T getItem(int position) {
        // With no list submitted, this throws NullPointerException. The library adapter throws
        // IndexOutOfBoundsException there, and also calls loadAround so that nearby pages load.
        return mList.get(position);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }
}
