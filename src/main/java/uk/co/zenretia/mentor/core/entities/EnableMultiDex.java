package uk.co.zenretia.mentor.core.entities;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

/**
 * The application class. It keeps the application context for code that has no other.
 */
public class EnableMultiDex extends MultiDexApplication
{
    public static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }
}
