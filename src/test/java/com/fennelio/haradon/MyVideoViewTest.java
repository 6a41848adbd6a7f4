/*
 * Runs MyVideoView with an intent that names a video under either extra, and checks that it plays
 * that path and then ends by completion, by error or by the skip button. Each ending finishes the
 * activity, sets isVideoCompleted to 1 and starts Game; with no video extra it goes straight to
 * Game.
 */
package com.fennelio.haradon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MyVideoViewTest {

    /** Plays the video named by pExtra, does pFin, and returns the started Game's intent. */
    private Intent jouer(String pExtra, Consumer<MyVideoView> pFin) {
        Intent vIntent = new Intent();
        // Both "video_name" and "video_path" are read as the video's path.
        if (pExtra != null) vIntent.putExtra(pExtra, "/sdcard/intro.mp4");
        MyVideoView vVideo = Robolectric.buildActivity(MyVideoView.class, vIntent).setup().get();
        if (pExtra != null) {
            VideoView vVue = vVideo.findViewById(R.id.surface_view);
            assertEquals("/sdcard/intro.mp4", shadowOf(vVue).getVideoPath());
            assertEquals(ShadowVideoView.START, shadowOf(vVue).getCurrentVideoState());
            // The flag stays 0 while the video plays.
            assertEquals(0, MyVideoView.isVideoCompleted());
            pFin.accept(vVideo);
        }
        assertTrue(vVideo.isFinishing());
        assertEquals(1, MyVideoView.isVideoCompleted());
        // The next started activity must be Game, whichever way the video ended.
        Intent vJeu = shadowOf(vVideo).getNextStartedActivity();
        assertEquals(Game.class.getName(), vJeu.getComponent().getClassName());
        return vJeu;
    }

    @Test
    public void theGameStartsWhenTheVideoEndsFailsOrIsSkippedOrWhenThereIsNone() {
        jouer("video_name", pVideo -> pVideo.onCompletion(null));
        jouer("video_path", pVideo -> pVideo.onError(null, 1, 0));
        jouer("video_path", pVideo -> pVideo.findViewById(R.id.skip).performClick());
        // With no extra pFin is never called, so null is enough here.
        Intent vJeu = jouer(null, null);
        // The intent that MyVideoView sent starts a Game that becomes the current instance.
        assertSame(Robolectric.buildActivity(Game.class, vJeu).setup().get(), Game.sInstance);
    }
}
