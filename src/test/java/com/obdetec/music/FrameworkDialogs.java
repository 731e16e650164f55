package com.obdetec.music;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets the framework's managed dialogs run as on a device. Robolectric's ShadowActivity keeps
 * shown dialogs in a map of its own, so removeDialog leaves a dialog showing and a recreate
 * neither saves nor restores them.
 */
@Implements(Activity.class)
public class FrameworkDialogs extends ShadowActivity
{
    @ForType(Activity.class)
    interface Framework
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id)
    {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        reflector(Framework.class, realActivity).removeDialog(id);
    }
}
