/*
 * Builds a one-screen analyzer UI in code, lets the user pick a video or image, and passes the
 * chosen URI, display name and MIME type to AnalysisService, which is started as a foreground
 * service on API 26 and above. While the activity is resumed it polls the "analysis"
 * SharedPreferences every two seconds and copies the running flag, status text and final result
 * into the progress bar, analyze button and result view. Helper methods turn media into a labelled
 * contact-sheet bitmap, build a scene-by-scene prompt, POST the sheet as a base64 JPEG to a remote
 * endpoint with one retry, and write results as text files under the app's private "analyses"
 * directory. The gallery dialog reads those files back.
 */
package com.caldarel.analyzer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The picked-file fields are overwritten only when a new pick returns successfully, so
 * startAnalysis always sends the most recent accepted pick.
 */
public class MainActivity extends Activity {
    /**
     * Request code checked in onActivityResult so that results from other requests are ignored.
     */
    private static final int REQ_PICK = 7;
    private static final String ANALYZE_URL = "https://freeapi.pro/api/imgchat";
    /**
     * Computed in long arithmetic: 3 * 1024^3 = 3,221,225,472 bytes, which would overflow an int.
     */
    private static final long MAX_BYTES = 3L * 1024L * 1024L * 1024L; // 3GB

    /**
     * Views are assigned in onCreate; checkServiceState tests statusView for null so a poll that
     * runs before layout does nothing.
     */
    private TextView fileView, statusView, resultView;
    private Button analyzeBtn;
    private ProgressBar progress;

    private Uri pickedUri;
    private String pickedName = "", pickedType = "";
    /**
     * -1 means the provider reported no size; the size checks use "> MAX_BYTES", so an unknown
     * size is allowed through.
     */
    private long pickedSize = -1;

    // ---- نراقبو حالة الـ service كل 2 ثواني ----
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run schedules itself again, so one post starts a loop every 2 s that stops only when
     * onPause removes the callback.
     */
    private final Runnable poller = new Runnable() {
        @Override public void run() { checkServiceState(); pollHandler.postDelayed(this, 2000); }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A ScrollView holds a single child, so every widget goes into the vertical root layout.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#0A0A0A"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(24), dp(18), dp(30));
        scroll.addView(root);
        setContentView(scroll);

        TextView title = text("👁  سامي", 34, "#FFFFFF", true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView sub = text("محلل الفيديو والسكريبت — استخراج البرومبت والمشاهد", 15, "#B9A8E8", false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(4), 0, dp(18));
        root.addView(sub);

        TextView badge = text("✅ بلا مفتاح، بلا تسجيل — اختار الفيديو وحلل مباشرة", 14, "#22D3EE", true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(0, 0, 0, dp(14));
        root.addView(badge);

        LinearLayout pickCard = card();
        TextView pickT = text("ارمي الصورة أو الفيديو هنا", 20, "#FFFFFF", true);
        pickT.setGravity(Gravity.CENTER);
        pickCard.addView(pickT);
        TextView pickHint = text("فيديو أو صورة حتى 3GB — التحليل كيستخرج صور المشاهد من التليفون", 13, "#AAAAAA", false);
        pickHint.setGravity(Gravity.CENTER);
        pickCard.addView(pickHint);
        Button pick = button("📁  اختار فيديو أو صورة", "#7C3AED", "#FFFFFF");
        pick.setOnClickListener(v -> pickFile());
        pickCard.addView(pick);
        fileView = text("حتى ملف ما مختار دابا", 14, "#22D3EE", false);
        fileView.setGravity(Gravity.CENTER);
        fileView.setPadding(0, dp(10), 0, 0);
        pickCard.addView(fileView);
        root.addView(pickCard);

        analyzeBtn = button("✨  حلل واستخرج السكريبت والبرومبت", "#0891B2", "#FFFFFF");
        analyzeBtn.setOnClickListener(v -> startAnalysis());
        root.addView(analyzeBtn);

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        // -2 is WRAP_CONTENT for both width and height.
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        plp.topMargin = dp(12);
        progress.setLayoutParams(plp);
        root.addView(progress);

        statusView = text("", 14, "#B9A8E8", false);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, dp(10), 0, dp(4));
        root.addView(statusView);

        LinearLayout res = card();
        res.addView(text("النتيجة", 18, "#FFFFFF", true));
        resultView = text("النتيجة غادي تبان هنا: السكريبت، المشاهد، برومبت الصورة وبرومبت الفيديو لكل مشهد.", 15, "#DDDDDD", false);
        // Selectable text lets the user copy part of the result, while the button below copies all
        // of it.
        resultView.setTextIsSelectable(true);
        resultView.setPadding(0, dp(10), 0, dp(10));
        res.addView(resultView);
        Button copy = button("📋  نسخ النتيجة", "#16121F", "#22D3EE");
        copy.setOnClickListener(v -> {
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("sami", resultView.getText()));
            toast("تنسخات ✅");
        });
        res.addView(copy);
        Button share = button("↗  شارك النتيجة", "#16121F", "#B9A8E8");
        share.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, resultView.getText().toString());
            startActivity(Intent.createChooser(i, "شارك"));
        });
        res.addView(share);
        root.addView(res);

        // المعرض — التحليلات المحفوظة
        Button gallery = button("🗂  المعرض — التحليلات المحفوظة", "#16121F", "#FFFFFF");
        gallery.setOnClickListener(v -> showGallery());
        root.addView(gallery);

        TextView foot = text("سامي • الرئيسية | المعرض — التحليل مجاني وبلا مفتاح", 12, "#666666", false);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, dp(16), 0, 0);
        root.addView(foot);

    }

    /**
     * Refreshes once immediately, then starts the 2 s poll; onPause removes it, so no polling
     * happens while the screen is hidden.
     */
    @Override protected void onResume() { super.onResume(); checkServiceState(); pollHandler.postDelayed(poller, 2000); }
    @Override protected void onPause()  { super.onPause(); pollHandler.removeCallbacks(poller); }
    /**
     * setIntent makes getIntent return the newest intent, and the state is refreshed at once
     * instead of waiting for the next poll.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); checkServiceState(); }

    // نقرأ حالة الـ service من SharedPreferences ونعرض النتيجة ملي تسالي.
    private void checkServiceState() {
        // Reads what the background work has written; if neither "running" nor "done" is set, the
        // UI is left as it is.
        if (statusView == null) return;
        SharedPreferences sp = getSharedPreferences("analysis", MODE_PRIVATE);
        boolean running = sp.getBoolean("running", false);
        String msg = sp.getString("status", "");
        if (running) {
            progress.setVisibility(View.VISIBLE);
            analyzeBtn.setEnabled(false);
            // An empty status keeps the previous text rather than clearing it.
            if (!msg.isEmpty()) statusView.setText(msg + "\nتقدر تخرج من التطبيق، غادي يكمل في الخلفية ويعلمك ملي يسالي 🔔");
        } else if (sp.getBoolean("done", false)) {
            progress.setVisibility(View.GONE);
            analyzeBtn.setEnabled(true);
            String res = sp.getString("result", "");
            // The result text is replaced only when it differs from what is shown, so each 2 s
            // poll does not rewrite identical text.
            if (res != null && !res.isEmpty() && !res.equals(resultView.getText().toString())) resultView.setText(res);
            if (!msg.isEmpty()) statusView.setText(msg);
        }
    }

    // ====================== اختيار الملف ======================
    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "image/*"});
        startActivityForResult(i, REQ_PICK);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks, other request codes and results without a URI leave the previous pick
        // untouched.
        if (req != REQ_PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        pickedUri = data.getData();
        try {
            // Keeps read access to the URI after this activity's temporary grant ends; if the
            // provider refuses, the exception is swallowed and the pick continues.
            getContentResolver().takePersistableUriPermission(pickedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        // getType can return null, which is normalised to "" before being sent as an extra.
        pickedType = getContentResolver().getType(pickedUri);
        if (pickedType == null) pickedType = "";

        // Defaults are reset before the query so values from an earlier pick are not shown if the
        // query fails.
        pickedName = "ملف";
        pickedSize = -1;
        try (Cursor c = getContentResolver().query(pickedUri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int si = c.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0) pickedName = c.getString(ni);
                // A SIZE column that is absent or null leaves pickedSize at -1.
                if (si >= 0 && !c.isNull(si)) pickedSize = c.getLong(si);
            }
        } catch (Exception ignored) {}

        // The size is appended only when known, for example "🎬 clip.mp4 • 1.5 MB".
        fileView.setText("🎬 " + pickedName + (pickedSize >= 0 ? " • " + humanSize(pickedSize) : ""));

        if (pickedSize > MAX_BYTES) {
            statusView.setText("هاد الملف أكبر من 3GB، اختار ملف أصغر.");
        } else {
            statusView.setText("وجد! ورك على «حلل» باش نبداو.");
        }
    }

    // ====================== التحليل في الخلفية ======================
    private void startAnalysis() {
        // The same limit is checked again here because onActivityResult only shows a warning and
        // does not clear an oversized pick.
        if (pickedUri == null) { toast("اختار فيديو أو صورة أولاً"); return; }
        if (pickedSize > MAX_BYTES) { toast("الملف أكبر من 3GB"); return; }

        // On API 33 and above the notification permission is requested, but the result is not
        // awaited; the analysis starts either way.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9);
        }

        // The UI is put into its busy state before the service starts; checkServiceState
        // re-enables the button once "done" is set.
        analyzeBtn.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        statusView.setText("بدا التحليل في الخلفية… تقدر تخرج من التطبيق، غادي يكمل ويعلمك ملي يسالي 🔔");

        Intent svc = new Intent(this, AnalysisService.class);
        svc.putExtra("uri", pickedUri.toString());
        svc.putExtra("name", pickedName);
        svc.putExtra("type", pickedType);
        // From API 26 a service started from the foreground must be started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
        else startService(svc);
    }

    // ====================== الموديل + ورقة الاتصال ======================
    private String buildPrompt(int total, int labelBase, List<String> times, boolean isVideo, boolean withSummary) {
        // Scene labels continue from labelBase. For example, labelBase 6 with times
        // ["0:05","0:15"] gives "7=0:05 8=0:15 ".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times.size(); i++) sb.append((labelBase + i + 1)).append("=").append(times.get(i)).append(" ");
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
                // setStatus posts to the UI thread, so this loop can run off the main thread.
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

    // ====================== المعرض: حفظ + عرض ======================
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

    private void showGallery() {
        File dir = new File(getFilesDir(), "analyses");
        // listFiles returns null when the directory does not exist yet, which is handled like an
        // empty gallery.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) { toast("المعرض خاوي، حلل أول فيديو"); return; }
        // Newest first, by modification time.
        java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName().replace(".txt", "");
        new AlertDialog.Builder(this).setTitle("المعرض")
            .setItems(names, (d, which) -> {
                try {
                    String content = new String(Files.readAllBytes(files[which].toPath()), StandardCharsets.UTF_8);
                    resultView.setText(content);
                    statusView.setText("📂 " + names[which]);
                } catch (Exception e) { toast("ما قدرتش نقرا التحليل"); }
            })
            .setNegativeButton("سد", null).show();
    }

    // ====================== مساعدات ======================
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Sizes are in sp, the TextView default unit; a 1.25 line-spacing multiplier spaces out the
     * lines.
     */
    private TextView text(String s, int size, String color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(size); t.setTextColor(Color.parseColor(color));
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setLineSpacing(0, 1.25f);
        return t;
    }
    /**
     * Rounded background with a 1-dp border; the radius is given in dp and converted here.
     */
    private GradientDrawable box(String fill, String stroke, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.parseColor(fill));
        g.setCornerRadius(dp(radiusDp));
        g.setStroke(dp(1), Color.parseColor(stroke));
        return g;
    }
    /**
     * Full-width (-1 = MATCH_PARENT) vertical panel with wrap-content height and a 14-dp gap below
     * it.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(box("#12101A", "#3B2A63", 18));
        c.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = dp(14); c.setLayoutParams(p);
        return c;
    }
    /**
     * Full-width button whose border is always the purple stroke; only the fill and text colour
     * vary.
     */
    private Button button(String label, String fill, String textColor) {
        Button b = new Button(this);
        b.setText(label); b.setTextColor(Color.parseColor(textColor));
        b.setTextSize(16); b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackground(box(fill, "#7C3AED", 14));
        b.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(12); b.setLayoutParams(p);
        return b;
    }
    /**
     * Posts to the UI thread so background work can update the status line.
     */
    private void setStatus(final String s) { runOnUiThread(() -> statusView.setText(s)); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    /**
     * Divides by 1024 up to GB at most. For example, 1572864 gives "1.5 MB", and 3 GB shows as
     * "3.0 GB".
     */
    private String humanSize(long b) {
        if (b < 1024) return b + " B";
        double v = b; String[] u = {"B", "KB", "MB", "GB"}; int i = 0;
        while (v >= 1024 && i < u.length - 1) { v /= 1024; i++; }
        return String.format(Locale.US, "%.1f %s", v, u[i]);
    }
    /**
     * Minutes are not folded into hours. For example, 95000 ms gives "1:35" and 3725000 ms gives
     * "62:05".
     */
    private String fmtTime(long ms) { long s = ms / 1000; return String.format(Locale.US, "%d:%02d", s / 60, s % 60); }
}
