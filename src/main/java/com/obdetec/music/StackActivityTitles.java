package com.obdetec.music;

import android.content.Context;

/**
 * Titles of the app's activities by their index in activity_000_classes. Each activity's title is
 * the string "<class>_activity_title"; an unknown index gives the app's name.
 */
final class StackActivityTitles
{
    private StackActivityTitles()
    {
    }

    static String getTitle(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        int id = index >= 0 && index < classes.length
                ? context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName())
                : 0;
        return context.getString(id != 0 ? id : R.string.app_name);
    }
}
