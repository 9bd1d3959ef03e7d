/*
 * Starts each launcher activity in turn and lets the host settle. It then prints the activity's
 * title and every row title of its recycler list, and renders its decor view into a 480 by 800
 * PNG.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: each LAUNCHER screen of the manifest is started through Robolectric
 * and left to settle; what it lists is printed and a picture of it saved as target/<screen>.png.
 * Run it with: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // Only this package's launcher activities match, because the intent is limited with
        // setPackage.
        for (ResolveInfo screen : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity activity = host.start(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).get();
            host.settle();
            System.out.println(activity.getTitle() + " (" + screen.activityInfo.name + ")");
            // Each screen must have an R.id.recycler list with an AudioListAdapter whose items are
            // AudioItems; otherwise the lookup or the casts below throw.
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                System.out.println("  " + ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i)).title);
            }
            View window = activity.getWindow().getDecorView();
            // The decor view is measured and laid out at exactly the bitmap's size, so the drawing
            // fills the 480 by 800 picture.
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The file name is the simple class name, the text after the last dot of the
            // activity's name.
            String name = screen.activityInfo.name.substring(screen.activityInfo.name.lastIndexOf('.') + 1);
            // target is relative to the working directory, which under Maven is the project root.
            try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
