/*
 * Finds the app's launcher activity by asking the package manager which activity in the app's own
 * package answers a MAIN intent in the LAUNCHER category. It builds and shows that activity
 * through Robolectric and lets AppHost and the main looper finish pending work. It then renders
 * the window's decor view into a bitmap and writes it as a PNG.
 */
package com.obdetec.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start (not a test; the test command leaves it out): opens the launcher activity named
 * by the manifest on Robolectric, the host here, does the device's part through AppHost and saves
 * the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first match; an empty result throws here, so the manifest must declare a
        // launcher activity.
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        launch.setClassName(host.app, cls.getName());

        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        host.settle();
        // Runs whatever settling posted to the main looper, so the drawn screen holds its final
        // content.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Needs the decor view laid out by visible(): a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Opened " + cls.getName() + "; screen saved to " + out.getAbsolutePath());
    }
}
