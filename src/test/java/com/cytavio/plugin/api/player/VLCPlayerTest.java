/*
 * Tests the software player against the libVLC classes here, whose MediaPlayer decodes nothing and
 * posts its events to the main looper. The mMediaPlayer, mLibVLC and mEventHandler fields are read
 * by reflection. Through them a test can inspect the options and media the player built, call its
 * event handler directly, or see it drop its MediaPlayer on release. The holder's callbacks and
 * the vout's layout listener are driven by hand to check how video output is attached, detached
 * and laid out.
 */
package com.cytavio.plugin.api.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.view.SurfaceHolder;

import com.cytavio.plugin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.Event;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VLCPlayerTest {
    private final Host host = new Host();
    private final AbstractPlayer player = AbstractPlayer.init(host.activity, "software", host.surfaceView, host.listener, null);

    private MediaPlayer vlc() {
        return getField(player, "mMediaPlayer");
    }

    private MediaPlayer playing() {
        // Any URL plays here, since this MediaPlayer checks no media, unlike ShadowMediaPlayer in
        // the hardware tests.
        player.play("rtsp://media.test/live");
        Host.idle();
        host.calls.clear();
        return vlc();
    }

    @Test
    public void playsThroughLibVLC() {
        player.play("udp://host:1234");
        Host.idle();
        // onPrepare comes at play, then the posted Opening and Playing events, with onStart
        // reported just before playing.
        assertEquals(asList("onPrepare", "opening", "onStart", "playing"), host.calls);
        assertEquals(asList("--aout=android_audiotrack", "--audio-filter=normvol", "--norm-max-level=3.000000"),
                ((LibVLC) getField(player, "mLibVLC")).options);
        // A udp URL without a source gets '@' before its host; one that has an '@' already is kept
        // as it is, as the next play shows.
        assertEquals("udp://@host:1234", vlc().getMedia().getUri().toString());
        // Hardware decoding is switched on for the media, and the views are attached once playback
        // starts.
        assertTrue(vlc().getMedia().hwDecoderEnabled);
        assertTrue(vlc().getVLCVout().areViewsAttached());
        // A new URL replaces the media at once, without waiting for the looper.
        player.play("udp://src@host:1234");
        assertEquals("udp://src@host:1234", vlc().getMedia().getUri().toString());
    }

    @Test
    public void libVLCEventsBecomeEvents() {
        playing();
        MediaPlayer.EventListener handler = getField(player, "mEventHandler");
        // Each type goes straight to the handler, bypassing the looper.
        for (int type : new int[] { Event.EndReached, Event.EncounteredError, Event.Stopped, Event.Paused,
                Event.TimeChanged, Event.PositionChanged, Event.PausableChanged, Event.Vout, Event.ESAdded, Event.ESDeleted })
            handler.onEvent(new Event(type));
        // EndReached, EncounteredError and Stopped each report onFinished before their event, and
        // Vout produces no entry.
        assertEquals(asList("onFinished", "end_reached", "onFinished", "encountered_error", "onFinished", "stopped",
                "paused", "time_changed", "position_changed", "pausable_changed", "es_added", "es_deleted"), host.calls);
    }

    @Test
    public void videoOutputFollowsLayoutAndSurface() {
        // The vout keeps the listener given to attachViews, so the test can report a video size
        // the way libVLC would.
        MediaPlayer.VLCVout vout = (MediaPlayer.VLCVout) playing().getVLCVout();
        player.setAspect(AbstractPlayer.VideoAspect.BEST_FIT);
        vout.layoutListener.onNewVideoLayout(vout, 640, 360, 640, 360, 1, 1);
        // 360/640 of the 320 px wide screen, centred in its 470 px height.
        assertEquals(180, host.surfaceView.getLayoutParams().height);
        // Loss and return of the surface, signalled through the holder as Android would, detach
        // and then reattach the vout.
        for (SurfaceHolder.Callback callback : host.holder.getCallbacks())
            callback.surfaceDestroyed(host.holder);
        assertFalse(vout.areViewsAttached());
        for (SurfaceHolder.Callback callback : host.holder.getCallbacks())
            callback.surfaceCreated(host.holder);
        assertTrue(vout.areViewsAttached());
        // After reattaching, the layout still follows the video: 4:3 gives 320*360/480 = 240.
        vout.layoutListener.onNewVideoLayout(vout, 480, 360, 480, 360, 1, 1);
        assertEquals(240, host.surfaceView.getLayoutParams().height);
    }

    @Test
    public void transportAndReleaseBuildANewPlayer() {
        MediaPlayer vlc = playing();
        // Pause and resume both go through posted events, hence the idles.
        player.pause();
        Host.idle();
        assertFalse(player.isPlaying());
        player.play();
        Host.idle();
        assertTrue(player.isPlaying());
        // The set time reads back as 5000 ms = 5 s, and length is set directly as 60000 ms = 60 s.
        player.setPositionInMillisec(5000);
        vlc.length = 60000;
        assertEquals(5, player.getCurrentPositionInSec());
        assertEquals(60, player.getDurationInSec());
        // Resuming is reported as a fresh start, with opening, onStart and playing, and no resume
        // event.
        assertEquals(asList("paused", "opening", "onStart", "playing"), host.calls);
        player.release();
        Host.idle();
        // release drops the MediaPlayer and detaches its views without reporting anything, so the
        // count stays at four.
        assertNull(vlc());
        assertFalse(vlc.getVLCVout().areViewsAttached());
        assertEquals(4, host.calls.size());
        player.play("rtsp://media.test/live");
        // Playing after release builds a new MediaPlayer.
        assertNotSame(vlc, vlc());
    }

    @Test
    public void subtitleTracksAreListedAsType4() {
        // Empty before play, and while spuTracks is still null.
        assertTrue(player.getTracks().isEmpty());
        MediaPlayer vlc = playing();
        assertTrue(player.getTracks().isEmpty());
        // A subtitle track keeps libVLC's id as its index and its name as lang, with type 4.
        vlc.spuTracks = new MediaPlayer.TrackDescription[] { new MediaPlayer.TrackDescription(3, "English") };
        List<AbstractPlayer.Track> tracks = player.getTracks();
        assertEquals(1, tracks.size());
        assertEquals(3, tracks.get(0).index);
        assertEquals(4, tracks.get(0).type);
        assertEquals("English", tracks.get(0).lang);
        player.selectTrack(3);
        assertEquals(3, vlc.getSpuTrack());
        player.deselectTrack(3);
        // Deselecting sets the subtitle track to -1, the value it starts with.
        assertEquals(-1, vlc.getSpuTrack());
    }
}
