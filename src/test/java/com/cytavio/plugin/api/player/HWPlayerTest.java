/*
 * Tests the player that AbstractPlayer.init builds for the "hardware" decoder, against
 * Robolectric's ShadowMediaPlayer. Each test registers a fake media through Host, plays it, drains
 * the main looper and compares the ordered strings that Host's listener recorded. The Android
 * MediaPlayer inside the player is read by reflection from mMediaPlayer, so that the shadow can
 * fire completion, error, info and other callbacks by hand. When that field reads null, the player
 * has let go of its MediaPlayer.
 */
package com.cytavio.plugin.api.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.SubtitleData;
import android.media.TimedText;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.cytavio.plugin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HWPlayerTest {
    private static final String URL = "http://media.test/video.mp4";
    private final Host host = new Host();
    private final AbstractPlayer player = AbstractPlayer.init(host.activity, "hardware", host.surfaceView, host.listener, null);

    private MediaPlayer mediaPlayer() {
        // Read afresh on every call, because tests expect this field to become null after
        // completion or a final error.
        return getField(player, "mMediaPlayer");
    }

    /**
     * Starts a 60 s media, then clears what has been recorded so far, so that a test's assertions
     * see only what follows the start of playback.
     */
    private ShadowMediaPlayer playing() {
        Host.media(URL, 60000);
        player.play(URL);
        Host.idle();
        host.calls.clear();
        return shadowOf(mediaPlayer());
    }

    @Test
    public void startsWhenPrepared() {
        Host.media(URL, 60000);
        player.play(URL);
        Host.idle();
        // onStart is reported before the prepared event itself.
        assertEquals(asList("onPrepare", "onStart", "prepared"), host.calls);
        assertTrue(player.isPlaying());
    }

    @Test
    public void invalidSurfaceDefersTheStartUntilSurfaceCreated() {
        Host.media(URL, 60000);
        // A released Surface is invalid, so play has to wait; nothing is reported until the
        // holder's surfaceCreated callback arrives.
        host.surface.release();
        player.play(URL);
        Host.idle();
        assertTrue(host.calls.isEmpty());
        // The holder reads this field, so assigning it is how the new, valid surface becomes
        // visible to the player.
        host.surface = new Surface(new SurfaceTexture(0));
        // These are the callbacks the player added to the holder; calling them imitates Android
        // creating the surface.
        for (SurfaceHolder.Callback callback : host.holder.getCallbacks())
            callback.surfaceCreated(host.holder);
        Host.idle();
        assertEquals(asList("onPrepare", "onStart", "prepared"), host.calls);
    }

    @Test
    public void unplayableSourceEndsWithAnError() {
        // No media is registered for this URL, so the shadow cannot play it; the error arrives
        // without idling the looper, with what 1 and extra 0.
        player.play("http://media.test/missing.mp4");
        assertEquals(asList("onFinished", "error [1, 0]"), host.calls);
        assertNull(mediaPlayer());
    }

    @Test
    public void completionReleasesThenFinishes() {
        playing().invokeCompletionListener();
        assertEquals(asList("onFinished", "complete"), host.calls);
        assertNull(mediaPlayer());
    }

    @Test
    public void errorRestartsThreeTimesThenReports() {
        playing();
        // Four errors in a row: each of the first three restarts playback, seen as another
        // onPrepare, and the fourth is reported with its what and extra codes.
        for (int i = 0; i < 4; i++)
            shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(asList("onPrepare", "onPrepare", "onPrepare", "onFinished", "error [1, -1004]"), host.calls);
        assertNull(mediaPlayer());
    }

    @Test
    public void playerEventsBecomeEvents() {
        ShadowMediaPlayer shadow = playing();
        MediaPlayer mp = mediaPlayer();
        // Each info code becomes an event name, except METADATA_UPDATE, which has no entry in the
        // expected list.
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        ((MediaPlayer.OnBufferingUpdateListener) getField(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, 50);
        shadow.invokeSeekCompleteListener();
        ((MediaPlayer.OnVideoSizeChangedListener) getField(mp, "mOnVideoSizeChangedListener")).onVideoSizeChanged(mp, 640, 360);
        ((MediaPlayer.OnTimedTextListener) getField(mp, "mOnTimedTextListener")).onTimedText(mp, new TimedText("hello", null));
        ((MediaPlayer.OnSubtitleDataListener) getField(mp, "mExtSubtitleDataListener"))
                .onSubtitleData(mp, new SubtitleData(2, 0, 1000, new byte[] { 65 }));
        // Subtitle data is passed on in its JSON form, with the SubtitleData field names as keys.
        assertEquals(asList("buffering_start", "buffering_end", "rendering_start", "buffering_update [50]",
                "seek_complete", "video_size_changed [640, 360]", "timed_text [hello]",
                "subtitle_data [{\"mTrackIndex\":2,\"mStartTimeUs\":0,\"mDurationUs\":1000,\"mData\":[65]}]"), host.calls);
        // The layout follows the video size: 360/640 of the 320 px wide screen.
        player.setAspect(AbstractPlayer.VideoAspect.BEST_FIT);
        assertEquals(180, host.surfaceView.getLayoutParams().height);
    }

    @Test
    public void transport() {
        // With nothing loaded, play without a URL does nothing and reports nothing.
        player.play();
        assertTrue(host.calls.isEmpty());
        playing();
        // On a loaded player, play without a URL resumes it; pause and resume each report one
        // event.
        player.pause();
        assertFalse(player.isPlaying());
        player.play();
        assertTrue(player.isPlaying());
        assertEquals(asList("pause", "resume"), host.calls);
        // The seek settles on the looper, and positions then read back both as 12000 ms and as 12
        // s.
        player.setPositionInSec(12);
        Host.idle();
        assertEquals(12000, player.getCurrentPositionInMillisec());
        assertEquals(12, player.getCurrentPositionInSec());
        assertEquals(60000, player.getDurationInMillisec());
        assertEquals(60, player.getDurationInSec());
        // After release, the duration reads 0 rather than failing.
        player.release();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getDurationInMillisec());
    }

    @Test
    public void tracksAreListedBySelectableIndex() throws Exception {
        // Before any play there is no MediaPlayer, and the list is empty.
        assertTrue(player.getTracks().isEmpty());
        playing();
        MediaPlayer mp = mediaPlayer();
        // Two subtitle files give two timed-text tracks; each track's index is the one selectTrack
        // and deselectTrack take, and an unknown language reads as und.
        for (int i = 0; i < 2; i++)
            mp.addTimedTextSource(File.createTempFile("sub", ".srt").getPath(), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
        List<AbstractPlayer.Track> tracks = player.getTracks();
        assertEquals(2, tracks.size());
        assertEquals(1, tracks.get(1).index);
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, tracks.get(1).type);
        assertEquals("und", tracks.get(1).lang);
        player.selectTrack(1);
        assertEquals(1, mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));
        player.deselectTrack(1);
        // Only inequality is checked, because deselecting may leave another track selected.
        assertNotEquals(1, mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));
    }
}
