package co.calvitro.im.objects;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * LinearLayoutManager that keeps a chat list pinned to the newest item as rows arrive.
 */
public class MLinearLayoutManager extends LinearLayoutManager {
    public MLinearLayoutManager(Context context, int orientation,
                                  boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public MLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart,
                             int itemCount) {
        super.onItemsAdded(recyclerView, positionStart, itemCount);
            scrollToBottom(recyclerView);
    }
    // Follows new items only when the list was already scrolled to the end
    private void scrollToBottom(RecyclerView recyclerView) {
        final int bottom = recyclerView.getAdapter().getItemCount();
        final int lastVisible = findLastVisibleItemPosition();
        if (lastVisible == bottom - 2)
            recyclerView.smoothScrollToPosition(bottom);
    }
    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        scrollToBottom(recyclerView);
    }
}
