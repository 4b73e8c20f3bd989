package com.mivorio.dev230101.app214421;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * The application. It keeps its context for helpers that have none of their own (NetworkState)
 * and reports errors raised on any thread.
 */
public class MivorioApp extends Application
{
    private static final String TAG = "MivorioApp";

    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();

        context = this;
    }

    /**
     * The application context, or null before the application is created.
     */
    static Context getContext()
    {
        return context;
    }

    /**
     * Shows the error's message in a toast. The toast is posted to the main thread, so any thread
     * may call this.
     */
    public static void handleShowErrorFromThread(Exception e)
    {
        final Context appContext = context;

        if (appContext != null)
        {
            final String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();

            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Logs the error without telling the user.
     */
    public static void handleAndLogErrorFromThread(Exception e)
    {
        Log.e(TAG, "Error", e);
    }
}
