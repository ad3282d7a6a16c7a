/*
 * End-to-end tests that drive MainActivity through Host: each test picks a document, taps analyze,
 * runs AnalysisService against a local HTTP endpoint that Host starts, and then checks the shown
 * text, the status line and the file under "analyses". NATIVE graphics mode gives real bitmap
 * scaling and compression, so the sheet sizes follow from actual pixels.
 */
package com.caldarel.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalysisServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity screen;

    @Before public void open() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A 640x360 single-colour frame. As a photo it fits under both image caps, so it reaches the
     * contact sheet at full size.
     */
    private static Bitmap solid(int colour) {
        Bitmap b = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    private void pickPhoto() throws Exception {
        File photo = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) { solid(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out); }
        Host.pick(screen, Host.document(photo, "photo.png", photo.length(), "image/png"));
    }

    /**
     * Returns null when "analyses" is missing or empty, which the failure test relies on.
     */
    private File saved() {
        File[] files = new File(screen.getFilesDir(), "analyses").listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test public void analyzesAnImageAndSavesIt() throws Exception {
        pickPhoto();
        Host.analyze(screen);

        String result = Host.view(screen, "SUMMARY").getText().toString();
        // One photo gives a single 720x720 tile plus the 24-px label strip, so the sheet is
        // 720x744.
        assertTrue(result, result.startsWith("SUMMARY: 1 مشاهد فورقة 720x744\n"));
        assertTrue(result, result.contains("\nScene 1 | لقطة | "));
        assertTrue(Host.view(screen, "✅ سالا").isShown());
        assertEquals(result, new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
        // The name keeps its dot because '.' survives the file-name cleanup.
        assertTrue(saved().getName().endsWith("__photo.png.txt"));
    }

    /**
     * 95 s gives 9 frames, so there are two sheets of 6 and 3 scenes. The first sheet is 648 x
     * 2*(384+24) = 648x816 and the second is one row, 648x408. The first time is 0.5*95000/9 ≈
     * 5277 ms, shown as "0:05". Labels go on at 7, and SUMMARY appears once.
     */
    @Test public void cutsAVideoIntoNineScenesOnTwoSheets() throws Exception {
        Host.video(95000, List.of(solid(Color.RED), solid(Color.BLUE)));
        File clip = tmp.newFile("clip.mp4");
        Host.pick(screen, Host.document(clip, "clip.mp4", 95_000_000L, "video/mp4"));
        Host.analyze(screen);

        String result = Host.view(screen, "SUMMARY").getText().toString();
        String[] sheets = result.split("\n\n");
        assertEquals(2, sheets.length);
        assertTrue(sheets[0], sheets[0].startsWith("SUMMARY: 6 مشاهد فورقة 648x816\n"));
        assertTrue(sheets[1], sheets[1].startsWith("Scene 7 | لقطة at 1:08 | "));
        assertTrue(sheets[1], sheets[1].contains("contact sheet of 3 scenes, 648x408"));
        String[] times = {"0:05", "0:15", "0:26", "0:36", "0:47", "0:58", "1:08", "1:19", "1:29"};
        for (int i = 0; i < 9; i++) assertTrue(result.contains("Scene " + (i + 1) + " | لقطة at " + times[i] + " | "));
        assertEquals(result.indexOf("SUMMARY"), result.lastIndexOf("SUMMARY"));
        assertTrue(saved().getName().endsWith("__clip.mp4.txt"));
    }

    @Test public void endsInTheErrorWhenTheEndpointFailsTwice() throws Exception {
        // Two 500 replies use up both attempts, so analyzeSheet rethrows the second error.
        Host.failures = 2;
        pickPhoto();
        Host.analyze(screen);

        assertEquals(0, Host.failures);
        assertEquals("❌ خدمة التحليل المجانية رجعات خطأ 500", Host.view(screen, "❌").getText().toString());
        // After the failure the analyze button is enabled again and no analysis file is written.
        assertTrue(Host.view(screen, "✨").isEnabled());
        assertEquals(null, saved());
    }
}
