// Stand-in for android.support.v4.app.Fragment (support library 28, not served): the platform fragment does the work.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
