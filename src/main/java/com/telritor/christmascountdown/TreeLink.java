package com.telritor.christmascountdown;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One link per process, shared by every screen. A worker thread writes commands and polls, and a
 * reader thread per opened port parses the answers. Fields marked synchronized are guarded by this
 * object.
 */
final class TreeLink {

    static final int NO_DEVICE = 0;
    static final int NEEDS_PERMISSION = 1;
    static final int CONNECTING = 2;
    static final int CONNECTED = 3;
    static final int NOT_ANSWERING = 4;
    static final int USB_ERROR = 5;

    interface Listener { void onTreeChanged(); }

    static final class Effect {
        final String name;
        final String icon;
        final boolean usesColor;
        final boolean music;
        Effect(String name, String icon, boolean usesColor, boolean music) {
            this.name = name;
            this.icon = icon;
            this.usesColor = usesColor;
            this.music = music;
        }
    }

    private static final String TAG = "XmasTree";

    // How often the tree is asked for its state, and how often it is asked for
    // the whole dictionary, effect list included.
    private static final long POLL_MS = 2500;
    // Quicker, but only ever while the panel is on screen.
    private static final long POLL_FAST_MS = 1000;
    private static final long FULL_EVERY_MS = 60_000;
    // A command is shown from this app, not from the tree, until the tree has
    // had this long to apply it and report back. Without the hold, a poll that
    // lands between the send and the change would snap the screen back.
    private static final long HOLD_MS = 1500;
    private static final String KEY_SOUND = "tvSound";

    // Without an answer for this long the tree counts as not answering.
    private static final long ANSWER_WITHIN_MS = 5_000;
    // Reopening a silent link backs off from the first delay up to the maximum.
    private static final long RECONNECT_FIRST_MS = 10_000;
    private static final long RECONNECT_MAX_MS = 30_000;

    private static final String ACTION_PERMISSION = "com.telritor.christmascountdown.USB_PERMISSION";
    private static final String PREFS = "tree";

    private static TreeLink instance;

    static synchronized TreeLink get(Context context) {
        // The application context is kept, so the link never holds on to an activity.
        if (instance == null) instance = new TreeLink(context.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final UsbManager usb;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final TvSound sound;
    private final Object wake = new Object();
    private final Object writeLock = new Object();

    private Thread worker;
    private boolean receiverOn;

    private boolean panelOpen;
    private boolean homeShowing;
    private boolean serviceRunning;
    private volatile UsbSerial port;

    // The link is up when the tree answers, not merely when the cable is seated.
    private int status = NO_DEVICE;
    private String problem = "";

    // What the tree says it is doing.
    private boolean on = true;
    /**
     * -1 until the tree has reported an effect.
     */
    private int fx = -1;
    private int bri = 160;
    private int spd = 128;
    private int color = 0xFFFFA040;
    private List<Effect> effects = Collections.emptyList();

    private boolean treeHearsTv;

    /**
     * Insertion order is the order keys go out; setting a key again replaces its value but keeps
     * its place.
     */
    private final Map<String, Integer> pending = new LinkedHashMap<>();
    private final Map<String, Long> holdUntil = new HashMap<>();
    private volatile long lastAnswer;
    private volatile long openedAt;
    private long reconnectAfter = RECONNECT_FIRST_MS;
    // How much got here, so that "it is not answering" can tell a dead tree
    // from a noisy one.
    private volatile long bytesIn;
    private volatile long otherLines;
    private volatile String lastOther = "";
    private volatile long lastReport;
    private volatile boolean wantFull = true;
    private int cyc;

    /**
     * Listeners always run on the main thread, whichever thread reported the change.
     */
    private final Runnable notifyAll = () -> { for (Listener l : listeners) l.onTreeChanged(); };

    private final BroadcastReceiver usbEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only a supported device closes the port; other devices coming and going just
                // wake the worker.
                if (d != null && UsbSerial.isSupported(d)) closePort();
            }
            // Attach and the permission answer both land here; the worker
            // looks at the device again when woken.
            wake();
        }
    };

    private TreeLink(Context context) {
        app = context;
        usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sound = new TvSound(context, this::sendSound);
    }

    // --- subscription ------------------------------------------------------

    void addListener(Listener listener) { listeners.add(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }

    void setPanelOpen(boolean open) {
        synchronized (this) { panelOpen = open; }
        // Opening the panel asks for the whole state again, effect list included.
        if (open) wantFull = true;
        updateWorker();
    }

    void setHomeShowing(boolean showing) {
        synchronized (this) {
            if (homeShowing == showing) return;
            homeShowing = showing;
        }
        updateWorker();
    }

    // The foreground service holds the worker alive the way the panel does.
    void setServiceRunning(boolean running) {
        synchronized (this) { serviceRunning = running; }
        updateWorker();
    }

    // --- the sound feature ---------------------------------------------------

    boolean soundEnabled() { return prefs.getBoolean(KEY_SOUND, true); }

    void setSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SOUND, enabled).apply();
        wake();
        changed();
    }

    TvSound sound() { return sound; }

    // --- reading -----------------------------------------------------------

    synchronized int status() { return status; }
    synchronized String problem() { return problem; }

    synchronized boolean isOn() { return on; }
    synchronized int effect() { return fx; }
    synchronized int brightness() { return bri; }
    synchronized int speed() { return spd; }
    synchronized int color() { return color; }
    synchronized int autoChange() { return cyc; }

    synchronized boolean effectUsesColor(int id) {
        return id >= 0 && id < effects.size() && effects.get(id).usesColor;
    }

    // Is a supported tree plugged in, with permission or without?
    boolean devicePresent() { return findDevice() != null; }

    // Is there a tree plugged in that this app may not talk to yet?
    boolean needsUsbPermission() {
        UsbDevice d = findDevice();
        return d != null && !usb.hasPermission(d);
    }

    // What the tree last reported in its "tv" field.
    synchronized boolean treeHearsTv() { return treeHearsTv; }

    /**
     * The list is replaced whole, never changed in place, so a caller may keep the reference.
     */
    synchronized List<Effect> effects() { return effects; }

    synchronized boolean effectIsMusic(int id) {
        return id >= 0 && id < effects.size() && effects.get(id).music;
    }

    // --- sending -----------------------------------------------------------

    // The optimistic path: the change is on screen now, and the wire gets it
    // when the worker comes round this way.
    void set(String key, int value) {
        synchronized (this) {
            // With no port nothing changes, not even on screen.
            if (port == null) return;
            switch (key) {
                case "on": on = value != 0; break;
                case "fx": fx = value; break;
                case "bri": bri = value; break;
                case "spd": spd = value; break;
                case "cyc": cyc = value; break;
                // The tree sends no alpha, so it is forced opaque here.
                case "c": color = 0xFF000000 | value; break;
                default: break;
            }
            pending.put(key, value);
            holdUntil.put(key, SystemClock.uptimeMillis() + HOLD_MS);
        }
        wake();
        changed();
    }

    void requestUsbPermission() {
        UsbDevice d = findDevice();
        if (d == null || usb.hasPermission(d)) { wake(); return; }
        // From Android 12 a flag is required, and it must be mutable so the system can add the
        // device and the grant to the intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pi = PendingIntent.getBroadcast(app, 0,
                new Intent(ACTION_PERMISSION).setPackage(app.getPackageName()), flags);
        usb.requestPermission(d, pi);
    }

    void wake() { synchronized (wake) { wake.notifyAll(); } }

    // --- worker ------------------------------------------------------------

    private void updateWorker() {
        // The receiver is registered only while something needs the worker.
        boolean need = startWorkerIfNeeded();
        if (need && !receiverOn) {
            IntentFilter f = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            f.addAction(ACTION_PERMISSION);
            // Android 14 refuses a receiver of the app's own action that does not say whether it
            // is exported; the flag exists from Android 13. The permission answer comes through
            // this app's PendingIntent, and the system's USB broadcasts reach a receiver that is
            // not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(usbEvents, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(usbEvents, f);
            }
            receiverOn = true;
        } else if (!need && receiverOn) {
            app.unregisterReceiver(usbEvents);
            receiverOn = false;
        }
        wake();
    }

    /**
     * Synchronized so two callers cannot both start a worker.
     */
    private synchronized boolean startWorkerIfNeeded() {
        boolean need = panelOpen || homeShowing || serviceRunning;
        if (need && worker == null) {
            worker = new Thread(this::work, "tree-link");
            worker.setDaemon(true);
            worker.start();
        }
        return need;
    }

    private synchronized boolean needed() {
        return panelOpen || homeShowing || serviceRunning;
    }

    private void work() {
        long nextPoll = 0, nextFull = 0;
        while (needed()) {
            if (port == null) {
                openPort();
                // Retried every 2 s, or sooner when woken by an attach or a permission answer.
                if (port == null) { pause(2000); continue; }
                // A fresh port asks for the whole dictionary and polls at once.
                wantFull = true;
                nextPoll = 0;
            }

            long now = SystemClock.uptimeMillis();
            // Pending changes go out before any poll.
            String out = takePending();
            try {
                // A pending change takes this pass; the poll waits for the next one, about 100 ms
                // later.
                if (out != null) send("XT s " + out + "\n");
                else if (now >= nextPoll) {
                    boolean full = wantFull || now >= nextFull;
                    send(full ? "XT?\n" : "XT.\n");
                    if (full) nextFull = now + FULL_EVERY_MS;
                    synchronized (this) { nextPoll = now + (panelOpen ? POLL_FAST_MS : POLL_MS); }
                }
            } catch (IOException e) {
                closePort();
                setStatus(USB_ERROR, e.getMessage());
                continue;
            }

            // Silence since the last answer, or since the port was opened.
            long lastHeard = lastAnswer != 0 ? lastAnswer : openedAt;
            long silence = now - lastHeard;
            if (silence > ANSWER_WITHIN_MS) {
                setStatus(NOT_ANSWERING, "");
                // An opened port the tree never talks to and a tree talking in
                // other lines are both silence here. Say which.
                if (now - lastReport > ANSWER_WITHIN_MS) {
                    lastReport = now;
                    Log.i(TAG, "tree not answering for " + silence / 1000 + " s: "
                            + bytesIn + " bytes in, " + otherLines + " other lines, last: \""
                            + lastOther + "\"");
                }
                // Reopen a silent link, doubling the wait each time up to the maximum.
                if (now - openedAt > reconnectAfter) {
                    Log.i(TAG, "reconnecting to the tree");
                    reconnectAfter = Math.min(RECONNECT_MAX_MS, reconnectAfter * 2);
                    dropPort();
                    continue;
                }
            } else {
                // Any answer resets the backoff.
                reconnectAfter = RECONNECT_FIRST_MS;
            }

            updateSound();
            pause(100);
        }
        sound.stop();
        closePort();
        synchronized (this) { worker = null; }
        // A nudge can arrive between the loop seeing the panel shut and this
        // method being entered, and that caller has just left without a worker.
        startWorkerIfNeeded();
    }

    /**
     * wake() cuts the wait short; an interrupt only ends it early.
     */
    private void pause(long ms) {
        synchronized (wake) {
            try { wake.wait(ms); } catch (InterruptedException ignored) { }
        }
    }

    // One SET does for everything that was moved; colour goes as six hex digits.
    private synchronized String takePending() {
        if (pending.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : pending.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=');
            if (e.getKey().equals("c")) sb.append(String.format(Locale.US, "%06x", e.getValue() & 0xFFFFFF));
            else sb.append(e.getValue());
        }
        pending.clear();
        return sb.toString();
    }

    /**
     * The first supported device wins. A failing device list reads as no device.
     */
    private UsbDevice findDevice() {
        try {
            for (UsbDevice d : usb.getDeviceList().values())
                if (UsbSerial.isSupported(d)) return d;
        } catch (RuntimeException ignored) { }
        return null;
    }

    private void openPort() {
        UsbDevice d = findDevice();
        if (d == null) { setStatus(NO_DEVICE, ""); return; }
        if (!usb.hasPermission(d)) { setStatus(NEEDS_PERMISSION, ""); return; }
        UsbSerial p;
        try { p = UsbSerial.open(usb, d); }
        catch (IOException e) { setStatus(USB_ERROR, e.getMessage()); return; }
        // Counters are reset before the port is published, so neither thread sees the old port's
        // numbers.
        lastAnswer = 0;
        openedAt = SystemClock.uptimeMillis();
        bytesIn = 0;
        otherLines = 0;
        lastOther = "";
        Log.i(TAG, "opened " + d.getProductName()
                + " (" + Integer.toHexString(d.getVendorId()) + ":" + Integer.toHexString(d.getProductId()) + ")");
        // The port is set before the reader starts, because the reader runs only while port is
        // this one.
        port = p;
        // A reconnect after silence keeps showing "not answering".
        boolean reconnecting;
        synchronized (this) { reconnecting = status == NOT_ANSWERING; }
        if (!reconnecting) setStatus(CONNECTING, "");
        Thread reader = new Thread(() -> readLoop(p), "tree-usb-read");
        reader.setDaemon(true);
        reader.start();
    }

    // Like closePort, but keeps the sound and the status.
    private void dropPort() {
        // Swapped under writeLock, so a write in progress finishes before the close, and a later
        // send finds null.
        UsbSerial drop;
        synchronized (writeLock) { drop = port; port = null; }
        if (drop != null) drop.close();
    }

    private void closePort() {
        UsbSerial close;
        synchronized (writeLock) { close = port; port = null; }
        if (close != null) { sound.stop(); close.close(); setStatus(NO_DEVICE, ""); }
    }

    private void send(String line) throws IOException {
        byte[] data = line.getBytes(StandardCharsets.US_ASCII);
        synchronized (writeLock) {
            UsbSerial p = port;
            // The worker treats this as a USB error and closes the port.
            if (p == null) throw new IOException("not connected");
            p.write(data);
        }
    }

    /**
     * The loop ends within about 200 ms of the port being replaced. CR and LF both end a line and
     * empty lines are skipped, so CRLF gives one line. Bytes past 8192 in one line are dropped up
     * to its end.
     */
    private void readLoop(UsbSerial p) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream line = new ByteArrayOutputStream(256);
        while (port == p) {
            int n;
            try { n = p.read(buffer, 200); }
            catch (IOException e) {
                // Only the current port's failure closes and reports; a reader left over from a
                // dropped port just returns.
                if (port == p) { closePort(); wake(); }
                return;
            }
            bytesIn += n;
            for (int i = 0; i < n; i++) {
                byte b = buffer[i];
                if (b == '\n' || b == '\r') {
                    if (line.size() > 0) handleLine(new String(line.toByteArray(), StandardCharsets.UTF_8));
                    line.reset();
                } else if (line.size() < 8192) {
                    line.write(b);
                }
            }
        }
    }

    private void handleLine(String text) {
        int at = text.indexOf("@XT ");
        // An answer must start with "@XT " at the very beginning, e.g. "@XT {"on":1,"fx":2}"; the
        // JSON follows the four characters.
        if (at != 0) {
            // Anything else on the line is counted for the not-answering report.
            otherLines++;
            lastOther = text.length() > 120 ? text.substring(0, 120) : text;
            return;
        }
        JSONObject j;
        try { j = new JSONObject(text.substring(4)); }
        catch (JSONException e) { return; }

        long now = SystemClock.uptimeMillis();
        synchronized (this) {
            // A field can be caught mid-flight, and must not snap back.
            if (!held("on", now)) on = j.optInt("on", on ? 1 : 0) != 0;
            if (!held("fx", now)) fx = j.optInt("fx", fx);
            if (!held("bri", now)) bri = j.optInt("bri", bri);
            if (!held("spd", now)) spd = j.optInt("spd", spd);
            if (!held("cyc", now)) cyc = j.optInt("cyc", cyc);
            // A missing "tv" counts as false.
            treeHearsTv = j.optInt("tv") != 0;

            String c = j.optString("c", "");
            // Only exactly six hex digits are taken; anything else keeps the old colour.
            if (c.length() == 6 && !held("c", now)) {
                try { color = 0xFF000000 | Integer.parseInt(c, 16); } catch (NumberFormatException ignored) { }
            }

            JSONArray list = j.optJSONArray("fxl");
            if (list != null) {
                List<Effect> parsed = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    // Each entry is [name, icon, usesColor, music]; an effect's id is its position
                    // in the parsed list. Entries that are not arrays are skipped.
                    JSONArray e = list.optJSONArray(i);
                    if (e == null) continue;
                    parsed.add(new Effect(e.optString(0), e.optString(1), e.optInt(2) != 0, e.optInt(3) != 0));
                }
                effects = Collections.unmodifiableList(parsed);
                // The full list has arrived, so polls go back to the short form until
                // FULL_EVERY_MS.
                wantFull = false;
            } else if (fx >= effects.size()) {
                // An effect beyond the known list means the list is stale.
                wantFull = true;
            }
            if (status != CONNECTED) Log.i(TAG, "status " + status + " -> " + CONNECTED + " (the tree answered)");
            status = CONNECTED;
            problem = "";
        }
        lastAnswer = now;
        changed();
    }

    /**
     * Called with this object locked. A key is held while it waits to be sent and for HOLD_MS
     * after it was last set.
     */
    private boolean held(String key, long now) {
        Long until = holdUntil.get(key);
        return pending.containsKey(key) || (until != null && now < until);
    }

    private void setStatus(int s, String why) {
        synchronized (this) {
            String w = why == null ? "" : why;
            // An unchanged status neither logs nor notifies. A null reason counts as empty.
            if (status == s && problem.equals(w)) return;
            Log.i(TAG, "status " + status + " -> " + s
                    + (w.isEmpty() ? "" : " (" + w + ")"));
            status = s;
            problem = w;
            // Without a tree, remember nothing about one.
            if (s != CONNECTED) treeHearsTv = false;
        }
        changed();
    }

    /**
     * Removing first folds a burst of changes into one round of listener calls.
     */
    private void changed() {
        main.removeCallbacks(notifyAll);
        main.post(notifyAll);
    }

    /**
     * Sound runs only while the tree answers, is on, plays an effect flagged as music, and the
     * setting allows it.
     */
    private void updateSound() {
        boolean want;
        synchronized (this) {
            want = status == CONNECTED && on && effectIsMusic(fx) && soundEnabled();
        }
        if (want && !sound.running()) { sound.start(); changed(); }
        else if (!want && sound.running()) { sound.stop(); changed(); }
    }

    // Sends one "XA" line: every value as two hex digits.
    private void sendSound(int first, int second, int[] rest) {
        StringBuilder line = new StringBuilder(24).append("XA");
        hex(line, first);
        hex(line, second);
        for (int b : rest) hex(line, b);
        line.append('\n');
        try { send(line.toString()); } catch (IOException ignored) { }
    }

    /**
     * Example: 0xA5 gives "a5"; bits above the lowest eight are ignored.
     */
    private static void hex(StringBuilder sb, int b) {
        sb.append("0123456789abcdef".charAt((b >> 4) & 15));
        sb.append("0123456789abcdef".charAt(b & 15));
    }
}
