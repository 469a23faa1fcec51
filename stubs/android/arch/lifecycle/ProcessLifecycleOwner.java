// Stand-in for android.arch.lifecycle.ProcessLifecycleOwner (lifecycle-extensions 1.1.1, not served): ON_START at the first activity start, ON_STOP at the last stop, dispatched by lifecycle-common's Lifecycling.
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the library class, this stub is set up lazily by get() and sends only ON_START and
 * ON_STOP, never ON_CREATE, ON_RESUME or ON_PAUSE.
 */
public class ProcessLifecycleOwner implements LifecycleOwner {

    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final Map<LifecycleObserver, GenericLifecycleObserver> observers = new LinkedHashMap<>();
    private Application application;
    private int started;

    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
            GenericLifecycleObserver callback = Lifecycling.getCallback(observer);
            observers.put(observer, callback);
            if (started > 0) {
                // A late observer gets only ON_START here, where the library would replay
                // ON_CREATE first.
                callback.onStateChanged(INSTANCE, Event.ON_START);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            // Never RESUMED, unlike the library.
            return started > 0 ? State.STARTED : State.CREATED;
        }
    };

    // Registers with the running Application (found through ActivityThread, as nothing hands it over); a new Application
    // (e.g. the next Robolectric test) starts afresh.
    public static ProcessLifecycleOwner get() {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (app != null && app != INSTANCE.application) {
            INSTANCE.application = app;
            INSTANCE.observers.clear();
            INSTANCE.started = 0;
            app.registerActivityLifecycleCallbacks(INSTANCE.new Counter());
        }
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private void dispatch(Lifecycle.Event event) {
        for (GenericLifecycleObserver observer : new ArrayList<>(observers.values())) {
            observer.onStateChanged(this, event);
        }
    }

    private class Counter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            if (started++ == 0) {
                dispatch(Lifecycle.Event.ON_START);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--started == 0) {
                // The library delays ON_STOP briefly after the last stop; this stub sends it at
                // once.
                dispatch(Lifecycle.Event.ON_STOP);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
