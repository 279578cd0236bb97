/*
 * Checks the arithmetic by which the player places its SurfaceView. The video size, an area from
 * resize or setPosition, and the aspect together give the view's margins and size. The video size
 * is written into mVideoWidth and mVideoHeight by reflection, so no media has to play. Every check
 * reads the FrameLayout params on Host's view, and a default position falls back to the 320 by 470
 * px area.
 */
package com.cytavio.plugin.api.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.widget.FrameLayout;

import com.cytavio.plugin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    private final Host host = new Host();
    private final AbstractPlayer player = AbstractPlayer.init(host.activity, "hardware", host.surfaceView, host.listener, null);

    private void video(int width, int height) {
        // Writing the fields does not lay the view out again, so each test follows this with
        // setAspect, resize or updateVideoSize.
        setField(player, "mVideoWidth", width);
        setField(player, "mVideoHeight", height);
    }

    private void assertLayout(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) host.surfaceView.getLayoutParams();
        // Compared as one string, so that a failure shows all four values together.
        assertEquals(left + "," + top + "," + width + "," + height,
                params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height);
    }

    @Test
    public void aspectFitsAndCentresInThePosition() {
        video(640, 480);
        player.resize(0, 0, 1920, 1080);
        player.setAspect(AbstractPlayer.VideoAspect.FORMAT_4_3);
        assertEquals(AbstractPlayer.VideoAspect.FORMAT_4_3, player.getAspect());
        // A fixed aspect ignores the 640x480 video: 4:3 in 1920x1080 is bounded by height, so the
        // width is 1080*4/3 = 1440 and the left margin is (1920-1440)/2 = 240.
        assertLayout(240, 0, 1440, 1080);
        player.resize(10, 20, 1000, 1000);
        player.setAspect(AbstractPlayer.VideoAspect.FORMAT_16_9);
        // 16:9 in 1000x1000 is bounded by width, so the height is 1000*9/16 = 562 after truncation
        // and the top is 20 + (1000-562)/2 = 239.
        assertLayout(10, 239, 1000, 562);
    }

    @Test
    public void bestFitFollowsTheVideoAndFillTakesTheArea() {
        player.resize(0, 0, 1920, 1080);
        player.setAspect(AbstractPlayer.VideoAspect.BEST_FIT);
        // With no video size known yet, BEST_FIT takes the whole area.
        assertLayout(0, 0, 1920, 1080);
        video(1000, 500);
        player.updateVideoSize();
        // A 2:1 video across 1920 px is 960 high, so the top is (1080-960)/2 = 60.
        assertLayout(0, 60, 1920, 960);
        player.setAspect(AbstractPlayer.VideoAspect.FILL);
        // FILL stretches the view over the whole area and ignores the 2:1 ratio.
        assertLayout(0, 0, 1920, 1080);
    }

    @Test
    public void zeroPositionTakesTheScreen() {
        // A default Position is replaced by the full 320 by 470 area, and getPositionJSON then
        // reports that area.
        player.setPosition(new AbstractPlayer.Position());
        assertEquals("{\"top\":0,\"left\":0,\"width\":320,\"height\":470}", player.getPositionJSON());
        assertLayout(0, 0, 320, 470);
    }

    @Test
    public void positionJson() {
        player.setPositionJson("{\"top\":5,\"left\":6,\"width\":100,\"height\":50}");
        assertLayout(6, 5, 100, 50);
        // Broken JSON is ignored and the last position stays, while an empty string gives the full
        // area again.
        player.setPositionJson("{\"top\":");
        assertEquals("{\"top\":5,\"left\":6,\"width\":100,\"height\":50}", player.getPositionJSON());
        player.setPositionJson("");
        assertEquals("{\"top\":0,\"left\":0,\"width\":320,\"height\":470}", player.getPositionJSON());
        assertEquals("[0,1,2,3,4,5]", AbstractPlayer.getAspectList());
    }
}
