/*
 * Tracks network connectivity by comparing AppUtils.isConnected with the last known value. When
 * the value differs, it stores the new value and posts a task to the handler's thread. That task
 * passes the current state to every registered listener.
 */
package dev.ZallaNix.XposedFirewall;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

import app.usage.AppUtils;

public class ConnectivityPoller {
    private Handler handler = new Handler();
    private ArrayList<ConnectivityListener> listeners;
    private long intervalMs = 2000;
    private Runnable notifyRunnable = new Runnable() {
        public void run() {
            notifyListeners();
        }
    };
    private Runnable pollRunnable = new Runnable() {
        public void run() {
            checkConnectivity();
            handler.postDelayed(this, intervalMs);
        }
    };
    /**
     * Starting as true means the first check notifies only if the device is found offline.
     */
    private boolean connected = true;
    Context context;

    interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    ConnectivityPoller(Context context) {
        this.context = context;
        this.listeners = new ArrayList();
    }

    public void notifyListeners() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((ConnectivityListener) it.next()).onConnectivityChanged(this.connected);
        }
    }

    public void checkConnectivity() {
        boolean status = AppUtils.isConnected(this.context);
        if (status != this.connected) {
            this.connected = status;
            // Listeners are reached through a handler post rather than called directly, so they
            // run after checkConnectivity returns, on the handler's thread.
            this.handler.post(this.notifyRunnable);
        }
    }

    public void addListener(ConnectivityListener listener) {
        // Duplicate listeners, compared with equals, are not added twice.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            if (((ConnectivityListener) it.next()).equals(listener)) {
                return;
            }
        }
        this.listeners.add(listener);
    }

    public void removeListener(ConnectivityListener listener) {
        this.listeners.remove(listener);
    }
}
