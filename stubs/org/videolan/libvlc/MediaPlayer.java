/*
 * Stand-in for libVLC for Android 3.1's MediaPlayer, whose native libraries cannot load on this
 * machine. It decodes nothing: it keeps its state and posts the events libVLC would post for it
 * to its listener on the main looper.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int PausableChanged = 0x10e;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The video output: it keeps the layout listener and the callbacks. */
    public static class VLCVout implements IVLCVout {
        public OnNewVideoLayoutListener layoutListener;
        private final List<Callback> mCallbacks = new ArrayList<>();
        private boolean mAttached;

        /**
         * Ignores the view here, whereas libVLC renders video into the view set through this call.
         */
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            layoutListener = onNewVideoLayoutListener;
            mAttached = true;
            for (Callback callback : mCallbacks)
                callback.onSurfacesCreated(this);
        }

        public void detachViews() {
            mAttached = false;
            for (Callback callback : mCallbacks)
                callback.onSurfacesDestroyed(this);
        }

        public boolean areViewsAttached() {
            return mAttached;
        }

        public void addCallback(Callback callback) {
            mCallbacks.add(callback);
        }
    }

    /** What libVLC reads from the media: 0 and null until set. */
    public long length;
    public TrackDescription[] spuTracks;

    private final VLCVout mVout = new VLCVout();
    private EventListener mEventListener;
    private Media mMedia;
    private boolean mPlaying;
    private long mTime;
    private int mSpuTrack = -1;

    /**
     * The LibVLC argument is ignored here, whereas libVLC creates the player on that instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public Media getMedia() {
        return mMedia;
    }

    public void play() {
        if (mMedia == null)
            return;
        mPlaying = true;
        post(Event.Opening);
        post(Event.Playing);
    }

    public void pause() {
        mPlaying = false;
        post(Event.Paused);
    }

    public void stop() {
        mPlaying = false;
        post(Event.Stopped);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Only clears the playing flag here, whereas libVLC frees the native player, which must not be
     * used afterwards.
     */
    public void release() {
        mPlaying = false;
    }

    /**
     * Gives only the last setTime value here, whereas libVLC reports the playback time as it
     * advances.
     */
    public long getTime() {
        return mTime;
    }

    public long setTime(long time) {
        return mTime = time;
    }

    public long getLength() {
        return length;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    public int getSpuTrack() {
        return mSpuTrack;
    }

    /**
     * Always returns true here, whereas libVLC returns false when the track cannot be set.
     */
    public boolean setSpuTrack(int index) {
        mSpuTrack = index;
        return true;
    }

    // The listener is read when the event is handled, as libVLC does, so one cleared before
    // then gets nothing.
    private void post(final int type) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mEventListener != null)
                    mEventListener.onEvent(new Event(type));
            }
        });
    }
}
