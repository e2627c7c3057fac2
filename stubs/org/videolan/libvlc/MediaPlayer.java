// Stand-in for libVLC's org.videolan.libvlc.MediaPlayer (libVLC's native player can't run on the
// JVM): keeps the time, length, rate, volume and playing state of the media it is given, with the
// time following the clock while playing, and sends the player events to its listener on the main
// looper. The length comes from ffprobe when playback starts.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int LengthChanged = 0x111;

        protected Event(int type, long arg1, float argf1) {
            super(type, arg1, argf1);
        }

        /**
         * The buffering percentage of a Buffering event.
         */
        public float getBuffering() {
            return argf1;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<MediaPlayer.Event> {
    }

    /**
     * How often TimeChanged and PositionChanged are sent while playing, in milliseconds.
     */
    private static final long TICK_MS = 250;

    private final AWindow window = new AWindow();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = this::tick;
    private Media media;
    private EventListener listener;
    private boolean released;
    /**
     * Counts the inputs opened and closed, so a length probed for an input that is gone is dropped.
     */
    private int session;
    /**
     * An input exists from play() until stop(); without one, time and length are -1.
     */
    private boolean opened;
    private boolean playRequested;
    private boolean playing;
    private boolean ended;
    private long length = -1;
    /**
     * The time at clockBase, in milliseconds of the media.
     */
    private long position;
    private long clockBase;
    private float rate = 1.0f;
    private int volume = 100;

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalArgumentException("LibVLC is null or released");
        }
    }

    public IVLCVout getVLCVout() {
        return window;
    }

    public synchronized void setMedia(Media media) {
        closeInput();
        this.media = media;
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the media on the first call or after stop or the end, reading its length in the
     * background; playback starts once the length is known. On a paused input it resumes.
     */
    public synchronized void play() {
        if (released || media == null) {
            return;
        }
        playRequested = true;
        if (ended) {
            closeInput();
            playRequested = true;
        }
        if (!opened) {
            openInput();
        } else if (length >= 0 && !playing) {
            startClock();
        }
    }

    public synchronized void pause() {
        playRequested = false;
        if (!playing) {
            return;
        }
        position = currentTime();
        playing = false;
        handler.removeCallbacks(ticker);
        post(Event.Paused, 0, 0f);
    }

    public synchronized void stop() {
        closeInput();
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * The current time in milliseconds, or -1 without an input.
     */
    public synchronized long getTime() {
        return opened ? currentTime() : -1;
    }

    /**
     * Moves to the given time, limited to the length. Returns the new time, or -1 when there is no
     * input to seek in yet. fast makes no difference here.
     */
    public synchronized long setTime(long time, boolean fast) {
        if (!opened || length < 0 || ended) {
            return -1;
        }
        position = Math.max(0, Math.min(time, length));
        clockBase = SystemClock.elapsedRealtime();
        post(Event.TimeChanged, position, 0f);
        post(Event.PositionChanged, 0, length > 0 ? (float) position / length : 0f);
        return position;
    }

    /**
     * The length in milliseconds, or -1 while it is unknown or without an input.
     */
    public synchronized long getLength() {
        return opened ? length : -1;
    }

    public synchronized void setRate(float rate) {
        position = currentTime();
        clockBase = SystemClock.elapsedRealtime();
        this.rate = rate;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public synchronized void release() {
        closeInput();
        window.detachViews();
        listener = null;
        released = true;
    }

    private void openInput() {
        opened = true;
        ended = false;
        position = 0;
        length = -1;
        final int opening = ++session;
        final Media openedMedia = media;
        post(Event.Opening, 0, 0f);
        Thread probe = new Thread(() -> {
            long probedLength = openedMedia.probeLength();
            onInputOpened(opening, probedLength);
        }, "libvlc-open");
        probe.setDaemon(true);
        probe.start();
    }

    private synchronized void onInputOpened(int opening, long probedLength) {
        if (opening != session || !opened) {
            return;
        }
        if (probedLength < 0) {
            opened = false;
            playRequested = false;
            post(Event.EncounteredError, 0, 0f);
            return;
        }
        length = probedLength;
        post(Event.Buffering, 0, 100f);
        if (playRequested) {
            startClock();
        }
        post(Event.LengthChanged, length, 0f);
    }

    private void closeInput() {
        boolean wasOpened = opened;
        session++;
        opened = false;
        playRequested = false;
        playing = false;
        ended = false;
        position = 0;
        length = -1;
        handler.removeCallbacks(ticker);
        if (wasOpened) {
            post(Event.Stopped, 0, 0f);
        }
    }

    private void startClock() {
        clockBase = SystemClock.elapsedRealtime();
        playing = true;
        post(Event.Playing, 0, 0f);
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, TICK_MS);
    }

    private long currentTime() {
        if (!playing) {
            return position;
        }
        long time = position + (long) ((SystemClock.elapsedRealtime() - clockBase) * rate);
        return length >= 0 ? Math.min(time, length) : time;
    }

    /**
     * Runs on the main looper while playing: reports the time, and the end once it is reached.
     */
    private synchronized void tick() {
        if (!playing) {
            return;
        }
        long time = currentTime();
        post(Event.TimeChanged, time, 0f);
        post(Event.PositionChanged, 0, length > 0 ? (float) time / length : 0f);
        if (time >= length) {
            position = length;
            playing = false;
            playRequested = false;
            ended = true;
            post(Event.EndReached, 0, 0f);
            return;
        }
        handler.postDelayed(ticker, TICK_MS);
    }

    private void post(int type, long arg1, float argf1) {
        final Event event = new Event(type, arg1, argf1);
        handler.post(() -> {
            EventListener current;
            synchronized (MediaPlayer.this) {
                current = listener;
            }
            if (current != null) {
                current.onEvent(event);
            }
        });
    }
}
