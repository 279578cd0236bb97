/*
 * Checks how AbstractPlayer.init turns a decoder name into a player, and when it returns the
 * player it was passed. "software" gives the VLC player; "hardware" and any unknown name give the
 * hardware player; a null name makes init throw. A passed player is returned as it is when its
 * decoder matches. Otherwise a new player is built, and the old one no longer plays.
 */
package com.cytavio.plugin.api.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cytavio.plugin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final Host host = new Host();

    private AbstractPlayer init(String decoder, AbstractPlayer player) {
        // Uses the overload that takes a previous player, which is null when there is none.
        return AbstractPlayer.init(host.activity, decoder, player, host.surfaceView, host.listener, null);
    }

    @Test
    public void decoderPicksThePlayer() {
        AbstractPlayer software = AbstractPlayer.init(host.activity, "software", host.surfaceView, host.listener, null);
        assertTrue(software instanceof VLCPlayer);
        assertEquals("android-vlc", software.getPlayerName());
        assertEquals("software", software.getDecoder());
        AbstractPlayer hardware = init("hardware", null);
        assertTrue(hardware instanceof HWPlayer);
        assertEquals("android-hw", hardware.getPlayerName());
        assertEquals("hardware", hardware.getDecoder());
        // An unknown decoder falls back to the hardware player rather than failing.
        assertTrue(init("unknown", null) instanceof HWPlayer);
        assertEquals("[\"hardware\",\"software\"]", AbstractPlayer.getDecodersJSON());
    }

    @Test
    public void passedPlayerIsKeptOnlyForItsDecoder() {
        AbstractPlayer hardware = init("hardware", null);
        assertSame(hardware, init("hardware", hardware));
        Host.media("http://media.test/video.mp4", 60000);
        hardware.play("http://media.test/video.mp4");
        Host.idle();
        // Switching decoder stops the playing hardware player, as the isPlaying check after it
        // shows.
        assertTrue(init("software", hardware) instanceof VLCPlayer);
        assertFalse(hardware.isPlaying());
    }

    @Test(expected = NullPointerException.class)
    public void nullDecoderThrows() {
        init(null, null);
    }
}
