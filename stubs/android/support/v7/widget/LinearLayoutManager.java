// Stand-in for android.support.v7.widget.LinearLayoutManager (support library 28, not served): RecyclerView lays items out vertically itself; this finds an item's view.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = LinearLayout.VERTICAL;

    public LinearLayoutManager(Context context) {
    }
}
