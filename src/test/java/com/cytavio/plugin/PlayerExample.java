package com.cytavio.plugin;

import com.cytavio.plugin.api.player.AbstractPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How an app uses the library: it plays through each player and prints what comes back. It is
 * not a test; start it with "mvn -q test -Dtest=PlayerExample". Android is Robolectric here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() {
        Host host = new Host();
        host.print = true;
        String url = "http://media.test/video.mp4";
        Host.media(url, 90000);

        AbstractPlayer player = AbstractPlayer.init(host.activity, "hardware", host.surfaceView, host.listener, null);
        System.out.println("player " + player.getPlayerName());
        player.play(url);
        Host.idle();
        System.out.println("isPlaying " + player.isPlaying() + ", duration " + player.getDurationInSec()
                + " s, position " + player.getCurrentPositionInSec() + " s");
        player.setAspect(AbstractPlayer.VideoAspect.FORMAT_16_9);
        System.out.println("position " + player.getPositionJSON());
        player.pause();
        player.play();
        player.release();

        player = AbstractPlayer.init(host.activity, "software", player, host.surfaceView, host.listener, null);
        System.out.println("player " + player.getPlayerName());
        player.play("udp://media.test:1234");
        Host.idle();
        player.pause();
        Host.idle();
        player.release();
    }
}
