/*
 * A stand-in for the USB light tree, which this machine lacks: a CDC serial device as UsbManager
 * lists it, and shadows of UsbManager (to hold the permission request) and UsbDeviceConnection
 * (to play the tree's side of the wire). It speaks the app's tree protocol, keeps its state, moves
 * to the next effect by itself while auto change is on, and logs each line it receives.
 */
package com.telritor.christmascountdown.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TreeStandIn {

    /** The effects the tree plays: [name, icon, usesColor, music], named from the preview's catalogue. */
    static final Object[][] EFFECTS = {
            {"Solid", "solid", 1, 0}, {"Twinkle", "sparkle", 1, 0}, {"Multi Twinkle", "sparkle", 0, 0},
            {"Candy Cane", "stripes", 0, 0}, {"Rainbow", "rainbow", 0, 0}, {"Breathe", "wave", 1, 0},
            {"Beat Pulse", "music", 0, 1}, {"Sound Meter", "meter", 0, 1}, {"Spectrum", "music", 0, 1},
    };
    /** TV sound counts as heard while XA lines came within this long. */
    private static final long HEARS_FOR_MS = 1000;

    private static UsbDevice device;
    private static PendingIntent permissionRequest;
    private static final List<String> received = new ArrayList<>();

    // The tree's state.
    private static boolean on = true;
    private static int fx, bri = 160, spd = 128, cyc, color = 0xFFA040;
    private static long lastSound = -HEARS_FOR_MS, nextCycle;
    static int level, beats;
    static final int[] bands = new int[8];

    private TreeStandIn() { }

    /** Plugs the tree in, without permission, and tells the app as the system would. */
    public static void plug(Context context) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "tree", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{control, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x303a, 0x1001, UsbConstants.USB_CLASS_COMM,
                0, 0, "TelriTor", "Light tree", "1.0", new UsbConfiguration[]{config}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // UsbDevice gathers its interfaces on first use into an array it publishes before filling.
        // Android gives each caller its own copy; this one object is shared by the app's threads,
        // so the array is filled here, before any of them sees the device.
        device.getInterfaceCount();
        usb(context).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void unplug(Context context) {
        if (device == null) return;
        usb(context).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        device = null;
        permissionRequest = null;
    }

    /** Whether the app has asked for USB permission and not been answered. */
    public static boolean permissionAsked() {
        return permissionRequest != null;
    }

    /** Answers the pending USB permission request, as the user's choice in the system dialog. */
    public static void answer(Context context, boolean allow) throws PendingIntent.CanceledException {
        PendingIntent pi = permissionRequest;
        permissionRequest = null;
        if (pi == null) return;
        if (allow) usb(context).grant(device);
        pi.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
    }

    /** The lines received since the last call, repeats folded, XA lines summed up. */
    public static synchronized List<String> takeReceived() {
        List<String> out = new ArrayList<>();
        int sound = 0;
        String last = null;
        int repeats = 0;
        for (String line : received) {
            if (line.startsWith("XA")) { sound++; continue; }
            if (line.equals(last)) { repeats++; continue; }
            if (last != null) out.add(last + (repeats > 0 ? "  (x" + (repeats + 1) + ")" : ""));
            last = line;
            repeats = 0;
        }
        if (last != null) out.add(last + (repeats > 0 ? "  (x" + (repeats + 1) + ")" : ""));
        if (sound > 0) out.add(String.format(Locale.US, "XA x%d, last level %d, beats %d, bands %s",
                sound, level, beats, java.util.Arrays.toString(bands)));
        received.clear();
        return out;
    }

    private static Usb usb(Context context) {
        return Shadow.extract(context.getSystemService(UsbManager.class));
    }

    /** Handles one line from the app; returns the answer, or null. */
    static synchronized String receive(String line) {
        received.add(line);
        long now = SystemClock.uptimeMillis();
        if (cyc > 0 && now >= nextCycle) {
            if (nextCycle != 0) fx = (fx + 1) % EFFECTS.length;
            nextCycle = now + cyc * 1000L;
        }
        if (line.equals("XT?") || line.equals("XT.")) return "@XT " + state(line.equals("XT?"), now);
        if (line.startsWith("XT s ")) {
            for (String pair : line.substring(5).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) apply(kv[0], kv[1]);
            }
        } else if (line.startsWith("XA") && line.length() == 22) {
            level = Integer.parseInt(line.substring(2, 4), 16);
            beats = Integer.parseInt(line.substring(4, 6), 16);
            for (int i = 0; i < 8; i++) bands[i] = Integer.parseInt(line.substring(6 + 2 * i, 8 + 2 * i), 16);
            lastSound = now;
        }
        return null;
    }

    private static void apply(String key, String value) {
        try {
            switch (key) {
                case "on": on = Integer.parseInt(value) != 0; break;
                case "fx": fx = Math.floorMod(Integer.parseInt(value), EFFECTS.length); break;
                case "bri": bri = Integer.parseInt(value); break;
                case "spd": spd = Integer.parseInt(value); break;
                case "cyc": cyc = Integer.parseInt(value); nextCycle = 0; break;
                case "c": color = Integer.parseInt(value, 16); break;
                default: break;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private static String state(boolean full, long now) {
        try {
            JSONObject j = new JSONObject().put("on", on ? 1 : 0).put("fx", fx).put("bri", bri)
                    .put("spd", spd).put("cyc", cyc).put("c", String.format(Locale.US, "%06x", color))
                    .put("tv", now - lastSound < HEARS_FOR_MS ? 1 : 0);
            if (full) {
                JSONArray list = new JSONArray();
                for (Object[] e : EFFECTS) list.put(new JSONArray(java.util.Arrays.asList(e)));
                j.put("fxl", list);
            }
            return j.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** UsbManager as the system has it, holding the permission request for {@link #answer}. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice d, PendingIntent pi) {
            permissionRequest = pi;
        }

        void grant(UsbDevice d) {
            grantPermission(d);
        }
    }

    /** The tree's side of the wire: what the app writes is read by the tree, and its answers come back. */
    @Implements(UsbDeviceConnection.class)
    public static class Wire {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final StringBuilder answers = new StringBuilder();
        private boolean closed;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) { return true; }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) { return true; }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer,
                                      int length, int timeout) {
            return length;
        }

        @Implementation
        protected void close() {
            synchronized (this) { closed = true; notifyAll(); }
            synchronized (TreeStandIn.class) { received.add("(port closed)"); }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return write(buffer, offset, length);
            synchronized (this) {
                long until = System.currentTimeMillis() + timeout;
                while (answers.length() == 0 && !closed && System.currentTimeMillis() < until) {
                    try { wait(Math.max(1, until - System.currentTimeMillis())); }
                    catch (InterruptedException e) { return -1; }
                }
                if (closed || device == null || answers.length() == 0) return -1;
                byte[] bytes = answers.toString().getBytes(StandardCharsets.UTF_8);
                int n = Math.min(length, bytes.length);
                System.arraycopy(bytes, 0, buffer, offset, n);
                answers.delete(0, new String(bytes, 0, n, StandardCharsets.UTF_8).length());
                return n;
            }
        }

        private synchronized int write(byte[] buffer, int offset, int length) {
            if (closed || device == null) return -1;
            for (int i = offset; i < offset + length; i++) {
                if (buffer[i] == '\n') {
                    String answer = receive(line.toString(StandardCharsets.US_ASCII));
                    line.reset();
                    if (answer != null) answers.append(answer).append("\r\n");
                } else {
                    line.write(buffer[i]);
                }
            }
            notifyAll();
            return length;
        }
    }
}
