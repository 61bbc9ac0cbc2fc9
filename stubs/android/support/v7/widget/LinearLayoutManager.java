package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/** Stand-in for the support library's LinearLayoutManager, over the ListView of the RecyclerView stand-in. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The first row whose whole height is on screen, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        ListView listView = recyclerView.listView;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if ((child.getTop() >= 0) && (child.getBottom() <= listView.getHeight())) {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        recyclerView.listView.setSelection(position);
    }
}
