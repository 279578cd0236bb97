/*
 * Plays a url through Android's MediaPlayer and passes its callbacks to the OnEventListener as
 * named events. Each play(url) releases any old MediaPlayer and builds a new one with listeners.
 * If the surface is valid it prepares at once; otherwise it stores a task that the surface
 * callback posts to the main thread once the surface exists. onPrepared starts playback, and
 * errors rebuild the player up to three times before an error event. Every method and callback
 * shares mMediaPlayer, which release nulls.
 */
package com.cytavio.plugin.api.player;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SubtitleData;
import android.media.TimedText;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cytavio.plugin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HWPlayer extends AbstractPlayer {

    private final static String PLAYER_NAME = "android-hw";
    private final static String TAG = AbstractPlayer.TAG + PLAYER_NAME;

    public final static String DECODER_HARDWARE = "hardware";

    // Media player class
    private MediaPlayer mMediaPlayer = null;

    // Flag to indicate whether the stream is buffering or not
    private boolean isBuffering = false;
    /**
     * Deferred prepare task, set by play when the surface is not valid yet; surfaceCreated posts
     * it once and clears it.
     */
    private Runnable mPendingStart = null;
    /**
     * Retries since the last good prepare; onPrepared or the final error report set it back to 0,
     * but a new play call does not.
     */
    private int mRestartCount = 0;

    public HWPlayer(Activity activity, SurfaceView surfaceView, OnEventListener onEventListener, Position position) {

        super(activity, PLAYER_NAME, surfaceView, onEventListener, position);

        // Added once per player, so the MediaPlayer's display follows the surface's life.
        if (mSurfaceView.getHolder() != null) {
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d(TAG, "surfaceChanged");
                }

                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated");
                    // With no MediaPlayer, for example after release, a stored pending task stays
                    // unposted.
                    if (mMediaPlayer != null) {
                        if(!mAudioOnly)
                            mMediaPlayer.setDisplay(holder);
                        if(mPendingStart != null) {
                            // Posting runs the task on the main thread after this callback
                            // returns.
                            new Handler(Looper.getMainLooper()).post(mPendingStart);
                            mPendingStart = null;
                        }
                    }
                }

                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceDestroyed");
                    // Detaches the player from the dying surface; the next surfaceCreated attaches
                    // it again.
                    if (mMediaPlayer != null)
                        mMediaPlayer.setDisplay(null);
                }
            });
        }
    }

    public void play(final String url) {
        Log.d(TAG, "Play " + url);
        try {
            // Releasing first leaves a single MediaPlayer per HWPlayer.
            release();
            // Create a new MediaPlayer object
            mMediaPlayer = new MediaPlayer();
            // Reset the player
            mMediaPlayer.reset();

            // Only these three info codes become events; returning false reports them as not
            // handled.
            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(final MediaPlayer mp, final int what, final int arg2) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            mOnEventListener.onEvent(HWPlayer.this, "buffering_start");
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            mOnEventListener.onEvent(HWPlayer.this, "buffering_end");
                            break;
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            mOnEventListener.onEvent(HWPlayer.this, "rendering_start");
                            break;
                    }
                    return false;
                }
            });

            // Set listeners
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                // Releases before notifying, so a listener that queries the player sees isPlaying
                // false and positions of 0.
                public void onCompletion(MediaPlayer mp) {
                    release();
                    mOnEventListener.onFinished();
                    mOnEventListener.onEvent(HWPlayer.this, "complete");
                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {
                    // Success clears the retry count, and clearing isBuffering lets play() resume
                    // later.
                    mRestartCount = 0;
                    mMediaPlayer.start();
                    isBuffering = false;
                    mOnEventListener.onStart();
                    mOnEventListener.onEvent(HWPlayer.this, "prepared");
                }
            });
            // Trace: errors one to three raise mRestartCount to 1, 2 and 3 and rebuild through
            // play(url). The fourth error finds 3, resets it, and sends onFinished plus "error"
            // with what and extra. Returning true marks the error handled, so the completion
            // listener is not called.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, final int what, final int extra) {
                    // Retry up to three times before reporting the error
                    if (mRestartCount < 3){
                        mRestartCount += 1;
                        release();
                        HWPlayer.this.play(url);
                    } else {
                        mRestartCount = 0;
                        release();
                        mOnEventListener.onFinished();
                        mOnEventListener.onEvent(HWPlayer.this, "error", what, extra);
                    }
                    return true;
                }
            });
            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    mOnEventListener.onEvent(HWPlayer.this, "buffering_update", percent);
                }
            });
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                public void onSeekComplete(MediaPlayer mp) {
                    mOnEventListener.onEvent(HWPlayer.this, "seek_complete");
                }
            });

            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                // Stores the size before updateVideoSize, so the surface buffer and the aspect
                // layout use the new dimensions.
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    mVideoHeight = height;
                    mVideoWidth = width;
                    mOnEventListener.onEvent(HWPlayer.this, "video_size_changed", width, height);
                    updateVideoSize();
                }
            });
            mMediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {

                @Override
                public void onTimedText(MediaPlayer mp, TimedText text) {
                    // A null TimedText gives no event.
                    if(text != null)
                        mOnEventListener.onEvent(HWPlayer.this, "timed_text", text.getText());
                }
            });

            // The subtitle data listener exists only from API 28 (Android 9).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                mMediaPlayer.setOnSubtitleDataListener(new MediaPlayer.OnSubtitleDataListener() {
                    @Override
                    public void onSubtitleData(MediaPlayer mp, SubtitleData data) {
                        mOnEventListener.onEvent(HWPlayer.this, "subtitle_data", Utils.toJSON(data));
                    }
                });

            // MediaPlayer's states set the order here: the display and stream type must be set and
            // the data source given before prepareAsync.
            if (mSurfaceView.getHolder().getSurface().isValid()) {
                // Set the the display object
                Log.d(TAG, "start play");
                mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                // Set the audio stream type for the media player
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Set the media source
                mMediaPlayer.setDataSource(url);
                // Prepare the player for playback, asynchronously.
                // We can start just after prepare
                isBuffering = true;
                mMediaPlayer.prepareAsync();
                // Sent as soon as preparation begins, ahead of onStart from onPrepared.
                mOnEventListener.onPrepare();
            } else {
                // Surface not ready yet: start once surfaceCreated fires
                mPendingStart = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "start play after surface");
                        try {
                            // Reads mMediaPlayer when the task runs. If release() ran in between,
                            // the field is null and the exception is only logged; any other
                            // failure is reported as an error.
                            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mMediaPlayer.setDataSource(url);
                            isBuffering = true;
                            mMediaPlayer.prepareAsync();
                            mOnEventListener.onPrepare();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (mMediaPlayer != null) {
                                release();
                                mOnEventListener.onFinished();
                                mOnEventListener.onEvent(HWPlayer.this, "error", MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                            }
                        }
                    }
                };
            }
        } catch (Exception e) {
            // A data source that cannot be set, such as a malformed url, ends like a reported error.
            e.printStackTrace();
            release();
            mOnEventListener.onFinished();
            mOnEventListener.onEvent(HWPlayer.this, "error", MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void release() {
        Log.v(TAG, "Release");
        // If stop or release throws, the field keeps the old player and the surface is not cycled.
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                // The field is already null here, so surface callbacks set off by the visibility
                // toggle neither attach a display nor post a pending task.
                updateSurfaceView();
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    // Resume playback
    public void play() {
        if (mMediaPlayer == null) {
            Log.w(TAG, "Resume is failed! MediaPlayer isn't initialize.");
            return;
        }
        // Refused while preparing (isBuffering) or already playing; after a pause, for example, it
        // calls start and sends "resume".
        if (!isPlaying() && !isBuffering) {
            mMediaPlayer.start();
            mOnEventListener.onEvent(HWPlayer.this, "resume");
        }
    }

    // Pause playback
    public void pause() {
        // isPlaying covers a null player, so pausing with none does nothing.
        if (isPlaying()) {
            mMediaPlayer.pause();
            mOnEventListener.onEvent(HWPlayer.this, "pause");
        }
    }

    public boolean isPlaying() {
        // Any exception from the player, such as a state error, counts as not playing.
        try {
            if (mMediaPlayer != null)
                return mMediaPlayer.isPlaying();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public long getCurrentPositionInMillisec() {
        try {
            // Only a playing player is asked, so a paused stream reports 0 rather than its
            // position.
            return (isPlaying()) ? mMediaPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getDurationInMillisec() {
        try {
            // Like the position, a paused stream reports 0.
            return (isPlaying()) ? mMediaPlayer.getDuration() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setPositionInMillisec(long millisec) {
        if (mMediaPlayer != null) {
            try {
                // The long is cast to int, so values beyond Integer.MAX_VALUE ms (about 24.8 days)
                // wrap; a state error is only logged.
                mMediaPlayer.seekTo((int) millisec);
            } catch (IllegalStateException e) {
                Log.w(TAG, "!!! Can't setPosition");
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<Track> getTracks() {
        // Each index is the track's place in getTrackInfo, the same index that selectTrack and
        // deselectTrack take; the list is empty unless playing.
        List<Track> tracks = new ArrayList<>();
        try {
            if(isPlaying()) {
                MediaPlayer.TrackInfo [] trackInfo = mMediaPlayer.getTrackInfo();
                for (int i = 0; i < trackInfo.length; i++) {
                    MediaPlayer.TrackInfo info = trackInfo[i];
                    Track t = new Track();
                    t.index = i;
                    t.type = info.getTrackType();
                    t.lang = info.getLanguage();
                    tracks.add(t);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tracks;
    }

    @Override
    public void selectTrack(int i) {
        // Ignored unless playing; errors are only logged.
        try {
            if (isPlaying())
                mMediaPlayer.selectTrack(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deselectTrack(int i) {
        try {
            if (isPlaying())
                mMediaPlayer.deselectTrack(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDecoder() {
        // This is the string init compares against, so init with "hardware" reuses this player.
        return DECODER_HARDWARE;
    }
}
