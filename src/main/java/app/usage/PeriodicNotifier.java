/*
 * Calls each listener on the constructing thread's handler every interval milliseconds between
 * start and stop; pollTask reposts itself only while running is set.
 */
package app.usage;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

public class PeriodicNotifier {
    private long interval;
    private final Handler handler = new Handler();
    private final ArrayList<UpdateListener> listeners = new ArrayList();
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            PeriodicNotifier.this.notifyListeners();
            // Checked after the listeners run, so a stop called from a listener ends the loop.
            if (running) {
                handler.postDelayed(pollTask, interval);
            }
        }
    };
    private boolean running = false;

    public interface UpdateListener {
        void onUpdate();
    }

    private void notifyListeners() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((UpdateListener) it.next()).onUpdate();
        }
    }

    public void addListener(UpdateListener listener) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            if (((UpdateListener) it.next()).equals(listener)) {
                return;
            }
        }
        this.listeners.add(listener);
    }

    public void start(long interval) {
        // Removing any pending run first keeps a restart from leaving two loops; the first call
        // comes after one interval, not at once.
        stop();
        this.interval = interval;
        this.handler.postDelayed(this.pollTask, interval);
        this.running = true;
    }

    public void stop() {
        this.handler.removeCallbacks(this.pollTask);
        this.running = false;
    }
}
