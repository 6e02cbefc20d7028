package com.telritor.christmascountdown;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.os.SystemClock;

/**
 * Hears what the TV plays: a Visualizer on the output mix, its FFT captures turned by a
 * SoundAnalyzer into a level, a beat count and eight bands.
 */
final class TvSound {

    interface Callback { void onSound(int level, int beats, int[] bands); }

    /** The capture size SoundAnalyzer is tuned for. */
    private static final int CAPTURE_SIZE = 1024;

    private final Context context;
    private final Callback callback;
    private Visualizer visualizer;
    private volatile SoundAnalyzer analyzer;

    TvSound(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Android calls hearing the output mix "record audio". */
    boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    synchronized void start() {
        if (visualizer != null) return;
        Visualizer v = null;
        try {
            // Session 0 is the output mix.
            v = new Visualizer(0);
            v.setCaptureSize(CAPTURE_SIZE);
            // getSamplingRate() is in milliHertz.
            SoundAnalyzer a = new SoundAnalyzer(CAPTURE_SIZE, v.getSamplingRate() / 1000);
            v.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override public void onWaveFormDataCapture(Visualizer vis, byte[] wave, int rate) { }

                @Override public void onFftDataCapture(Visualizer vis, byte[] fft, int rate) {
                    // A capture already on its way when sound stopped is dropped.
                    if (analyzer != a) return;
                    a.analyse(fft, SystemClock.uptimeMillis());
                    callback.onSound(a.level, a.beats, a.bands);
                }
            }, Visualizer.getMaxCaptureRate(), false, true);
            analyzer = a;
            v.setEnabled(true);
            visualizer = v;
        } catch (RuntimeException e) {
            // Without the permission, or with the effect busy, it stays off.
            analyzer = null;
            if (v != null) v.release();
        }
    }

    synchronized void stop() {
        if (visualizer == null) return;
        analyzer = null;
        visualizer.setEnabled(false);
        visualizer.release();
        visualizer = null;
    }

    synchronized boolean running() { return visualizer != null; }

    /** The latest eight bands, 0-255 each, or null while not running. */
    int[] bands() {
        SoundAnalyzer a = analyzer;
        return a == null ? null : a.bands;
    }

    /** The latest level, 0-255. */
    int level() {
        SoundAnalyzer a = analyzer;
        return a == null ? 0 : a.level;
    }
}
