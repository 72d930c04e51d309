/*
 * Checks the strip of short videos in the first row of Início, and VideoActivity, which opens on
 * the tapped video and pages between them. strip() waits for the strip's three items, which come
 * from the stub server's "short_videos" list, and each test reads rows by position. The stub
 * account's "short_videos" object records what the player reports, keyed by video id. The strip's
 * background drawable shows whether a video counts as seen.
 */
package br.com.ixrenor.EADIM;

import static br.com.ixrenor.EADIM.Steps.image;
import static br.com.ixrenor.EADIM.Steps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.ixrenor.EADIM.Curso.VideoActivity;
import stub.server.StubServer;

/** Job 2: the short videos strip on Início and the player in pager mode. */
@RunWith(RobolectricTestRunner.class)
public class ShortVideosTest {

    /**
     * Row 0 of Início holds the strip. The count of 3 matches the stub's list, so changing that
     * list means changing this wait.
     */
    private static RecyclerView strip(MainActivity main) {
        RecyclerView strip = row(Steps.home(main), 0).findViewById(R.id.rvVideos);
        Device.idleUntil(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 3);
        return strip;
    }

    @Test
    public void tappingAVideoPlaysItInThePagerAndMarksItSeen() throws Exception {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        RecyclerView strip = strip(main);
        // Row 1 already shows the gray circle of a seen video. Row 2, once its thumbnail has
        // loaded, shows the unseen background.
        assertEquals(R.drawable.ic_background_circle_video_gray, image(row(strip, 1), R.id.ivBackGround));
        Device.idleUntil(() -> ((ImageView) row(strip, 2).findViewById(R.id.ivImageVideo)).getDrawable() != null);
        assertEquals(R.drawable.ic_background_video, image(row(strip, 2), R.id.ivBackGround));

        row(strip, 2).findViewById(R.id.ivImageVideo).performClick();
        VideoActivity video = Device.startNext(main, VideoActivity.class);
        // The pager opens on the same position as the tapped row, and that page's VideoView is
        // given the video's file URL.
        assertEquals(2, video.getViewPager().getCurrentItem());
        View page = ((VideoActivity.SectionsPagerAdapter) video.getViewPager().getAdapter()).getItem(2).getView();
        VideoView view = page.findViewById(R.id.video);
        assertEquals("https://files.courses.example/vimeo/900103/video_360p.mp4", shadowOf(view).getVideoURIString());
        JSONObject seen = StubServer.account("maria@example.com").getJSONObject("short_videos");
        // Once the page begins playing, the start is reported to the server as a "started_at"
        // field under the video's key.
        Device.idleUntil(() -> seen.has("603"));
        assertTrue(seen.getJSONObject("603").has("started_at"));

        page.findViewById(R.id.icClose).performClick();
        // Closing the page reports "ended_at" and finishes the activity. Steps.close then plays
        // the device's part so that MainActivity restarts and reloads the strip.
        Device.idleUntil(() -> seen.optJSONObject("603").has("ended_at"));
        assertTrue(video.isFinishing());
        Steps.close(video, main);
        // strip(main) is read again because the reload can rebind rows. Row 2 must now show the
        // seen background.
        Device.idleUntil(() -> image(row(strip(main), 2), R.id.ivBackGround) == R.drawable.ic_background_circle_video_gray);
    }

    @Test
    public void aPagerRestoredAfterTheSystemEndedItPausesThePageItShowsOnATouch() {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        RecyclerView strip = strip(main);
        Device.idleUntil(() -> ((ImageView) row(strip, 1).findViewById(R.id.ivImageVideo)).getDrawable() != null);
        row(strip, 1).findViewById(R.id.ivImageVideo).performClick();
        // recreate ends the activity as the system would and restores it from saved state, so the
        // pager and its pages are rebuilt without a fresh intent.
        VideoActivity video = Steps.recreate(Device.startNext(main, VideoActivity.class));
        long t = SystemClock.uptimeMillis();
        // A touch on the pager must pause the page it shows, so the page at position 1 must not be
        // playing afterwards.
        video.getViewPager().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        VideoView shown = ((VideoActivity.SectionsPagerAdapter) video.getViewPager().getAdapter()).getItem(1).getView()
                .findViewById(R.id.video);
        assertFalse(shown.isPlaying());
    }

    @Test
    public void aVideoVimeoDoesNotKnowOffersNoPlayer() throws Exception {
        MainActivity main = Device.launch();
        // The stub is changed before logging in, so the third video's resource points at a video
        // the lookup cannot resolve.
        StubServer.state().getJSONArray("short_videos").getJSONObject(2).put("resource", "/videos/999999");
        RecyclerView strip = strip(Steps.logIn(main, "maria@example.com", "senha123"));
        // Once loading ends with its progress hidden, that row has no thumbnail, and tapping it
        // must start no activity.
        Device.idleUntil(() -> row(strip, 2).findViewById(R.id.progress).getVisibility() == View.GONE);
        assertNull(((ImageView) row(strip, 2).findViewById(R.id.ivImageVideo)).getDrawable());

        row(strip, 2).findViewById(R.id.ivImageVideo).performClick();
        Device.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
