/*
 * Plays a media URI through libVLC on a surface view and reports player activity to the listener
 * held by the base class. The player is created lazily by play(String) and reused until release()
 * tears it down, after which the next play(String) builds a fresh one. The surface callbacks
 * attach and detach video output as the surface comes and goes. The libVLC event listener turns
 * player events into onStart, onFinished and named onEvent calls. The layout listener feeds video
 * dimensions into the inherited size fields. Seeking, pausing and track calls only act on an
 * existing player, and most of them only while it is playing.
 */
package com.cytavio.plugin.api.player;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VLCPlayer extends AbstractPlayer {

    /**
     * Returned by getDecoder() for every call.
     */
    public static final String DECODER_SOFTWARE = "software";

    private static final String PLAYER_NAME = "android-vlc";
    private static final String TAG = "TBPlayer/" + PLAYER_NAME;

    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;

    public VLCPlayer(Activity activity, SurfaceView tbSurfaceView, OnEventListener listener, AbstractPlayer.Position position){
        super(activity, PLAYER_NAME, tbSurfaceView, listener, position);

        // The callback keeps the libVLC output in step with the surface lifecycle, so a surface
        // rebuilt after backgrounding gets video again without a new play(String) call.
        if (mSurfaceView.getHolder()!=null){
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated");
                    // Reattaches video only when a player exists and its views are not already
                    // attached, with the layout listener. Audio-only playback never attaches.
                    if(mMediaPlayer!=null && !mMediaPlayer.getVLCVout().areViewsAttached()) {
                        try {
                            if (!mAudioOnly)
                                mMediaPlayer.getVLCVout().attachViews(mOnNewVideoLayoutListener);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d(TAG,String.format("surfaceChanged (format %s, %d, %d)", pixelFormat(format), width, height));
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceDestroyed");
                    // Detaching when the surface goes away keeps libVLC from drawing into a
                    // destroyed surface; surfaceCreated reattaches later.
                    if (mMediaPlayer!=null)
                        mMediaPlayer.getVLCVout().detachViews();
                }
            });
        }
    }

    /**
     * Turns a surface format code into a readable name for the surfaceChanged log only; codes not
     * listed come out as, for example, "UNKNOWN (7)".
     */
    private String pixelFormat(int format) {
        switch (format) {
            case PixelFormat.RGBA_8888:
                return "RGBA_8888";
            case PixelFormat.RGBX_8888:
                return "RGBX_8888";
            case PixelFormat.RGB_888:
                return "RGB_888";
            case PixelFormat.RGB_565:
                return "RGB_565";
            default:
                return String.format("UNKNOWN (%d)", format);
        }
    }

    /**
     * Stopped, EndReached and EncounteredError each call onFinished before sending their event
     * name, so the listener treats all three as the end of playback. Playing refreshes the video
     * size before onStart.
     */
    private final MediaPlayer.EventListener mEventHandler = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    mOnEventListener.onEvent(VLCPlayer.this,"opening");
                    break;
                case MediaPlayer.Event.Playing:
                    updateVideoSize();
                    mOnEventListener.onStart();
                    mOnEventListener.onEvent(VLCPlayer.this,"playing");
                    break;
                case MediaPlayer.Event.Paused:
                    mOnEventListener.onEvent(VLCPlayer.this,"paused");
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.i(TAG, "MediaPlayerStopped");
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(VLCPlayer.this,"stopped");
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.i(TAG, "MediaPlayerEndReached");
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(VLCPlayer.this,"end_reached");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.i(TAG, "MediaPlayerEncounteredError");
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(VLCPlayer.this,"encountered_error");
                    break;
                case MediaPlayer.Event.TimeChanged:
                    mOnEventListener.onEvent(VLCPlayer.this,"time_changed");
                    break;
                case MediaPlayer.Event.PositionChanged:
                    mOnEventListener.onEvent(VLCPlayer.this,"position_changed");
                    break;
                case MediaPlayer.Event.PausableChanged:
                    mOnEventListener.onEvent(VLCPlayer.this,"pausable_changed");
                    break;
                // Video output events are dropped without a log line, unlike unknown types, which
                // are logged in hex.
                case MediaPlayer.Event.Vout:
                    break;
                case MediaPlayer.Event.ESAdded:
                    mOnEventListener.onEvent(VLCPlayer.this,"es_added");
                    break;
                case MediaPlayer.Event.ESDeleted:
                    mOnEventListener.onEvent(VLCPlayer.this,"es_deleted");
                    break;
                default:
                    Log.w(TAG, String.format("Unknown event (0x%x)", event.type));
                    break;
            }
        }
    };

    /**
     * Only the full width and height are stored; the visible size and aspect ratio arguments are
     * not used.
     */
    private final IVLCVout.OnNewVideoLayoutListener mOnNewVideoLayoutListener = new IVLCVout.OnNewVideoLayoutListener() {
        @Override
        public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth,
                                     int visibleHeight, int sarNum, int sarDen) {
            mVideoWidth = width;
            mVideoHeight = height;
            updateVideoSize();
        }
    };

    @Override
    public void play(String uri) {
        try {
            // LibVLC is built once with an Android audio output and a volume normalization filter,
            // and is kept until release().
            if (mLibVLC == null) {
                ArrayList<String> options = new ArrayList<>();
                options.add("--aout=android_audiotrack");
                options.add("--audio-filter=normvol");
                options.add("--norm-max-level=3.000000");
                mLibVLC = new LibVLC(mActivity, options);
            }

            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer(mLibVLC);
                mMediaPlayer.getVLCVout().setVideoView(mSurfaceView);
                // Views are attached when the player is built, and again in surfaceCreated. Later
                // layout changes arrive through this listener.
                mMediaPlayer.getVLCVout().attachViews(mOnNewVideoLayoutListener);

                mMediaPlayer.getVLCVout().addCallback(new IVLCVout.Callback() {

                    @Override
                    public void onSurfacesCreated(IVLCVout vlcVout) {
                        Log.d(TAG, "surfaceCreated");
                    }

                    @Override
                    public void onSurfacesDestroyed(IVLCVout vlcVout) {
                        Log.d(TAG, "surfaceDestroyed");
                    }
                });
            }
            // Keeps the screen awake while this surface is shown.
            mSurfaceView.getHolder().setKeepScreenOn(true);
            mMediaPlayer.setEventListener(mEventHandler);
			if (uri.contains("udp://") && !uri.contains("@"))
            {
				uri = uri.replace("udp://", "udp://@");
			}
            Log.v(TAG, "Set media for VLC : " + uri);


            Media media = new Media(mLibVLC, Uri.parse(uri));
            // Hardware decoding is enabled but not forced.
            media.setHWDecoderEnabled(true, false);
            mMediaPlayer.setMedia(media);
            // The player holds its own reference to the media.
            media.release();
            mMediaPlayer.play();
            // onPrepare is called right after play() is requested, before libVLC has reported
            // Opening or Playing.
            mOnEventListener.onPrepare();
        } catch (Exception e) {
            e.printStackTrace();
            mOnEventListener.onFinished();
            mOnEventListener.onEvent(VLCPlayer.this,"encountered_error");
        }
    }

    @Override
    public void release() {
        Log.v(TAG, "Release");
        if (mMediaPlayer != null) {
            try {
                // Pause and stop only run when playback is active; a paused player goes straight
                // to teardown.
                if (mMediaPlayer.isPlaying()) {
                    Log.v(TAG, "pause");
                    mMediaPlayer.pause();
                    Log.v(TAG, "stop");
                    mMediaPlayer.stop();
                }
                // Clearing the event listener first stops Stopped or other late events from
                // reaching the listener during teardown.
                mMediaPlayer.setEventListener(null);
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.release();
                mMediaPlayer = null;
                // LibVLC is released after the media player that was created from it. An exception
                // at any step skips the steps after it.
                mLibVLC.release();
                mLibVLC = null;
                updateSurfaceView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void play() {
        if (mMediaPlayer != null) {
            mMediaPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer!=null && mMediaPlayer.isPlaying();
    }

    @Override
    public long getCurrentPositionInMillisec() {
        // Returns 0 whenever the player is not playing, including while paused, so callers cannot
        // read a paused position here.
        return isPlaying() ? mMediaPlayer.getTime() : 0;
    }

    @Override
    public long getDurationInMillisec() {
        return isPlaying() ? mMediaPlayer.getLength() : 0;
    }

    @Override
    public void setPositionInMillisec(long positionInMillisec) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setTime(positionInMillisec);
        }
    }

    @Override
    public List<Track> getTracks() {

        List<Track> tracks = new ArrayList<>();

        try {
            if (isPlaying()){
                for(MediaPlayer.TrackDescription td: mMediaPlayer.getSpuTracks()){
                    Track track = new Track();
                    track.index = td.id;
                    track.type = android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;
                    track.lang = td.name;
                    tracks.add(track);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return tracks;
    }

    @Override
    public void selectTrack(int index) {
        if (isPlaying()){
            mMediaPlayer.setSpuTrack(index);
        }
    }

    @Override
    public void deselectTrack(int index) {
        if (isPlaying()){
            mMediaPlayer.setSpuTrack(-1);
        }
    }

    @Override
    public String getDecoder() {
        return DECODER_SOFTWARE;
    }
}
