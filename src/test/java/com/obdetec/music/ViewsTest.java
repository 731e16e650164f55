package com.obdetec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The app's views and its Glide module, each joined as the app joins it: the list in the screen,
 * the image view from its XML attributes, the module through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theScreensListDropsItsAdapterWhenDetached()
    {
        AppHost host = new AppHost();
        Audio594500 activity = Robolectric.buildActivity(Audio594500.class).setup().get();
        host.settle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.isAttachedToWindow());
        assertNotNull(list.getAdapter());

        ((ViewGroup)list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    private AspectRatioImageView image(AttributeSet attributes)
    {
        AspectRatioImageView image = new AspectRatioImageView(app, attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        return image;
    }

    private static void measure(View view, int width, int maxHeight)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void anImageTakesItsDrawablesRatioWithinItsTarget()
    {
        AspectRatioImageView image = image(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build());
        measure(image, 300, 1000);
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());

        // Fitted both ways into half the width of the enclosing view with the target id.
        AspectRatioImageView capped = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.targetViewId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        FrameLayout target = new FrameLayout(app);
        target.setId(R.id.contentAdLayout);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout frame = new FrameLayout(app);
        target.addView(frame);
        frame.addView(capped);
        measure(capped, 300, 1000);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // On a screen with no view of the target id, the walk ends at the window and no cap holds.
        AspectRatioImageView uncapped = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height")
                .addAttribute(R.attr.targetViewId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
        measure(uncapped, 300, 1000);
        assertEquals(150, uncapped.getMeasuredHeight());
    }

    @Test
    public void glideTakesTheAppsModuleAndDecodesInArgb8888() throws Exception
    {
        // Glide's own default is RGB_565; only the module registered in the manifest changes it.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }
}
