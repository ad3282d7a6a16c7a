/*
 * Screen tests that need no analysis run. They cover the opening layout, picking and cancelling a
 * document, the 3 GB refusal, copying and sharing the result text, the gallery's ordering and
 * loading, and how the screen reflects the "analysis" preferences. State is set either through
 * Host's simulated taps and picker answers or by writing the preferences directly.
 */
package com.caldarel.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity screen;

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out
     * before each test.
     */
    @Before public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get();
    }

    /**
     * Gives the full text of the first view, in layout order, whose text starts with start; it
     * fails with an AssertionError when none matches.
     */
    private String text(String start) { return Host.view(screen, start).getText().toString(); }
    private ProgressBar progress() { return Host.views(screen.getWindow().getDecorView(), ProgressBar.class, new ArrayList<>()).get(0); }

    @Test public void opensWithItsTitleAndButtons() {
        for (String start : new String[]{"👁  سامي", "📁", "✨", "📋", "↗", "🗂"}) assertTrue(Host.view(screen, start).isShown());
        assertEquals("حتى ملف ما مختار دابا", text("حتى ملف"));
    }

    @Test public void pickShowsTheFileAndACancelKeepsIt() {
        // 1572864 bytes is 1.5 × 1024 × 1024, shown as "1.5 MB". The file does not need to exist
        // for the label.
        Host.pick(screen, Host.document(new File("clip.mp4"), "clip.mp4", 1572864, "video/mp4"));
        assertEquals("🎬 clip.mp4 • 1.5 MB", text("🎬"));
        assertEquals("وجد! ورك على «حلل» باش نبداو.", text("وجد!"));
        // A null URI answers the picker with RESULT_CANCELED, and the earlier pick must stay
        // shown.
        Host.pick(screen, null);
        assertEquals("🎬 clip.mp4 • 1.5 MB", text("🎬"));
    }

    @Test public void refusesToAnalyzeWithoutAPickOrOver3GB() {
        Host.view(screen, "✨").performClick();
        assertEquals("اختار فيديو أو صورة أولاً", ShadowToast.getTextOfLatestToast());
        // One byte over 3 × 1024³. The pick is still accepted with a warning, and only the analyze
        // tap refuses. The final null check shows that neither refused tap started the service.
        Host.pick(screen, Host.document(new File("big.mp4"), "big.mp4", 3L * 1024 * 1024 * 1024 + 1, "video/mp4"));
        assertEquals("هاد الملف أكبر من 3GB، اختار ملف أصغر.", text("هاد الملف"));
        Host.view(screen, "✨").performClick();
        assertEquals("الملف أكبر من 3GB", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
    }

    @Test public void copiesTheResult() {
        // With no analysis run, the copied text is the result view's initial placeholder.
        Host.view(screen, "📋").performClick();
        ClipboardManager cb = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sami", cb.getPrimaryClip().getDescription().getLabel());
        assertEquals(text("النتيجة غادي"), cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void sharesTheResultAsText() {
        Host.view(screen, "↗").performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("شارك", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text("النتيجة غادي"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The file names' timestamps are the reverse of their modification times. "old" gets
     * lastModified 1000 ms, so the later-written "2025" file comes first, which shows that the
     * list follows lastModified and not the name. Items are shown without ".txt", and tapping item
     * 1 loads that file into the result view.
     */
    @Test public void galleryListsSavedAnalysesNewestFirst() throws Exception {
        Host.view(screen, "🗂").performClick();
        assertEquals("المعرض خاوي، حلل أول فيديو", ShadowToast.getTextOfLatestToast());
        File dir = new File(screen.getFilesDir(), "analyses");
        dir.mkdirs();
        Files.writeString(new File(dir, "20260101-100000__old.mp4.txt").toPath(), "old");
        Files.writeString(new File(dir, "20250101-100000__new.mp4.txt").toPath(), "new");
        new File(dir, "20260101-100000__old.mp4.txt").setLastModified(1000);
        Host.view(screen, "🗂").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("20250101-100000__new.mp4", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("old", text("old"));
        assertEquals("📂 20260101-100000__old.mp4", text("📂"));
    }

    @Test public void pollingShowsTheServiceState() {
        // commit() writes at once, so the two-second idle that follows runs a poll tick that
        // already sees running = true.
        screen.getSharedPreferences("analysis", 0).edit().putBoolean("running", true).putString("status", "كنستخرج").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, progress().getVisibility());
        assertFalse(Host.view(screen, "✨").isEnabled());
        assertTrue(text("كنستخرج").startsWith("كنستخرج\nتقدر تخرج"));
        screen.getSharedPreferences("analysis", 0).edit().putBoolean("running", false).putBoolean("done", true)
                .putString("result", "النص").putString("status", "✅ تم").commit();
        // The new intent, as a notification tap would send, updates the result, status, button and
        // progress bar without idling the looper.
        controller.newIntent(new Intent(screen, MainActivity.class));
        assertEquals("النص", text("النص"));
        assertEquals("✅ تم", text("✅ تم"));
        assertTrue(Host.view(screen, "✨").isEnabled());
        assertEquals(View.GONE, progress().getVisibility());
    }
}
