// Stand-in for android.support.v4.view.ViewPager (support library 28, not served): a FrameLayout holding every page, showing only the current one (no swiping).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    private PagerAdapter adapter;
    private Object[] pages = new Object[0];
    private int current;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        pages = new Object[adapter.getCount()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = adapter.instantiateItem(this, i);
        }
        adapter.finishUpdate(this);
        setCurrentItem(current);
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    // Every page stays alive in this stand-in, so there is no limit to apply.
    public void setOffscreenPageLimit(int limit) {
    }

    public int getCurrentItem() {
        return current;
    }

    /**
     * This switches at once; the library scrolls smoothly to the page once it has been laid out.
     */
    public void setCurrentItem(int item) {
        current = Math.max(0, Math.min(item, pages.length - 1));
        for (int i = 0; i < getChildCount(); i++) {
            showIfCurrent(getChildAt(i));
        }
    }

    // Fragment views arrive when their FragmentManager creates them.
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showIfCurrent(child);
    }

    private void showIfCurrent(View child) {
        if (adapter != null && pages.length > 0) {
            child.setVisibility(adapter.isViewFromObject(child, pages[current]) ? VISIBLE : GONE);
        }
    }
}
