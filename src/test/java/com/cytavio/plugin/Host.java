/*
 * Builds for the Robolectric tests the Android side that a host app would give the player, and
 * records what the player reports back. The holder hands out whatever the surface field holds when
 * asked, so a test can release or replace that Surface and the player sees it on its next read.
 * The listener turns every callback into one string in calls, in the order it arrived. The static
 * helpers register fake media with ShadowMediaPlayer and drain the main looper, where posted
 * player work runs.
 */
package com.cytavio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.cytavio.plugin.api.player.AbstractPlayer;
import com.cytavio.plugin.api.player.OnEventListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part, as an app gives it: an Activity whose content is a FrameLayout holding a
 * SurfaceView, whose holder has a Surface, and a listener that records each callback.
 */
public class Host {
    /**
     * setup() takes the Activity through create, start and resume, so the views added to it can be
     * laid out.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Not final: tests release it to make the holder's surface invalid, or assign a new one, and
     * the holder below reads this field on every call.
     */
    public Surface surface = new Surface(new SurfaceTexture(0));
    public final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }
    };
    /**
     * Overridden so that the player, asking the view for its holder, gets the fake one, whose
     * callbacks a test can invoke by hand.
     */
    public final SurfaceView surfaceView = new SurfaceView(activity) {
        @Override
        public SurfaceHolder getHolder() {
            return holder;
        }
    };
    public final List<String> calls = new ArrayList<>();
    /**
     * When set, each recorded call is also printed to standard output.
     */
    public boolean print;
    public final OnEventListener listener = new OnEventListener() {
        public void onPrepare() { record("onPrepare"); }
        public void onStart() { record("onStart"); }
        public void onFinished() { record("onFinished"); }
        public void onEvent(AbstractPlayer player, String event, Object... args) {
            // An event without arguments is kept as its bare name; otherwise the arguments are
            // appended, so onEvent(p, "error", 1, 0) is recorded as "error [1, 0]".
            record(args.length == 0 ? event : event + " " + Arrays.toString(args));
        }
    };

    public Host() {
        FrameLayout layout = new FrameLayout(activity);
        // The view starts at zero size; the tests read the margins and size that the player later
        // writes into these params.
        layout.addView(surfaceView, new FrameLayout.LayoutParams(0, 0));
        activity.setContentView(layout);
    }

    private void record(String call) {
        calls.add(call);
        if (print)
            System.out.println(call);
    }

    /** Registers a media of the given length in ms, so ShadowMediaPlayer plays it. */
    public static void media(String url, int duration) {
        // The second MediaInfo argument is the preparation delay, 0 here, so an asynchronous
        // prepare finishes as soon as the main looper is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    public static void idle() {
        // Runs every task queued on the main looper, where the posted prepare and the libVLC
        // events are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
