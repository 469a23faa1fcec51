// Stand-in for android.support.v4.content.ContextCompat (support library 28, not served): hands on to the platform Context.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        // This needs API 23, unlike the library.
        return context.checkSelfPermission(permission);
    }
}
