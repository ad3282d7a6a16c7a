/*
 * Foreground service that does the analysis MainActivity asks for. It takes the picked URI,
 * display name and MIME type from the intent extras, cuts a video into frames (or loads one
 * image), lays the samples out six scenes to a labelled contact-sheet bitmap, builds a
 * scene-by-scene prompt, POSTs each sheet as a base64 JPEG to a remote endpoint with one retry,
 * and writes the joined replies as a text file under the app's private "analyses" directory. The
 * running flag, status text and final result go into the "analysis" SharedPreferences that the
 * screen polls; a notification tells the user when the work is done.
 */
package com.caldarel.analyzer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AnalysisService extends Service {
    /**
     * The system property sami.analyze.url points runs and tests at another endpoint.
     */
    private static final String ANALYZE_URL = System.getProperty("sami.analyze.url", "https://freeapi.pro/api/imgchat");
    /**
     * A contact sheet holds at most this many scenes; labels continue from one sheet to the next.
     */
    private static final int PER_SHEET = 6;
    private static final String CHANNEL = "analysis";
    private static final int ONGOING_ID = 1, DONE_ID = 2;

    private Uri pickedUri;
    private String pickedName = "";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pickedUri = Uri.parse(intent.getStringExtra("uri"));
        pickedName = intent.getStringExtra("name");
        String type = intent.getStringExtra("type");
        if (Build.VERSION.SDK_INT >= 26) {
            notifications().createNotificationChannel(new NotificationChannel(CHANNEL, "سامي", NotificationManager.IMPORTANCE_LOW));
        }
        String first = "بدا التحليل…";
        // startForegroundService gives the service a few seconds to call startForeground, so it is
        // called before any work.
        if (Build.VERSION.SDK_INT >= 29) startForeground(ONGOING_ID, note(first, true), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(ONGOING_ID, note(first, true));
        prefs().edit().putBoolean("running", true).putBoolean("done", false).putString("result", "").putString("status", first).apply();
        new Thread(() -> analyze(type)).start();
        return START_NOT_STICKY;
    }

    private void analyze(String type) {
        try {
            boolean isVideo = type != null && type.startsWith("video/");
            List<Bitmap> samples = new ArrayList<>();
            List<String> times = new ArrayList<>();
            if (isVideo) extractVideoFrames(samples, times);
            else { samples.add(loadImageBitmap(pickedUri)); times.add(""); }
            int sheets = (samples.size() + PER_SHEET - 1) / PER_SHEET;
            StringBuilder out = new StringBuilder();
            for (int from = 0; from < samples.size(); from += PER_SHEET) {
                int to = Math.min(samples.size(), from + PER_SHEET);
                setStatus("كنحلل المشاهد... " + (from / PER_SHEET + 1) + "/" + sheets);
                List<String> sheetTimes = times.subList(from, to);
                Bitmap sheet = contactSheet(samples.subList(from, to), sheetTimes, from);
                // Only the first sheet asks for the SUMMARY and CHARACTERS lines.
                String reply = analyzeSheet(sheet, buildPrompt(to - from, from, sheetTimes, isVideo, from == 0));
                sheet.recycle();
                if (out.length() > 0) out.append("\n\n");
                out.append(reply);
            }
            String result = out.toString();
            saveAnalysis(result);
            finishWork(result, "✅ سالا التحليل وتحفظ في المعرض");
        } catch (Exception e) {
            finishWork("", "❌ " + e.getMessage());
        }
    }

    /**
     * Marks the work done for the screen, posts a notification whose tap opens MainActivity, and
     * stops the service.
     */
    private void finishWork(String result, String status) {
        prefs().edit().putBoolean("running", false).putBoolean("done", true).putString("result", result).putString("status", status).apply();
        notifications().notify(DONE_ID, note(status, false));
        stopForeground(true);
        stopSelf();
    }

    private Notification note(String text, boolean ongoing) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(ongoing ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_upload_done)
                .setContentTitle("سامي").setContentText(text).setOngoing(ongoing);
        // MainActivity is singleTop, so the tap reaches a visible screen through onNewIntent.
        if (!ongoing) b.setAutoCancel(true).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        return b.build();
    }

    private NotificationManager notifications() { return (NotificationManager) getSystemService(NOTIFICATION_SERVICE); }
    private SharedPreferences prefs() { return getSharedPreferences("analysis", MODE_PRIVATE); }
    /**
     * Writes the status line that the screen polls and shows it in the ongoing notification; safe
     * to call from the work thread.
     */
    private void setStatus(final String s) {
        prefs().edit().putString("status", s).apply();
        notifications().notify(ONGOING_ID, note(s, true));
    }

    // ====================== الموديل + ورقة الاتصال ======================
    private String buildPrompt(int total, int labelBase, List<String> times, boolean isVideo, boolean withSummary) {
        // Scene labels continue from labelBase. For example, labelBase 6 with times
        // ["0:05","0:15"] gives "7=0:05 8=0:15 ".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times.size(); i++) sb.append(labelBase + i + 1).append("=").append(times.get(i)).append(" ");
        String ctx = isVideo ? "one video, times: " + sb : "one image";
        // total is the scene count stated to the model; withSummary adds the SUMMARY and
        // CHARACTERS lines before the per-scene format.
        return total + " numbered scenes from " + ctx + ". "
                + "Reply ONLY in this compact format, Moroccan Darija for script, English for prompts, max 450 words:\n"
                + (withSummary ? "SUMMARY: one line in Darija\nCHARACTERS: one line in Darija\n" : "")
                + "For each scene: Scene N | what happens (Darija, short) | suggested dialogue (Darija, short) | camera movement (Pan/Tilt/Dolly/Zoom/Tracking/Orbit/Static) | IMAGE PROMPT: short English | VIDEO PROMPT: short English\n"
                + "REVERSE PROMPT: short English\n"
                + "IMPROVED PROMPT: short English, ready for Midjourney/Sora/Runway/Veo\n"
                + "NEGATIVE PROMPT: short English\n"
                + "LIGHTING & STYLE: one short line in Darija";
    }

    /**
     * One sample gives a single 720x720 tile; otherwise three columns of 216x384 tiles. For
     * example, 7 samples give rows = (7+2)/3 = 3 and a 648 x 3*(384+24) = 648x1224 sheet.
     */
    private Bitmap contactSheet(List<Bitmap> samples, List<String> times, int labelBase) {
        int cols = samples.size() == 1 ? 1 : 3;
        int rows = (samples.size() + cols - 1) / cols;
        int tw = samples.size() == 1 ? 720 : 216;
        int th = samples.size() == 1 ? 720 : 384;
        // A 24-px strip above each tile holds its label, drawn with its baseline at 18 px.
        int headerH = 24;
        Bitmap sheet = Bitmap.createBitmap(cols * tw, rows * (th + headerH), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(sheet);
        cv.drawColor(Color.parseColor("#0A0A0A"));

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.YELLOW);
        text.setTextSize(18);
        text.setTypeface(Typeface.DEFAULT_BOLD);

        for (int i = 0; i < samples.size(); i++) {
            int col = i % cols, row = i / cols;
            int left = col * tw, top = row * (th + headerH);
            cv.drawText("Scene " + (labelBase + i + 1) + "  " + times.get(i), left + 6, top + 18, text);

            Bitmap scaled = samples.get(i);
            // Centre-crop: the larger ratio makes the image cover the whole tile. For example, a
            // 480x270 frame in a 216x384 tile gives ratios 0.45 and 1.422; 1.422 gives 683x384,
            // then sx = 233, sy = 0, and a 216x384 crop.
            float ratio = Math.max((float) tw / scaled.getWidth(), (float) th / scaled.getHeight());
            int dw = Math.round(scaled.getWidth() * ratio), dh = Math.round(scaled.getHeight() * ratio);
            Bitmap big = Bitmap.createScaledBitmap(scaled, dw, dh, true);
            int sx = Math.max(0, (dw - tw) / 2), sy = Math.max(0, (dh - th) / 2);
            // Math.min keeps the crop rectangle inside the scaled bitmap when rounding leaves it a
            // pixel short.
            Bitmap crop = Bitmap.createBitmap(big, sx, sy, Math.min(tw, dw - sx), Math.min(th, dh - sy));
            cv.drawBitmap(crop, left, top + headerH, null);
            // createBitmap can return big itself when the crop covers it entirely, so crop is
            // recycled only when it is a separate object.
            if (crop != big) crop.recycle();
            big.recycle();
        }
        return sheet;
    }

    // ====================== استخراج الصور ======================
    private void extractVideoFrames(List<Bitmap> samples, List<String> times) throws Exception {
        // Appends to the caller's lists; a sample and its time are added together only when a
        // frame decodes, so the two lists stay aligned index by index.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(pickedUri, "r");
        // openFileDescriptor throws or returns null for an unreadable URI; the null case is turned
        // into a readable error.
        if (pfd == null) throw new Exception("ما قدرتش نفتح الفيديو.");
        try {
            r.setDataSource(pfd.getFileDescriptor());
            String dStr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long duration = dStr == null ? 0 : Long.parseLong(dStr);
            if (duration <= 0) throw new Exception("ما عرفتش مدة الفيديو.");
            // One frame per 10 s, clamped to 6..12 frames. For example, 45 s gives 4, so 6 frames;
            // 95 s gives 9; 5 min gives 30, so 12.
            int count = (int) Math.max(6, Math.min(12, duration / 10000));
            for (int i = 0; i < count; i++) {
                // Samples the midpoint of each equal slice. For example, 60000 ms with 6 frames
                // gives 5000, 15000, … 55000 ms.
                long tMs = (long) ((i + 0.5) * duration / count);
                // setStatus only writes the preference and the notification, so this loop runs off the main thread.
                setStatus("كنستخرج صور المشاهد... " + (i + 1) + "/" + count);
                // getFrameAtTime takes microseconds, hence *1000. The nearest sync frame is tried
                // first, and the exact closest frame is used as a fallback.
                Bitmap b = r.getFrameAtTime(tMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (b == null) b = r.getFrameAtTime(tMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                if (b != null) {
                    samples.add(scaleDown(b, 480));
                    times.add(fmtTime(tMs));
                    // scaleDown returns b itself when it is already small enough, so the original
                    // is recycled only when a scaled copy was made.
                    if (samples.get(samples.size() - 1) != b) b.recycle();
                }
            }
        } finally {
            // Runs even when the duration is unknown or decoding throws, so the retriever and the
            // descriptor are always closed.
            try { r.release(); } catch (Exception ignored) {}
            try { pfd.close(); } catch (Exception ignored) {}
        }
    }

    private Bitmap loadImageBitmap(Uri uri) throws Exception {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass decodes only the dimensions. That consumes the stream, so the second pass
        // opens a new one.
        opt.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opt);
        }
        int sample = 1;
        while (Math.max(opt.outWidth, opt.outHeight) / sample > 1280) sample *= 2;
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        opt2.inSampleSize = sample;
        Bitmap full;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            full = BitmapFactory.decodeStream(in, null, opt2);
        }
        if (full == null) throw new Exception("ما قدرتش نقرا الصورة.");
        // A further cap at 1024. The 1000-px example above fits, so scaleDown returns it unchanged
        // and full is not recycled.
        Bitmap scaled = scaleDown(full, 1024);
        if (scaled != full) full.recycle();
        return scaled;
    }

    /**
     * Returns the same instance when the bitmap fits; otherwise scales it proportionally with each
     * side at least 1. For example, 1920x1080 with max 480: s = 0.25, giving 480x270.
     */
    private Bitmap scaleDown(Bitmap b, int maxDim) {
        int w = b.getWidth(), h = b.getHeight();
        int biggest = Math.max(w, h);
        if (biggest <= maxDim) return b;
        float s = maxDim / (float) biggest;
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
    }

    private String analyzeSheet(Bitmap sheet, String prompt) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // JPEG quality 65 keeps the upload small; NO_WRAP yields single-line base64 suitable for a
        // JSON data URL.
        sheet.compress(Bitmap.CompressFormat.JPEG, 65, bo);
        String b64 = Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);

        JSONObject payload = new JSONObject()
                .put("userPrompt", prompt)
                .put("image", "data:image/jpeg;base64," + b64);

        Exception last = null;
        // Two attempts. Any exception, including a non-2xx code, bad JSON or an empty reply,
        // triggers the retry, and the last exception is rethrown after the second failure.
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(ANALYZE_URL).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(30000);
                // A long read timeout of 240 s, since the reply is generated after the upload.
                c.setReadTimeout(240000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) SamiAnalyzer/2.0");

                try (OutputStream os = c.getOutputStream()) {
                    os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }

                int code = c.getResponseCode();
                // Non-2xx responses are read from the error stream; lines are joined without
                // newlines, which is fine for JSON.
                InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String ln; while ((ln = br.readLine()) != null) sb.append(ln);
                }
                if (code < 200 || code >= 300) throw new Exception("خدمة التحليل المجانية رجعات خطأ " + code);

                // The reply must be a JSON object whose "response" field is non-empty; a missing
                // field becomes "" and counts as a failure.
                String txt = new JSONObject(sb.toString()).optString("response", "").trim();
                if (txt.isEmpty()) throw new Exception("النتيجة خاوية");
                return txt;
            } catch (Exception e) {
                last = e;
                if (attempt == 1) setStatus("الخدمة المجانية تعطلات شوية، كنعاود المحاولة...");
            }
        }
        throw last != null ? last : new Exception("التحليل فشل");
    }

    private void saveAnalysis(String text) {
        try {
            File dir = new File(getFilesDir(), "analyses");
            if (!dir.exists()) dir.mkdirs();
            // Timestamped names make each save a separate file; the gallery orders files by
            // lastModified rather than by name.
            String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new java.util.Date());
            // Each run of characters other than letters, digits, '.', '_' and '-' becomes one '_'.
            // For example, "my clip (1).mp4" becomes "my_clip_1_.mp4".
            String safe = pickedName.replaceAll("[^\\p{L}\\p{N}._-]+", "_");
            File f = new File(dir, stamp + "__" + safe + ".txt");
            // Any I/O error is swallowed, so a failed save leaves no file and shows no message.
            try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(text.getBytes(StandardCharsets.UTF_8)); }
        } catch (Exception ignored) {}
    }

    /**
     * Minutes are not folded into hours. For example, 95000 ms gives "1:35" and 3725000 ms gives
     * "62:05".
     */
    private String fmtTime(long ms) { long s = ms / 1000; return String.format(Locale.US, "%d:%02d", s / 60, s % 60); }
}
