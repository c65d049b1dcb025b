/*
 * Runs every registered callback on the handler's thread when scheduleNotify is called. Each post
 * runs onUpdate on each listener in the order they were added, and equal listeners are added only
 * once.
 */
package dev.ZallaNix.XposedFirewall;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

public class CallbackDispatcher {
    /**
     * The no-argument Handler binds to the constructing thread's looper, so that thread must have
     * one, and callbacks run on it.
     */
    private Handler handler = new Handler();
    private ArrayList<Callback> listeners = new ArrayList();
    private Runnable notifyRunnable = new Runnable() {
        public void run() {
            for (Callback onUpdate : listeners) {
                onUpdate.onUpdate();
            }
        }
    };

    interface Callback {
        void onUpdate();
    }

    CallbackDispatcher() {
    }

    public void scheduleNotify() {
        this.handler.post(this.notifyRunnable);
    }

    public void addListener(Callback listener) {
        // A listener that equals one already present is ignored, so it is notified once per post.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            if (((Callback) it.next()).equals(listener)) {
                return;
            }
        }
        this.listeners.add(listener);
    }

    public void removeListener(Callback listener) {
        this.listeners.remove(listener);
    }
}
