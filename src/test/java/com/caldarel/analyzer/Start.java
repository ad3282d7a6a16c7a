/*
 * Starts the app with Robolectric as its host, as the README's start command:
 *   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dmedia=FILE[,FILE...]
 * It opens the screen, picks each file in turn, taps analyze, runs the service against the vision
 * stand-in from stubs/ and prints the screen, then the gallery. No video decoder runs here: a
 * video's frames are the images given in -Dframes=IMAGE[,IMAGE...], shown one after another over
 * -Dduration seconds (60 unless given).
 */
package com.caldarel.analyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void run() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(screen);
        for (String path : System.getProperty("media", "").split(",")) {
            if (path.isEmpty()) continue;
            File file = new File(path);
            String type = Files.probeContentType(file.toPath());
            if (type != null && type.startsWith("video/")) {
                List<Bitmap> frames = new ArrayList<>();
                for (String frame : System.getProperty("frames", "").split(",")) frames.add(BitmapFactory.decodeFile(frame));
                Host.video(Long.parseLong(System.getProperty("duration", "60")) * 1000L, frames);
            }
            System.out.println("\n== " + file.getName() + " (" + type + ")");
            Host.pick(screen, Host.document(file, file.getName(), file.length(), type));
            Host.analyze(screen);
            print(screen);
        }
        System.out.println("\n== المعرض");
        Host.view(screen, "🗂").performClick();
        AlertDialog gallery = ShadowAlertDialog.getLatestAlertDialog();
        if (gallery == null) System.out.println(ShadowToast.getTextOfLatestToast());
        else for (CharSequence name : shadowOf(gallery).getItems()) System.out.println(name);
    }

    private static void print(MainActivity screen) {
        for (TextView t : Host.views(screen.getWindow().getDecorView(), TextView.class, new ArrayList<>())) System.out.println(t.getText());
    }
}
