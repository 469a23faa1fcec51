// Stand-in for android.support.v7.widget.DividerItemDecoration (support library 28, not served): a divider (theme listDivider or setDrawable) between RecyclerView items.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

/**
 * The constructor ignores orientation, and dividers show only between rows. The support library's
 * class draws by orientation and throws on values other than HORIZONTAL or VERTICAL.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int VERTICAL = LinearLayout.VERTICAL;

    private Drawable divider;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    public void setDrawable(Drawable drawable) {
        divider = drawable;
    }

    @Override
    void decorate(LinearLayout items) {
        items.setDividerDrawable(divider);
        items.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }
}
