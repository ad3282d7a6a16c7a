/*
 * The device's part, for the start and the tests: a document provider that serves this machine's
 * files as the system picker would, a decoder stand-in for video, and the taps a user makes.
 */
package com.caldarel.analyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubs.VisionStub;

public class Host {
    static final String AUTHORITY = "com.caldarel.analyzer.media";
    /** How many requests the endpoint still answers with 500 before the vision stand-in answers. */
    static volatile int failures;
    private static HttpServer endpoint;

    /**
     * Starts the vision stand-in from stubs/ on this machine, once, and points the service's
     * endpoint setting at it before the service is loaded.
     */
    private static synchronized void endpoint() throws IOException {
        if (endpoint != null) return;
        endpoint = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        endpoint.createContext("/api/imgchat", ex -> {
            if (failures > 0) { failures--; ex.sendResponseHeaders(500, -1); ex.close(); }
            else VisionStub.handle(ex);
        });
        endpoint.start();
        System.setProperty("sami.analyze.url", "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/api/imgchat");
    }

    /** One picked document: its file and what the provider reports of it. */
    record Doc(File file, String name, long size, String type) {}

    private static final List<Doc> docs = new ArrayList<>();

    /** Serves docs.get(N) as content://AUTHORITY/N. */
    public static class Media extends ContentProvider {
        private Doc doc(Uri uri) { return docs.get(Integer.parseInt(uri.getLastPathSegment())); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return doc(uri).type(); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{doc(uri).name(), doc(uri).size()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(doc(uri).file(), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static Uri document(File file, String name, long size, String type) {
        Robolectric.setupContentProvider(Media.class, AUTHORITY);
        docs.add(new Doc(file, name, size, type));
        return Uri.parse("content://" + AUTHORITY + "/" + (docs.size() - 1));
    }

    /**
     * Stands in for the device's decoder: every descriptor the service opens is the same video of
     * the given length, showing the frames one after another, each for an equal share of it.
     */
    static void video(long durationMs, List<Bitmap> frames) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "video");
        DataSource ds = DataSource.toDataSource("video");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        for (long ms = 0; ms < durationMs; ms++) {
            ShadowMediaMetadataRetriever.addFrame(ds, ms * 1000L, frames.get((int) (ms * frames.size() / durationMs)));
        }
    }

    /** The view whose text starts with the given words. */
    static TextView view(Activity a, String text) {
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (t.getText().toString().startsWith(text)) return t;
        }
        throw new AssertionError("no view reads " + text);
    }

    /** The views of the given type under v, in layout order. */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Taps the pick button and answers the document picker with the URI, or cancels it when null. */
    static void pick(Activity a, Uri uri) {
        view(a, "📁").performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
    }

    /**
     * Taps analyze, runs the service that the screen started and lets the screen's 2-second polling
     * go on until the work is done.
     */
    static void analyze(Activity a) throws IOException, InterruptedException {
        endpoint();
        view(a, "✨").performClick();
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        Robolectric.buildService(AnalysisService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 1200 && a.getSharedPreferences("analysis", 0).getBoolean("running", false); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
