// Stand-in for android.support.v7.app.AppCompatActivity (support library 28, not served): the platform Activity, its FragmentManager offered as the support one.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // Each call makes a new wrapper, unlike the library's single manager.
        return new FragmentManager(getFragmentManager());
    }
}
