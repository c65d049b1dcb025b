package dev.ZallaNix.Support;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for root access on a rooted phone, which is not here. Whether the phone grants root
 * is the setting setRootGranted, off unless set. The phone's packet filter is part of the
 * stand-in: exec keeps its chains and rules and answers the iptables -N, -C, -I and -D commands
 * with iptables' exit statuses (0 done or found, 1 not found). It never runs this machine's own
 * su or iptables.
 */
public class RootUtils {
    private final ArrayList<RootRetryListener> listeners = new ArrayList<>();
    private final Map<String, List<String>> chains = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean granted = false;
    /**
     * The last result told to the listeners; null until root was first checked.
     */
    private volatile Boolean rootResult = null;

    public interface RootRetryListener {
        void onRootResult(boolean result);

        void onRetryTick(long untilNextTrial);
    }

    public RootUtils(String codePath, String daemonPath) {
        for (String chain : new String[]{"INPUT", "FORWARD", "OUTPUT"}) {
            chains.put(chain, new ArrayList<String>());
        }
    }

    /**
     * The phone's setting: whether its root manager grants root to this app.
     */
    public void setRootGranted(boolean granted) {
        this.granted = granted;
    }

    public boolean hasRoot() {
        return Boolean.TRUE.equals(rootResult);
    }

    public void prepareShell() {
    }

    public void startDaemon() {
    }

    public void checkRootAccess() {
        report(false);
    }

    public void requestRoot() {
        report(false);
    }

    /**
     * With tellListeners, the listeners hear the result even when it has not changed.
     */
    public void requestRootAccess(boolean tellListeners) {
        report(tellListeners);
    }

    // Listeners hear the first result and every change, on the main thread.
    private void report(boolean always) {
        final boolean result = granted;
        boolean changed = rootResult == null || rootResult != result;
        rootResult = result;
        if (changed || always) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (RootRetryListener listener : new ArrayList<>(listeners)) {
                        listener.onRootResult(result);
                    }
                }
            });
        }
    }

    public void addRetryListener(RootRetryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeRetryListener(RootRetryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs one iptables command as root and returns its exit status; without root it is refused
     * with status 1, and any other command is not found (127).
     */
    public synchronized int exec(String command) {
        if (!hasRoot()) {
            return 1;
        }
        List<String> words = Arrays.asList(command.trim().split("\\s+"));
        if (words.size() < 3 || !words.get(0).equals("iptables")) {
            return 127;
        }
        String option = words.get(1);
        List<String> rules = chains.get(words.get(2));
        String rule = String.join(" ", words.subList(3, words.size()));
        if (option.equals("-N")) {
            if (rules != null) {
                return 1;
            }
            chains.put(words.get(2), new ArrayList<String>());
            return 0;
        }
        if (rules == null) {
            return 1;
        }
        switch (option) {
            case "-C":
                return rules.contains(rule) ? 0 : 1;
            case "-I":
                rules.add(0, rule);
                return 0;
            case "-D":
                return rules.remove(rule) ? 0 : 1;
            default:
                return 2;
        }
    }
}
