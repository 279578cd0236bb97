/*
 * Base for the video players. It keeps the activity, the SurfaceView, the listener and a Position
 * area, and it sizes the SurfaceView's FrameLayout margins from that area, the chosen VideoAspect
 * and the video's pixel size. Subclasses do the playback through the abstract methods. They set
 * mVideoWidth and mVideoHeight, then call updateVideoSize or updateVideoAspect to lay the view out
 * again. The static init picks or reuses a concrete player by decoder string, and Gson helpers
 * turn the decoders, aspect options and position into or out of JSON.
 */
package com.cytavio.plugin.api.player;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public abstract class AbstractPlayer {

    public final static String TAG = "TBPlayer/";

    // Audio Only mode
    public boolean mAudioOnly;
    /**
     * Aspect modes offered to callers, in this order, as the JSON int array from getAspectList;
     * each is a VideoAspect value that setAspect accepts.
     */
    protected static int[] mAspectList = { VideoAspect.FILL, VideoAspect.BEST_FIT, VideoAspect.FORMAT_16_9,
            VideoAspect.FORMAT_4_3, VideoAspect.FORMAT_1_1, VideoAspect.FORMAT_2_21_1 };

    protected Activity mActivity;
    protected SurfaceView mSurfaceView;
    protected OnEventListener mOnEventListener;

    /**
     * Pixel size of the decoded video, set by subclasses; 0 means unknown, and updateVideoAspect
     * then fills the whole area whatever mAspect says.
     */
    protected int mVideoWidth;
    protected int mVideoHeight;
    protected int mAspect;

    /**
     * Layout area in pixels. A width or height of 0 stands for the full screen, which
     * updateVideoAspect writes back into this object. The object a caller passes in is stored as
     * is, so resize and these writes also change it.
     */
    protected Position mPosition;

    private static final Gson GSON = new Gson();

    private final String mPlayerName;

    /**
     * Integer division truncates, so 2999 ms reads as 2 s.
     */
    public long getCurrentPositionInSec() {
        return getCurrentPositionInMillisec() / 1000;
    }

    public long getDurationInSec() {
        return getDurationInMillisec() / 1000;
    }

    public void setPositionInSec(long sec) {
        setPositionInMillisec(sec * 1000);
    }

    public String getPlayerName() {
        return mPlayerName;
    }

    /**
     * These are the strings init tests: "software" selects VLCPlayer, and HWPlayer reports
     * "hardware" from getDecoder.
     */
    public static String getDecodersJSON() {
        String [] decoders = { "hardware", "software" };
        return GSON.toJson(decoders);
    }

    /**
     * Passes no existing player, so a new player is always built.
     */
    public static AbstractPlayer init(Activity activity, String decoder, SurfaceView surfaceView, OnEventListener onEventListener, Position position) {
        return init(activity, decoder, null, surfaceView, onEventListener, position);
    }

    /**
     * A passed player whose decoder matches is returned unchanged, and the other arguments are
     * ignored; one of another decoder is released. Only "software" selects VLCPlayer; any other
     * value gives HWPlayer, and a null decoder throws NullPointerException.
     */
    public static AbstractPlayer init(final Activity activity, String decoder, AbstractPlayer abstractPlayer, SurfaceView surfaceView, OnEventListener onEventListener, Position position) {
        if(abstractPlayer != null) {
            // Reuse needs an exact match with the player's getDecoder. For example, "auto" never
            // equals HWPlayer's "hardware", so each call with it releases the old HWPlayer and
            // builds a new one.
            if(abstractPlayer.getDecoder().equals(decoder))
                return abstractPlayer;
            else {
                abstractPlayer.release();
                abstractPlayer = null;
            }
        }
        if(decoder.equals("software"))
            abstractPlayer = new VLCPlayer(activity, surfaceView, onEventListener, position);
        else
            abstractPlayer = new HWPlayer(activity, surfaceView, onEventListener, position);
        return abstractPlayer;
    }

    protected AbstractPlayer(Activity activity, String name, SurfaceView surfaceView, OnEventListener onEventListener, Position position) {
        mActivity = activity;
        mPlayerName = name;
        mSurfaceView = surfaceView;
        mOnEventListener = onEventListener;
        // A null position becomes an all-zero area, which the first layout widens to the full
        // screen.
        mPosition = position == null ? getDefaultPosition():position;
        mVideoHeight = mVideoWidth = 0;
        mAspect = VideoAspect.FILL;
    }

    /**
     * aspect is the video height over its width. If the area is relatively taller, it keeps the
     * full width and centres a shorter height; otherwise it keeps the full height and centres a
     * narrower width. For example, a 1920x1080 area at 4:3 (0.75) gives 0.5625, which is not above
     * 0.75, so width = 1080/0.75 = 1440 and leftMargin = left + 240.
     */
    private void resizeByAspect(FrameLayout.LayoutParams params, float aspect) {
        if((float)mPosition.height/mPosition.width  > aspect) {
            int height = (int)(mPosition.width * aspect);
            params.topMargin = mPosition.top + (mPosition.height - height) / 2;
            params.height = height;
            params.width = mPosition.width;
            params.leftMargin = mPosition.left;
        } else {
            int width = (int)(mPosition.height / aspect);
            params.leftMargin = mPosition.left + (mPosition.width - width) / 2;
            params.width = width;
            params.height = mPosition.height;
            params.topMargin = mPosition.top;
        }
    }

    // Here we use Aspect format setting and Video size to make proper Layout size
    public void updateVideoAspect() { updateVideoAspect(false); }
    public void updateVideoAspect(boolean forceWindowSize) {

        // Screen resolution
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            display.getRealSize(screenSize);
        else
            display.getSize(screenSize);

        // A zero width or height, or forceWindowSize, makes the area the full screen, which also
        // keeps resizeByAspect from dividing by zero; top and left are kept.
        if(mPosition.height == 0 || mPosition.width == 0 || forceWindowSize) {
            mPosition.height = screenSize.y;
            mPosition.width = screenSize.x;
        }
        // The cast needs the SurfaceView to sit in a FrameLayout; the existing params object is
        // edited in place and applied by requestLayout below.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();

        // Without a known video size, or in FILL mode, the view is stretched over the whole area.
        if(mVideoHeight == 0 || mVideoWidth == 0 || mAspect == VideoAspect.FILL) {
            params.leftMargin = mPosition.left;
            params.width = mPosition.width;
            params.height = mPosition.height;
            params.topMargin = mPosition.top;
        } else
        switch (mAspect) {
            case VideoAspect.BEST_FIT :
                // BEST_FIT uses the video's own ratio; 1280x720, for example, gives 0.5625.
                resizeByAspect(params, (float) mVideoHeight / mVideoWidth);
                break;
            case VideoAspect.FORMAT_16_9 :
                resizeByAspect(params, 0.5625f);
                break;
            case VideoAspect.FORMAT_4_3 :
                resizeByAspect(params, 0.75f);
                break;
            case VideoAspect.FORMAT_1_1 :
                resizeByAspect(params, 1);
                break;
            case VideoAspect.FORMAT_2_21_1 :
                resizeByAspect(params, 0.4524887f);
                break;
        }

        Log.d(TAG, String.format("Resize layout (%d, %d, %d, %d) video (%d, %d)",
                params.leftMargin, params.topMargin, params.width, params.height, mVideoWidth, mVideoHeight));
        mSurfaceView.requestLayout();
        mSurfaceView.invalidate();
    }

    /**
     * No range check: any int is stored and the layout is redone at once.
     */
    public void setAspect(int aspect) {
        mAspect = aspect;
        updateVideoAspect();
    }

    public int getAspect() {
        return mAspect;
    }

    public static String getAspectList() {
        return GSON.toJson(mAspectList);
    }

    public void resize(int l, int t, int w, int h) {
        mPosition.left = l;
        mPosition.top = t;
        mPosition.width = w;
        mPosition.height = h;
        updateVideoAspect();
    }

    /**
     * Malformed JSON only prints the stack trace and keeps the current position.
     */
    public void setPositionJson(String json) {
        try {
            setPosition(GSON.fromJson(json, Position.class));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * null restores the all-zero default, which is full screen on this same layout pass.
     */
    public void setPosition(Position position) {
        if(position == null)
            mPosition = getDefaultPosition();
        else
            mPosition = position;
        updateVideoAspect();
    }

    public String getPositionJSON() {
        return GSON.toJson(getPosition());
    }

    public Position getPosition() {
        return mPosition;
    }

    public void updateVideoSize() {
        updateVideoSize(false);
    }

    /**
     * setFixedSize makes the surface buffer match the video's pixels only once both sizes are
     * positive; the view layout is redone either way.
     */
    public void updateVideoSize(boolean forceWindowSize) {
        if (mSurfaceView.getHolder() != null && mVideoWidth > 0 && mVideoHeight > 0)
            mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        updateVideoAspect(forceWindowSize);
    }

    public void setDefaultPosition() {
        setPosition(getDefaultPosition());
    }

    private Position getDefaultPosition() {
        Position p = new Position();
        p.top = p.left = p.height = p.width = 0;
        return p;
    }

    public void updateSurfaceView() {
        mSurfaceView.setVisibility(View.GONE);
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    public abstract void play(String url);
    public abstract void play();
    public abstract void pause();
    public abstract void release();
    public abstract boolean isPlaying();
    public abstract long getCurrentPositionInMillisec();
    public abstract long getDurationInMillisec();
    public abstract void setPositionInMillisec(long millisec);
    public abstract List<Track> getTracks();
    public abstract void selectTrack(int index);
    public abstract void deselectTrack(int index);
    public abstract String getDecoder();

    /**
     * Margins and size in pixels inside the parent FrameLayout; a width or height of 0 means full
     * screen.
     */
    public static class Position {
        public int top;
        public int left;
        public int width;
        public int height;
    }
    public static class VideoAspect {
        public final static int FILL = 0;
        public final static int BEST_FIT = 1;
        public final static int FORMAT_16_9 = 2;
        public final static int FORMAT_4_3 = 3;
        public final static int FORMAT_1_1 = 4;
        public final static int FORMAT_2_21_1 = 5;
    }

    /**
     * index is the value selectTrack and deselectTrack take; HWPlayer fills type and lang from
     * MediaPlayer.TrackInfo.
     */
    public static class Track {
        public int index;
        public int type;
        public String lang;
    }
}
