// Stand-in for android.support.v4.app.FragmentTransaction (support library 28, not served): wraps a platform FragmentTransaction.
package android.support.v4.app;

/**
 * Only these operations exist here; the library class also offers add, remove, show, hide and
 * more.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction ft;

    FragmentTransaction(android.app.FragmentTransaction ft) {
        this.ft = ft;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        ft.replace(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        ft.replace(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        ft.detach(fragment);
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        ft.attach(fragment);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        ft.addToBackStack(name);
        return this;
    }

    public void commitNowAllowingStateLoss() {
        ft.commitNowAllowingStateLoss();
    }

    public int commit() {
        return ft.commit();
    }
}
