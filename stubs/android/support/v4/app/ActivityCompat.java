// Stand-in for android.support.v4.app.ActivityCompat (support library 28, not served): checkSelfPermission is inherited from ContextCompat.
package android.support.v4.app;

import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
