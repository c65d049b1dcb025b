/*
 * Broadcasts service state changes (starting, running, stopped, unavailable) to registered
 * listeners. Each notify method posts the listener loop to a Handler bound to the calling thread's
 * Looper, so listeners run later on that same thread. Calls must therefore come from a thread that
 * has a Looper.
 */
package dev.ZallaNix.XposedFirewall;

import android.os.Handler;

import java.util.ArrayList;

public class StateDispatcher
{
    private ArrayList<StateListener> listeners;

    StateDispatcher()
    {
        listeners=new ArrayList<>();
    }

    public void notifyUnavailable()
    {
        // A new Handler on each call binds to whichever thread calls, not to the thread that
        // created the dispatcher.
        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The list is read when the message runs, so a listener added between post and run
                // also receives the event.
                for(StateListener listener:listeners)
                    listener.onUnavailable();
            }
        });
    }

    public void notifyStarting()
    {
        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for(StateListener listener:listeners)
                    listener.onStarting();
            }
        });
    }

    public void notifyStopped()
    {
        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for(StateListener listener:listeners)
                    listener.onStopped();
            }
        });
    }

    public void notifyRunning()
    {
        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for(StateListener listener:listeners)
                    listener.onRunning();
            }
        });
    }

    /**
     * A listener equal to one already registered is ignored, so no event reaches it twice.
     */
    public void addListener(StateListener listener)
    {
        for(StateListener li:listeners)
        {
            if(li.equals(listener))
                return;
        }

        listeners.add(listener);
    }

    public void removeListener(StateListener listener)
    {
        listeners.remove(listener);
    }

    interface StateListener
    {
        void onStarting();
        void onRunning();
        void onStopped();
        void onUnavailable();
    }


}
