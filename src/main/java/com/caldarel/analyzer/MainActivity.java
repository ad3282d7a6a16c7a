/*
 * Builds a one-screen analyzer UI in code, lets the user pick a video or image, and passes the
 * chosen URI, display name and MIME type to AnalysisService, which is started as a foreground
 * service on API 26 and above. While the activity is resumed it polls the "analysis"
 * SharedPreferences every two seconds and copies the running flag, status text and final result
 * into the progress bar, analyze button and result view. The service holds the work: it turns
 * media into labelled contact-sheet bitmaps, sends them to a remote endpoint and writes results as
 * text files under the app's private "analyses" directory. The gallery dialog reads those files
 * back.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The picked-file fields are overwritten only when a new pick returns successfully, so
 * startAnalysis always sends the most recent accepted pick.
 */
public class MainActivity extends Activity {
    /**
     * Request code checked in onActivityResult so that results from other requests are ignored.
     */
    private static final int REQ_PICK = 7;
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
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
    // ====================== المعرض: حفظ + عرض ======================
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
                    // java.nio.file is API 26+; FileInputStream also reads on the older devices the app supports.
                    byte[] bytes = new byte[(int) files[which].length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(files[which]))) { in.readFully(bytes); }
                    resultView.setText(new String(bytes, StandardCharsets.UTF_8));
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
     * Full-width vertical panel with wrap-content height and a 14-dp gap below it.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(box("#12101A", "#3B2A63", 18));
        c.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(12); b.setLayoutParams(p);
        return b;
    }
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
}
