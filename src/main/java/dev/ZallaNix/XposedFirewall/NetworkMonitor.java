/*
 * Polls the active network type every 3 seconds on a Handler. When the type differs from the last
 * one seen, it notifies every registered listener in a later message. -1 stands for "no active
 * network". Polling runs only between startPolling and stopPolling, but checkNetwork can also be
 * called directly.
 */
package dev.ZallaNix.XposedFirewall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.ArrayList;

public class NetworkMonitor
{
    private Handler handler;
    private long pollInterval=3000;

    private ArrayList<NetworkListener> listeners;
    private ConnectivityManager connectivityManager;
    Context context;
    /**
     * Starts at -1, so the first check with any active network notifies, while a first check with
     * no network does not.
     */
    private int lastType=-1;

    /**
     * Reschedules itself after each check, forming a chain that only stopPolling or
     * removeCallbacks breaks.
     */
    private Runnable pollRunnable= new Runnable()
    {
        @Override
        public void run()
        {
            checkNetwork();
            handler.postDelayed(pollRunnable, pollInterval);
        }
    };

    private Runnable notifyRunnable=new Runnable()
    {
        @Override
        public void run()
        {
            notifyListeners();
        }
    };

    NetworkMonitor(Context context)
    {
        this.context = context;
        // Handler() binds to the Looper of the constructing thread, so the monitor must be created
        // on a thread that has one, such as the main thread.
        handler = new Handler();
        listeners=new ArrayList<>();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private int getActiveNetworkType()
    {

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo==null)return -1;
        return networkInfo.getType();

    }

    public void notifyListeners()
    {
        for(NetworkListener listener:listeners)
        {
            // Passes lastType as it is when this runs, which may already be newer than the change
            // that posted it.
            listener.onNetworkChanged(lastType);
        }
    }

    public void checkNetwork()
    {
        int type= getActiveNetworkType();
        if(type!=lastType)
        {
            lastType=type;
            // Deferring to a posted message keeps listener callbacks out of checkNetwork's call
            // stack.
            handler.post(notifyRunnable);
        }
    }


    public void addListener(NetworkListener listener)
    {
        // A listener equal to one already registered is ignored, so it is never called twice for
        // one change.
        for(NetworkListener li:listeners)
        {
            if(li.equals(listener))
                return;
        }

        listeners.add(listener);
    }

    public void startPolling()
    {
        // Removing first means repeated calls still leave a single polling chain, with its next
        // check a full interval away.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, pollInterval);
    }

    public void stopPolling()
    {
        handler.removeCallbacks(pollRunnable);
    }

    public void removeListener(NetworkListener listener)
    {
        listeners.remove(listener);
    }

    interface NetworkListener
    {
        void onNetworkChanged(int type);
    }
}
