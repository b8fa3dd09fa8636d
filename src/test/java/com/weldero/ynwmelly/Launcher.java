/*
 * The test takes the first activity the package manager resolves for MAIN/LAUNCHER in the app's
 * package and drives it through setup. For two seconds it keeps running the started or bound
 * services, then walks the window's view tree and draws the decor view into an ARGB bitmap. Native
 * graphics mode and the xhdpi qualifier give the drawing real pixels at that density.
 */
package com.weldero.ynwmelly;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README: mvn -B test -Dtest=Launcher). Does the device's part: starts the activity the
 * manifest names MAIN/LAUNCHER, runs the services the app starts or binds (AppHost), prints the
 * visible texts of the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class Launcher {

    @Test
    public void start( ) throws Exception {
        AppHost.install(AudioService.class);
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication( ).getPackageName( ));
        // Takes the first match; get(0) throws if the manifest declares no launcher activity.
        final ResolveInfo launcher = RuntimeEnvironment.getApplication( ).getPackageManager( )
                .queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup runs the activity through create, start and resume, so its layout exists before
        // drawing.
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup( ).get( );
        // Let the services' worker threads finish what the start asked of them.
        final long end = System.currentTimeMillis( ) + 2000;
        // Polls every 20 ms for two seconds of wall time, running service work that worker threads
        // queue after the start.
        while (System.currentTimeMillis( ) < end) {
            AppHost.runServices( );
            Thread.sleep(20);
        }

        final View decor = activity.getWindow( ).getDecorView( );
        printTexts(decor);
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth( ), decor.getHeight( ),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    /**
     * Prints depth first; isShown is false when this view or any ancestor is not visible, so
     * returning early skips the whole hidden subtree. Only TextViews with non-empty text are
     * printed.
     */
    private static void printTexts(final View view) {
        if (!view.isShown( )) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText( ).length( ) > 0) {
            System.out.println("screen: " + ((TextView) view).getText( ));
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount( ); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
