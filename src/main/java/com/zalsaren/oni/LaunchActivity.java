/*
 * Shows a launcher screen over background artwork, prepares the game's files on a background
 * thread, and then lets the player start GameActivity. onCreate builds a card of controls on the
 * left side of the screen. It also starts a thread that unpacks game-data.zip from the assets into
 * the app's files directory, then unpacks the text and voice language packs; a marker file guards
 * each of these so it runs only once. PLAY is enabled only after that thread finishes. The options
 * dialog saves choices in the "display" shared preferences, which PLAY writes to language.cfg just
 * before launching the game.
 */
package com.zalsaren.oni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Oni Android launcher: extracts the game data and language packs on first run,
 * then starts the game.
 */
public class LaunchActivity extends Activity {
    /**
     * Request code that links the SAVE LOG document picker to the branch that handles it in
     * onActivityResult.
     */
    private static final int SAVE_LOG = 10;
    /**
     * These views are created in onCreate; the setup thread changes status, progress and start
     * only through runOnUiThread.
     */
    private TextView status;
    private Button start;
    private ProgressBar progress;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive mode can be lost when the window loses focus, so onWindowFocusChanged applies
        // these flags again.
        hideSystemBars();
        FrameLayout root = new FrameLayout(this);
        // The artwork is added to the root first, so the scrolling card is drawn on top of it.
        root.addView(new ArtworkView(this), new FrameLayout.LayoutParams(-1, -1));
        float density = getResources().getDisplayMetrics().density;
        float screenHeightDp = getResources().getDisplayMetrics().heightPixels / density;
        // Takes the smaller of 360dp and 43% of the screen width; for example, a 2400px-wide
        // screen at density 3 gives min(1080, 1032) = 1032px.
        int cardWidth = Math.min(dp(360), (int) (getResources().getDisplayMetrics().widthPixels * 0.43f));
        ScrollView panel = new ScrollView(this);
        panel.setFillViewport(true);
        panel.setVerticalScrollBarEnabled(false);
        panel.setPadding(dp(28), dp(16), dp(22), dp(16));
        // Pins the card to the left edge, centered vertically and at full height, which leaves the
        // right side free for the artwork.
        root.addView(panel, new FrameLayout.LayoutParams(cardWidth, -1, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(card, new FrameLayout.LayoutParams(-1, -1));

        // Short screens get a smaller title; a 1080px-tall screen at density 2.75 is about 393dp,
        // which is below 420, so it uses 46sp.
        TextView title = text("ONI", screenHeightDp < 420 ? 46 : 58, 0xfff3efff);
        title.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        title.setLetterSpacing(0.16f);
        card.addView(title);
        TextView subtitle = text("ANDROID EDITION  /  TEST 7", 11, 0xffa9b9dc);
        subtitle.setLetterSpacing(0.12f);
        add(card, subtitle, -1, -2, 0, 0, 0, 14);

        status = text("Checking game files…", 13, 0xffd4ddef);
        add(card, status, -1, -2, 0, 0, 0, 8);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xffa788ea));
        add(card, progress, -1, 3, 0, 0, 0, 12);
        start = button("PLAY", true);
        // PLAY stays disabled and dimmed until the setup thread has extracted everything, so the
        // game cannot start before its files exist.
        start.setEnabled(false);
        start.setAlpha(0.5f);
        add(card, start, -1, 50, 0, 0, 0, 10);
        start.setOnClickListener(v -> {
            try {
                // The preferences are read when the button is clicked, so language changes made in
                // Options take effect on this launch; missing keys fall back to "en". The result
                // is, for example, "text=ru\nvoice=en\n".
                SharedPreferences display = getSharedPreferences("display", MODE_PRIVATE);
                try (FileOutputStream settings = new FileOutputStream(new File(getFilesDir(), "language.cfg"))) {
                    settings.write(("text=" + display.getString("text_language", "en") + "\n"
                            + "voice=" + display.getString("voice_language", "en") + "\n").getBytes("US-ASCII"));
                }
                // This line is reached only after language.cfg has been written; if writing fails,
                // the game is not started.
                startActivity(new Intent(this, GameActivity.class));
            } catch (IOException error) {
                status.setText("Could not save language settings: " + error.getMessage());
            }
        });
        Button save = button("SAVE LOG", false);
        add(card, save, -1, 42, 0, 0, 0, 8);
        save.setOnClickListener(v -> {
            // The user chooses where to save; the chosen document comes back to onActivityResult
            // under SAVE_LOG.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("text/plain");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_TITLE, "Oni_Android_Test7_Log.txt");
            startActivityForResult(intent, SAVE_LOG);
        });
        Button help = new Button(this);
        help.setAllCaps(false);
        help.setText("Touch controls");
        help.setTextSize(12);
        help.setTextColor(0xffbecce6);
        help.setBackgroundColor(Color.TRANSPARENT);
        add(card, help, -1, 34, 0, 0, 0, 0);
        help.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Touch controls")
                .setMessage("Run circle: drag to move.\nRUN: hold and drag to sprint.\nWALK: hold while moving.\nCROUCH: hold and drag to move low.\nLook: drag the right side.\n\nSWAP / PICKUP: change or pick up a weapon.\nACTION: consoles, doors and talking.\n\nTOOLS: FPS display, cheat buttons and character picker.\n\nUse separate fingers for movement, looking and actions.")
                .setPositiveButton("Got it", null)
                .show());

        Button options = button("OPTIONS", false);
        add(card, options, -1, 42, 0, 6, 0, 0);
        options.setOnClickListener(v -> showOptions());
        setContentView(root);
        new Thread(() -> {
            try {
                // The marker is created only after every entry has been written, so an extraction
                // that was interrupted is done again in full on the next launch.
                File marker = new File(getFilesDir(), "data-test1.ready");
                if (!marker.exists()) {
                    int files = 0;
                    try (ZipInputStream input = new ZipInputStream(getAssets().open("game-data.zip"))) {
                        ZipEntry entry;
                        byte[] buffer = new byte[128*1024];
                        while ((entry = input.getNextEntry()) != null) {
                            File out = new File(getFilesDir(), entry.getName());
                            // An entry whose canonical path falls outside the files directory
                            // aborts the whole setup, and the error goes to the catch block below.
                            String base = getFilesDir().getCanonicalPath() + File.separator;
                            if (!out.getCanonicalPath().startsWith(base)) throw new IOException("Invalid data path");
                            if (entry.isDirectory()) {
                                out.mkdirs();
                                continue;
                            }
                            // Parent folders are created here because an archive can list a file
                            // without a separate entry for its folder.
                            out.getParentFile().mkdirs();
                            try (FileOutputStream stream = new FileOutputStream(out)) {
                                int read;
                                while ((read = input.read(buffer)) > 0) stream.write(buffer, 0, read);
                            }
                            // A copy is made because the lambda needs an effectively final value;
                            // only file entries are counted, not folders.
                            int complete = ++files;
                            runOnUiThread(() -> status.setText("Preparing game files… " + complete));
                        }
                    }
                    marker.createNewFile();
                }
                // Both packs are checked on every launch, even when the game data was already in
                // place, because each pack has its own marker.
                installLanguagePack("text");
                installLanguagePack("voice");
                // Only a complete, error-free run reaches this point and enables PLAY.
                runOnUiThread(() -> {
                    status.setText("Ready to play");
                    progress.setVisibility(View.GONE);
                    start.setEnabled(true);
                    start.setAlpha(1f);
                });
            } catch (Exception e) {
                // After any failure PLAY stays disabled, and the exception text is shown in the
                // status line.
                runOnUiThread(() -> status.setText("Setup failed: " + e.toString()));
            }
        }, "OniDataSetup").start();
    }

    /**
     * For kind "text", this unpacks russian-text.zip into languages/ru_text and finishes by
     * creating languages/ru_text/pack-v1.ready.
     */
    private void installLanguagePack(String kind) throws IOException {
        File destination = new File(getFilesDir(), "languages/ru_" + kind);
        File marker = new File(destination, "pack-v1.ready");
        if (marker.isFile()) return;
        destination.mkdirs();
        runOnUiThread(() -> status.setText("Preparing Russian " + kind + " pack…"));
        try (ZipInputStream input = new ZipInputStream(getAssets().open("russian-" + kind + ".zip"))) {
            ZipEntry entry;
            byte[] buffer = new byte[128*1024];
            // The canonical root is worked out once per pack; every entry is then checked against
            // it.
            String root = destination.getCanonicalPath() + File.separator;
            while ((entry = input.getNextEntry()) != null) {
                File out = new File(destination, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Invalid language pack path");
                if (entry.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    int read;
                    while ((read = input.read(buffer)) > 0) stream.write(buffer, 0, read);
                }
            }
        }
        // Failing to create the marker counts as a failure, so setup stops here and PLAY is not
        // enabled.
        if (!marker.createNewFile()) throw new IOException("Could not finish language setup");
    }

    /**
     * Each control saves its own preference as soon as it changes; the Done button only closes the
     * dialog.
     */
    private void showOptions() {
        SharedPreferences display = getSharedPreferences("display", MODE_PRIVATE);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(8), dp(22), dp(8));
        TextView note = text("Language · applies when you press PLAY", 14, 0xffe6eaf5);
        content.addView(note);
        // The position in the list decides the stored value: 0 is saved as "en" and 1 as "ru".
        String[] labels = {"English", "Русский"};
        String[] kinds = {"text", "voice"};
        for (int i=0; i<2; ++i) {
            String kind = kinds[i];
            content.addView(text(kind.equals("text") ? "Game text / Текст" : "Voices / Озвучка", 13, 0xffc8d4ec));
            Spinner selector = new Spinner(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            selector.setAdapter(adapter);
            // A stored "ru" selects the second label; any other value, including a missing one,
            // selects English.
            selector.setSelection(display.getString(kind + "_language", "en").equals("ru") ? 1 : 0);
            content.addView(selector);
            selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    display.edit().putString(kind + "_language", position == 1 ? "ru" : "en").apply();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        Switch touch = new Switch(this);
        touch.setText("Show touch controls");
        touch.setChecked(display.getBoolean("touch_enabled", true));
        content.addView(touch);
        touch.setOnCheckedChangeListener((button, checked) -> display.edit().putBoolean("touch_enabled", checked).apply());
        // The seek bar covers 0–90 and maps to 10–100%; for example, a stored 60 becomes progress
        // 50, and dragging to 25 stores 35.
        TextView opacityText = text("Touch opacity: " + display.getInt("touch_opacity", 100) + "%", 13, 0xffd4ddef);
        content.addView(opacityText);
        SeekBar opacity = new SeekBar(this);
        opacity.setMax(90);
        // The stored value is clamped into range, so values below 10 show as progress 0 and values
        // above 100 as 90.
        opacity.setProgress(Math.max(0, Math.min(90, display.getInt("touch_opacity", 100) - 10)));
        content.addView(opacity);
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seek, int value, boolean user) {
                // Only changes made by the user are saved; the setProgress call made during setup
                // does not write back.
                if (user) {
                    display.edit().putInt("touch_opacity", value + 10).apply();
                    opacityText.setText("Touch opacity: " + (value + 10) + "%");
                }
            }
            public void onStartTrackingTouch(SeekBar seek) {}
            public void onStopTrackingTouch(SeekBar seek) {}
        });
        Switch fps = new Switch(this);
        fps.setText("Show FPS / frame time");
        fps.setChecked(display.getBoolean("show_fps", false));
        content.addView(fps);
        fps.setOnCheckedChangeListener((button, checked) -> display.edit().putBoolean("show_fps", checked).apply());
        TextView gamepadNote = text("Turn touch controls off for gamepad play. Direct menu taps and Android Back still work. You can restore controls here. Russian text: Babel; voices: Buka.", 12, 0xffaebdd9);
        content.addView(gamepadNote);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        new AlertDialog.Builder(this)
                .setTitle("Options")
                .setView(scroll)
                .setPositiveButton("Done", null)
                .show();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(7) gives 19.25, which rounds to 19.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Primary buttons get a larger label and an opaque purple gradient; the others get a smaller
     * label and a half-transparent dark fill.
     */
    private Button button(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(primary ? 16 : 12);
        button.setLetterSpacing(0.1f);
        button.setTextColor(0xfff2f0ff);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                primary ? new int[]{0xff8060c3, 0xff58408d} : new int[]{0x80182338, 0x80131b2c});
        drawable.setCornerRadius(dp(7));
        drawable.setStroke(dp(1), primary ? 0xffb39ce4 : 0x66879aba);
        button.setBackground(drawable);
        // Both minimum heights are reset so the fixed heights passed to add() can be smaller than
        // the button's default minimum.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        return button;
    }

    /**
     * Negative sizes are passed through unchanged as layout constants (-1 fills the parent, -2
     * wraps the content); sizes of zero or more, and all margins, are treated as dp.
     */
    private void add(LinearLayout parent, View child, int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width,
                height >= 0 ? dp(height) : height);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        parent.addView(child, params);
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Applying the flags again on regaining focus hides bars that reappeared after a dialog or
        // app switch.
        if (focused) hideSystemBars();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker and a missing result are all ignored.
        if (requestCode != SAVE_LOG || resultCode != RESULT_OK || data == null) return;
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
            output.write(("Oni Android Test7\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE + "\n").getBytes("UTF-8"));
            // Each section header is written even when its file is missing, leaving that section
            // empty.
            for (String name : new String[]{"startup.txt", "debugger.txt", "crash.txt"}) {
                File fileToCopy = new File(getFilesDir(), name);
                output.write(("\n=== " + name + " ===\n").getBytes("UTF-8"));
                if (fileToCopy.isFile()) try (FileInputStream in = new FileInputStream(fileToCopy)) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = in.read(buffer)) > 0) output.write(buffer, 0, read);
                }
            }
            // Append recent logcat output.
            Process process = new ProcessBuilder("logcat", "-d", "-t", "600").redirectErrorStream(true).start();
            // With -d, logcat dumps its buffer and exits, so this loop reaches the end of the
            // stream; -t 600 limits the dump to the most recent 600 lines, and error output is
            // merged into the same stream.
            try (InputStream logcat = process.getInputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = logcat.read(buffer)) > 0) output.write(buffer, 0, read);
            }
            Toast.makeText(this, "Diagnostic log saved", Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            // Any failure is reported in the status line instead of a toast.
            status.setText("Could not save log: " + error.toString());
        }
    }

    /**
     * Paints the launcher background: the artwork fitted to full height on the right, with a dark
     * fade across the left and along the bottom.
     */
    private final class ArtworkView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Bitmap artwork;

        ArtworkView(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // If the asset cannot be opened, artwork stays null and onDraw paints only the fill
            // and the gradients.
            try (InputStream stream = getAssets().open("launcher.jpg")) {
                artwork = BitmapFactory.decodeStream(stream);
            } catch (IOException ignored) { }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            canvas.drawColor(0xff080d1b);
            if (artwork != null) {
                // Scales the image to the view's height and keeps its aspect ratio; a 1920×1080
                // image in a 2400×1080 view is drawn from x=480 to x=2400.
                float width = artwork.getWidth() * h / artwork.getHeight();
                // The shared paint may still hold a gradient from the last draw, and that would
                // tint the bitmap.
                paint.setShader(null);
                canvas.drawBitmap(artwork, null, new RectF(w - width, 0, w, h), paint);
            }
            // Covers the left side: fully opaque at x=0, nearly opaque at 40% of the fade, and
            // transparent at 72% of the width, so the card text stays readable.
            paint.setShader(new LinearGradient(0, 0, w * .72f, 0, new int[]{0xff080d1b, 0xee080d1b, 0x00080d1b}, new float[]{0, .4f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            // Adds a dark fade from 35% of the height down to the bottom edge.
            paint.setShader(new LinearGradient(0, h * .35f, 0, h, 0x00040912, 0x88040912, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
    }
}
