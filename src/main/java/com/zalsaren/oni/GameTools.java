/*
 * Builds a full-screen tools overlay on top of the game activity and drives native tools commands
 * from it, one at a time. show() creates a panel with three tabs and a content area. The Display
 * tab edits activity settings locally, while the Cheats and Characters tabs call request().
 * request() sends a command, then polls the native state on the main-thread Handler until a reply
 * with the same sequence number arrives. The waiting, pending and generation fields tie these
 * together: waiting blocks new taps, pending holds the sequence to cancel, and generation lets
 * close() and a reopen discard polls still queued.
 */
package com.zalsaren.oni;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Main-thread controller for the native asynchronous tools command API. */
final class GameTools {
    /**
     * The three arrays are parallel: index i gives a cheat's label, code and description. The same
     * index is sent to native code as the command argument and matches the i-th character of the
     * reply's mark line.
     */
    private static final String[] names = {"Character swap…", "Invincibility", "One-hit kills", "Unstoppable", "Ammo + hypos", "Breakable furniture", "Win level", "Lose level", "Big heads", "Miniature player", "Infinite ammo", "Developer access", "Last man standing", "Rapid-fire weapons", "Daodan power", "Giant player", "Regenerating health", "Invisibility", "Spawn weapons", "Fists of fury", "Ultra difficulty", "Slow motion"};
    private static final String[] codes = {"shapeshifter", "liveforever", "touchofdeath", "canttouchthis", "fatloot", "glassworld", "winlevel", "loselevel", "bighead", "minime", "superammo", "thedayismine", "reservoirdogs", "roughjustice", "chenille", "behemoth", "elderrune", "moonshadow", "munitionfrenzy", "fistsoflegend", "killmequick", "carousel"};
    private static final String[] details = {"Choose a loaded character model", "Ignore damage", "Defeat enemies in one hit", "Resist hit reactions", "Receive 6 ammo clips, cells and hypos", "Make furniture destructible", "Complete the current level", "Fail the current level", "Enlarge character heads", "Shrink the player", "Ammo does not run out", "Enable the engine's developer controls", "Make every team hostile to every other team", "Increase weapon firing speed", "Activate overpower and boss shield", "Grow the player and resist knockdowns", "Restore health over time", "Stay invisible", "Create a ring of weapons", "Super-powered punches", "Make enemies more challenging", "Slow game time"};
    /**
     * waiting is true from a successful send until the matching reply or a timeout; pending is
     * that send's nonzero sequence, or 0 when nothing is outstanding; generation increases on
     * every show() and close().
     */
    private final GameActivity activity; private final CharacterPortraits portraits; private final Handler handler = new Handler(); private FrameLayout overlay, content; private TextView title, status; private boolean waiting; private int pending, generation;
    GameTools(GameActivity activity) { this.activity = activity; portraits = new CharacterPortraits(activity); }
    /**
     * Converts density-independent pixels to pixels with rounding; with density 2.0, dp(16) gives
     * 32.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    boolean isOpen() { return overlay != null; }
    /**
     * Bumping generation first makes any poll still queued by request() return without touching
     * views. The outstanding command is cancelled natively before the overlay is detached, and the
     * native visibility flag is cleared only when an overlay exists, so a second call only bumps
     * generation.
     */
    void close() { generation++; waiting = false; if (pending != 0) { GameActivity.nativeCancelTools(pending); pending = 0; } if (overlay != null) { GameActivity.nativeToolsVisible(false); ViewParent parent = overlay.getParent(); if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(overlay); overlay = null; activity.clearTouchControls(); } }

    private TextView text(String value, int sp) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(0xffe6eaf5); return view; }
    /**
     * Every button built here ignores clicks while a command is waiting, so a second command
     * cannot start before the first one answers or times out.
     */
    private Button button(String value, Runnable action) { Button button = new Button(activity); button.setText(value); button.setAllCaps(false); button.setTextSize(13f); button.setTextColor(0xfff1edff); GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff3d315d, 0xff242e47}); fill.setCornerRadius(dp(6)); fill.setStroke(dp(1), 0xff76699d); button.setBackground(fill); button.setMinHeight(0); button.setMinimumHeight(0); button.setOnClickListener(view -> { if (!waiting) action.run(); }); return button; }
    void show() {
        // Does nothing when already open, and refuses to open outside gameplay.
        if (isOpen()) return; if (!GameActivity.nativeInGame()) { Toast.makeText(activity, "Open TOOLS during gameplay.", Toast.LENGTH_SHORT).show(); return; }
        // The clickable overlay absorbs touches so they do not reach the game view beneath it.
        activity.clearTouchControls(); generation++; overlay = new FrameLayout(activity); overlay.setBackgroundColor(0xbb020610); overlay.setClickable(true); overlay.setFocusableInTouchMode(true);
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(16), dp(8), dp(16), dp(8)); panel.setClickable(true);
        GradientDrawable panelSurface = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff171d30, 0xff0b1221}); panelSurface.setCornerRadius(dp(12)); panelSurface.setStroke(dp(1), 0xff736395); panel.setBackground(panelSurface);
        // Panel width is the smaller of 740dp and the screen width minus 32dp; on a 360dp-wide
        // screen that gives 328dp.
        int maxPanelWidth = Math.min(dp(740), activity.getResources().getDisplayMetrics().widthPixels - dp(32)); FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(maxPanelWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER); frame.setMargins(dp(12), dp(12), dp(12), dp(12)); overlay.addView(panel, frame);
        // The Resume listener is set again directly, so Resume closes the overlay even while a
        // command is waiting.
        LinearLayout heading = new LinearLayout(activity); heading.setGravity(Gravity.CENTER_VERTICAL); title = text("Game tools", 20); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); heading.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); Button resume = button("Resume game", this::close); resume.setOnClickListener(view -> close()); heading.addView(resume, new LinearLayout.LayoutParams(dp(130), dp(44))); panel.addView(heading);
        // Display rebuilds the settings page locally. Cheats and Characters send command 0, which
        // reads the game state, and pass the tab index as the page to render from the reply.
        LinearLayout tabs = new LinearLayout(activity); for (int t = 0; t < 3; t++) { final int section = t; String label = new String[]{"Display", "Cheats", "Characters"}[t]; Button tab = button(label, () -> { if (section == 0) showHome(); else request(0, 0, null, section); }); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(40), 1f); p.setMargins(0, dp(6), dp(6), dp(6)); tabs.addView(tab, p);} panel.addView(tabs);
        content = new FrameLayout(activity); panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        status = text("Gameplay paused while TOOLS is open.", 12); status.setPadding(0, dp(6), 0, 0); status.setMinHeight(dp(36)); status.setMaxLines(2); panel.addView(status);
        // The native side is told the tools are visible only after the overlay is attached.
        activity.addContentView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); GameActivity.nativeToolsVisible(true); overlay.requestFocus(); showHome();
    }
    private LinearLayout page(String value) { title.setText(value); content.removeAllViews(); LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL); content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); return view; }
    /**
     * page() is used here for its title change; its container is removed so a ScrollView can hold
     * the settings instead.
     */
    private void showHome() { page("Game tools"); content.removeAllViews(); ScrollView scroll = new ScrollView(activity); content.addView(scroll, new FrameLayout.LayoutParams(-1, -1)); LinearLayout page = new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL); scroll.addView(page);
        CheckBox fps = new CheckBox(activity); fps.setText("Show FPS / frame time"); fps.setTextColor(0xffe6eaf5); fps.setChecked(activity.showFps()); fps.setOnCheckedChangeListener((b, isChecked) -> activity.setShowFps(isChecked)); page.addView(fps);
        CheckBox touch = new CheckBox(activity); touch.setText("Show touch controls"); touch.setTextColor(0xffe6eaf5); touch.setChecked(activity.touchEnabled()); touch.setOnCheckedChangeListener((b, isChecked) -> activity.setTouchEnabled(isChecked)); page.addView(touch);
        // The SeekBar runs from 0 to 90 and is offset by 10, so opacity stays between 10 and 100
        // percent; progress 40 stores 50.
        TextView opacityText = text("Touch opacity: " + activity.touchOpacity() + "%", 14); page.addView(opacityText); SeekBar opacity = new SeekBar(activity); opacity.setMax(90); opacity.setProgress(activity.touchOpacity() - 10); page.addView(opacity);
        // Only user drags are written back, so setting the initial progress does not store a
        // value.
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar seek, int value, boolean user) { if (user) { activity.setTouchOpacity(value + 10); opacityText.setText("Touch opacity: " + (value + 10) + "%"); } } public void onStartTrackingTouch(SeekBar seek) { } public void onStopTrackingTouch(SeekBar seek) { } });
        page.addView(text("Hide controls for gamepad play. Re-enable them in Launcher Options. FPS counts game frames; avg / peak are milliseconds.", 12));
        status.setText("Gameplay paused while TOOLS is open.");
    }
    /**
     * Sends one native command and polls for its reply. Command 0 reads state, 1 applies the cheat
     * at index argument, and 2 swaps to the character named by text. page decides what to do with
     * the reply: 1 renders cheats, 2 renders characters, and 3 closes the overlay.
     */
    private void request(final int command, int argument, String text, final int page) {
        // A sequence of 0 means the native side did not accept the command, so nothing is marked
        // pending.
        if (waiting || !isOpen()) return; activity.clearTouchControls(); final int sequence = GameActivity.nativeToolsCommand(command, argument, text); if (sequence == 0) { status.setText("This level is not ready for a command. Try again after loading finishes."); return; }
        pending = sequence; waiting = true; final long started = SystemClock.uptimeMillis(); final int capturedGeneration = generation; status.setText(command == 0 ? "Reading game state…" : "Applying command…");
        // Stale polls from an earlier generation stop here. The reply is newline-separated:
        // sequence, message, current character, one mark per cheat, then character names. The -1
        // limit keeps trailing empty fields.
        handler.post(new Runnable() { public void run() { if (capturedGeneration != generation || !isOpen()) return; if (activity.isFinishing() || activity.isDestroyed()) { close(); return; } String[] lines = GameActivity.nativeToolsState().split("\n", -1);
          // A reply that is too short or carries another sequence counts as not ready yet. Polling
          // repeats every 50 ms, and after 5 seconds the command is cancelled and waiting is
          // cleared.
          if (lines.length < 4 || !Integer.toString(sequence).equals(lines[0])) { if (SystemClock.uptimeMillis() - started > 5000L) { GameActivity.nativeCancelTools(sequence); waiting = false; pending = 0; status.setText("Command timed out. Close TOOLS and try again."); } else handler.postDelayed(this, 50L); return; }
          // If the mark line does not have one character per cheat, only the message is shown and
          // the current page stays.
          waiting = false; pending = 0; if (lines[3].length() != names.length) { status.setText(lines[1]); return; }
          if (page == 1) showCheats(lines); else if (page == 2) showCharacters(lines);
          // For a character swap, the new current character is appended to the message.
          if (command != 0) status.setText(lines[1] + (command == 2 ? " · " + lines[2] : "")); else status.setText("Gameplay paused · tap a row, then Resume game when ready.");
          if (page == 3) close();
        }});
    }
    /**
     * Reuses a recycled row only when it is a TextView, and allows multi-line text so each cheat
     * shows both its label line and its code line.
     */
    private ArrayAdapter<String> rows(List<String> data) { return new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, data) { @Override public View getView(int position, View convert, ViewGroup parent) { TextView view = convert instanceof TextView ? (TextView) convert : text("", 14); view.setSingleLine(false); view.setPadding(dp(12), dp(10), dp(12), dp(10)); view.setText(getItem(position)); view.setMinHeight(dp(48)); return view; } }; }
    /**
     * Row 0 has no state prefix; '-' marks a one-shot cheat, '1' an active one, and anything else
     * an inactive one. Tapping row 0 opens the character list from this cached state without a new
     * read. Rows 6 and 7 ask for confirmation, then use page 3 so the overlay closes after the
     * level ends. Every other row is sent as a command and the cheat list is redrawn from the
     * reply.
     */
    private void showCheats(String[] state) { LinearLayout page = page("Cheats · tap to toggle"); ArrayList<String> data = new ArrayList<>(); for (int i = 0; i < names.length; i++) { char mark = state[3].charAt(i); String prefix = i == 0 ? "" : mark == '-' ? "APPLY · " : mark == '1' ? "ON · " : "OFF · "; data.add(prefix + names[i] + "\n" + codes[i] + " — " + details[i]); } ListView list = new ListView(activity); list.setAdapter(rows(data)); page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f)); list.setOnItemClickListener((parent, view, index, id) -> { if (waiting) return; if (index == 0) showCharacters(state); else if (index == 6 || index == 7) { LinearLayout confirm = page(names[index] + "?"); confirm.addView(text("This ends the current level.", 16)); Button act = button("Apply", () -> request(1, index, null, 3)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(44)); p.topMargin = dp(12); confirm.addView(act, p); confirm.addView(button("Cancel", () -> showCheats(state)), new LinearLayout.LayoutParams(-1, dp(44))); } else request(1, index, null, 1); }); }
    /**
     * Character names start at the fifth reply line; empty entries are skipped and the rest are
     * sorted ignoring case, so adapter positions follow that sorted order.
     */
    private void showCharacters(String[] state) { LinearLayout page = page("Character swap"); TextView current = text("Current: " + state[2] + " · portraits identify the character; costumes may differ", 14); current.setPadding(0, 0, 0, dp(6)); page.addView(current); ArrayList<String> characters = new ArrayList<>(); for (int i = 4; i < state.length; i++) if (!state[i].isEmpty()) characters.add(state[i]); Collections.sort(characters, String.CASE_INSENSITIVE_ORDER); ListView list = new ListView(activity); list.setFastScrollEnabled(true);
        // A new row gets an image at child 0 and a label at child 1, and recycled rows rely on
        // that order. A missing portrait shows a text note instead.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, characters) { @Override public View getView(int position, View convert, ViewGroup parent) { LinearLayout row = convert instanceof LinearLayout ? (LinearLayout) convert : new LinearLayout(activity); if (!(convert instanceof LinearLayout)) { row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(4), dp(8), dp(4)); ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(image, new LinearLayout.LayoutParams(dp(76), dp(78))); TextView label = text("", 15); label.setPadding(dp(12), 0, 0, 0); row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f)); } String character = getItem(position); ImageView image = (ImageView) row.getChildAt(0); Bitmap portrait = portraits.get(character); image.setImageBitmap(portrait); TextView label = (TextView) row.getChildAt(1); label.setText(character + (portrait == null ? "\nNo reference image" : "")); return row; } };
        // The tapped name is sent as command 2, and the reply redraws this list with the new
        // current character.
        list.setAdapter(adapter); page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f)); list.setOnItemClickListener((parent, view, index, id) -> { if (!waiting) request(2, 0, adapter.getItem(index), 2); }); }
}
