package com.obdetec.music;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass gives its layout through setContentView(), and this
 * sets up the toolbar, tells the subclass the toolbar's colours, shows Up only when a parent
 * screen exists and asks for the delayed ad load once the screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private boolean delayedAdLoadPosted;

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled())
        {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                // Posted, so the subclass has built its views before it colours them.
                toolbar.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Drawable background = toolbar.getBackground();
                        int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1;
                        int themeResId = ThemeUtils.resolveResourceId(AndromoActivity.this, R.attr.toolbar_theme);
                        int foregroundColor = themeResId != 0
                                ? ThemeUtils.readColor(ThemeUtils.themeForRes(AndromoActivity.this, themeResId)) : -1;
                        onToolbarSwatchReady(backgroundColor, foregroundColor);
                    }
                });
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        if (!delayedAdLoadPosted)
        {
            delayedAdLoadPosted = true;
            getWindow().getDecorView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * -1 for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isToolbarEnabled()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    /**
     * The app's screens in their stack order, by class name without the package.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    /**
     * A screen has a parent when an entry comes before it in the app's screen stack.
     */
    public static class NavigationHelper
    {
        public boolean isParentReachable(AndromoActivity activity, String theme)
        {
            String[] classes = activity.getParentClassNamesArray();
            String name = activity.getClass().getSimpleName();
            for (int i = 0; i < classes.length; i++)
            {
                if (name.equals(classes[i]))
                    return i > 0;
            }
            return false;
        }
    }
}
