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

    public void notifyRefresh()
    {
        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for(StateListener listener:listeners)
                    listener.onRefresh();
            }
        });
    }

    public void notifyStart()
    {
        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for(StateListener listener:listeners)
                    listener.onStart();
            }
        });
    }

    public void notifyUpdate()
    {
        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for(StateListener listener:listeners)
                    listener.onUpdate();
            }
        });
    }

    public void notifyStop()
    {
        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for(StateListener listener:listeners)
                    listener.onStop();
            }
        });
    }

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
        void onStart();
        void onStop();
        void onUpdate();
        void onRefresh();
    }


}
