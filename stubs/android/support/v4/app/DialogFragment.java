// Stand-in for android.support.v4.app.DialogFragment (support library 28, not served): the platform dialog fragment does the work.
package android.support.v4.app;

/**
 * Unlike the library's DialogFragment, this one is not a support Fragment.
 */
public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.fm, tag);
    }
}
