/*
 * A stand-in for the TV's sound output, which this machine lacks: a shadow of Visualizer that, while
 * enabled, hands its listener FFT captures at the rate asked for, computed from the samples of a
 * WAV file at the current play position, in Visualizer's 8-bit FFT layout; silence when nothing
 * plays.
 */
package com.telritor.christmascountdown.stubs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@Implements(Visualizer.class)
public class TvAudio extends ShadowVisualizer {

    /** A device's fastest capture rate, in milliHertz. */
    private static final int MAX_CAPTURE_RATE = 20000;

    private static volatile short[] samples;
    private static volatile int sampleRate = 44100;
    private static volatile long startedAt;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable capture = this::capture;
    private int rate = MAX_CAPTURE_RATE;
    private boolean on;
    private int size = 1024;

    /** Plays a 16-bit PCM WAV file from its start, its channels mixed to one. */
    public static void play(File wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("not a WAV file");
        int channels = 1, rate = 44100, bits = 16;
        for (int at = 12; at + 8 <= b.limit(); ) {
            int id = b.getInt(at), length = b.getInt(at + 4);
            if (id == 0x20746d66) { // "fmt "
                channels = b.getShort(at + 10);
                rate = b.getInt(at + 12);
                bits = b.getShort(at + 22);
            } else if (id == 0x61746164) { // "data"
                if (bits != 16) throw new IOException("only 16-bit PCM plays");
                int frames = Math.min(length, b.limit() - at - 8) / (2 * channels);
                short[] mono = new short[frames];
                for (int f = 0; f < frames; f++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += b.getShort(at + 8 + 2 * (f * channels + c));
                    mono[f] = (short) (sum / channels);
                }
                sampleRate = rate;
                startedAt = SystemClock.uptimeMillis();
                samples = mono;
                return;
            }
            at += 8 + length + (length & 1);
        }
        throw new IOException("no data in the WAV file");
    }

    public static void mute() {
        samples = null;
    }

    /** As on a TV, hearing the output mix needs RECORD_AUDIO. */
    @Implementation
    protected int native_setup(Object visualizer, int session, int[] id, Parcel attribution) {
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED ? Visualizer.SUCCESS : Visualizer.ERROR;
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return MAX_CAPTURE_RATE;
    }

    @Override @Implementation
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate,
                                         boolean waveform, boolean fft) {
        this.rate = rate > 0 ? rate : MAX_CAPTURE_RATE;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Override @Implementation
    protected int native_setCaptureSize(int size) {
        this.size = size;
        return super.native_setCaptureSize(size);
    }

    @Override @Implementation
    protected int native_setEnabled(boolean enabled) {
        on = enabled;
        main.removeCallbacks(capture);
        if (enabled) main.postDelayed(capture, 1_000_000L / rate);
        return super.native_setEnabled(enabled);
    }

    @Override @Implementation
    protected void native_release() {
        on = false;
        main.removeCallbacks(capture);
        super.native_release();
    }

    @Override @Implementation
    protected int native_getSamplingRate() {
        return sampleRate * 1000;
    }

    private void capture() {
        if (!on) return;
        triggerDataCapture();
        main.postDelayed(capture, 1_000_000L / rate);
    }

    /**
     * Byte 0 is the DC term and byte 1 the Nyquist term; then each bin's real and imaginary
     * parts, for 8-bit samples, scaled so a full-scale sine gives a magnitude of about 128.
     */
    @Override @Implementation
    protected int native_getFft(byte[] fft) {
        java.util.Arrays.fill(fft, (byte) 0);
        short[] now = samples;
        if (now == null) return 0;
        int from = (int) ((SystemClock.uptimeMillis() - startedAt) * sampleRate / 1000);
        int n = fft.length;
        if (from < 0 || from + n > now.length) return 0;
        double[] x = new double[n], cos = new double[n], sin = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = now[from + i] / 256.0;
            cos[i] = Math.cos(2 * Math.PI * i / n);
            sin[i] = Math.sin(2 * Math.PI * i / n);
        }
        for (int k = 1; k < n / 2; k++) {
            double re = 0, im = 0;
            for (int i = 0; i < n; i++) {
                int a = k * i % n;
                re += x[i] * cos[a];
                im -= x[i] * sin[a];
            }
            fft[2 * k] = clamp(re * 2 / n);
            fft[2 * k + 1] = clamp(im * 2 / n);
        }
        return 0;
    }

    private static byte clamp(double v) {
        return (byte) Math.max(-128, Math.min(127, Math.round(v)));
    }
}
