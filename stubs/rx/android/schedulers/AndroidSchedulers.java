// Stand-in for RxAndroid 1's AndroidSchedulers: a Scheduler that runs work on the main Looper.
package rx.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class AndroidSchedulers {

    public static Scheduler mainThread() {
        // Builds a new scheduler on each call, unlike RxAndroid, which returns one shared
        // instance.
        return Schedulers.from(new Handler(Looper.getMainLooper())::post);
    }
}
