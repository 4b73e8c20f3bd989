package com.mivorio.dev230101.app214421;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, as listed in R.array.activity_000_classes.
 */
final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * The label of the activity at that index of activity_000_classes. Index -1, or any index
     * outside the list, gives the app's name.
     */
    static String getTitle(Context context, int index)
    {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        if (index >= 0 && index < classes.length)
        {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);

            try
            {
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not in the manifest: fall back to the app's name
            }
        }

        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
