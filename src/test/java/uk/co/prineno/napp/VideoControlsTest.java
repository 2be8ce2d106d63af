/*
 * Tests the video controls attached to the store build's content view over an EnginePlayer, whose
 * told list records each call. Children 0 and 1 serve as the pause and skip buttons. Timed
 * behaviour is tested by advancing the main looper's clock. Skip needs a second press within two
 * seconds. The controls hide three seconds after the last touch or key while playing, and stay
 * while paused. Back, media, D-pad and volume keys, and anchoring to a new view group, are covered
 * too.
 */
package uk.co.prineno.napp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoControlsTest
{
   private EnginePlayer  m_player;
   private VideoControls m_controls;
   private View          m_pauseButton;
   private View          m_skipButton;

   @Before
   public void attach()
   {
      uk.co.cyvemex.bs1r.MainActivity activity =
         Robolectric.buildActivity(uk.co.cyvemex.bs1r.MainActivity.class).setup().get();
      m_player = new EnginePlayer();
      m_controls = new VideoControls(activity);
      m_controls.setMediaPlayer(m_player);
      m_controls.setAnchorViewGroup((ViewGroup)activity.findViewById(android.R.id.content));
      // These tests rely on the controls holding exactly two children after anchoring, pause first
      // and skip second.
      m_pauseButton = m_controls.getChildAt(0);
      m_skipButton = m_controls.getChildAt(1);
   }

   private static void wait(int milliseconds)
   {
      // Advancing Robolectric's clock runs any delayed hide or timeout that falls due, without
      // real waiting.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
   }

   private boolean key(int action, int keyCode)
   {
      // The return value says whether the controls consumed the key.
      return m_controls.dispatchKeyEvent(new KeyEvent(action, keyCode));
   }

   @Test
   public void pauseButtonAndPlayPauseKeyToggleThePlayer()
   {
      m_pauseButton.performClick();
      assertEquals(Arrays.asList("pause"), m_player.told);
      assertTrue(m_controls.isPaused());
      assertTrue(m_pauseButton.isSelected());

      // A down and an up together make one toggle, so told gains a single "start".
      key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
      key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
      assertEquals(Arrays.asList("pause", "start"), m_player.told);
      assertFalse(m_controls.isPaused());
      assertFalse(m_pauseButton.isSelected());
   }

   @Test
   public void skipNeedsASecondPressWithinTwoSeconds()
   {
      m_skipButton.performClick();
      // At exactly 2000 ms the first press has expired, so this press only arms skip again and the
      // player is told nothing.
      wait(2000);
      m_skipButton.performClick();
      assertEquals(Collections.emptyList(), m_player.told);

      // 1999 ms after the re-arming press is still inside the window, so this third press skips.
      wait(1999);
      m_skipButton.performClick();
      assertEquals(Arrays.asList("skip"), m_player.told);
   }

   @Test
   public void backButtonShowsHiddenControlsAndSkipsLikeTheSkipButton()
   {
      // While hidden, the first back press only shows the controls and does not arm skip.
      m_controls.OnBackButton();
      assertTrue(m_controls.isShowing());
      assertFalse(m_skipButton.isSelected());

      m_controls.OnBackButton();
      // The second back press arms skip, marked by the selected skip button; the third one skips.
      assertTrue(m_skipButton.isSelected());
      m_controls.OnBackButton();
      assertEquals(Arrays.asList("skip"), m_player.told);
   }

   @Test
   public void controlsFadeThreeSecondsAfterTheLastInteractionWhilePlaying()
   {
      long now = SystemClock.uptimeMillis();
      m_controls.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
      wait(2000);
      // The key 2000 ms after the touch restarts the timer, so hiding comes 3000 ms after the key:
      // still showing at 2999, hidden at 3000.
      key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
      wait(2999);
      assertTrue(m_controls.isShowing());
      wait(1);
      assertFalse(m_controls.isShowing());

      // Once paused, the controls stay visible even after 10 seconds.
      m_pauseButton.performClick();
      wait(10000);
      assertTrue(m_controls.isShowing());
   }

   @Test
   public void anchoringAgainMovesTheControls()
   {
      ViewGroup oldAnchor = (ViewGroup)m_controls.getParent();
      FrameLayout newAnchor = new FrameLayout(m_controls.getContext());
      m_controls.setAnchorViewGroup(newAnchor);

      assertSame(newAnchor, m_controls.getParent());
      assertEquals(-1, oldAnchor.indexOfChild(m_controls));
      // Still two children after moving, so anchoring again does not add the buttons a second
      // time.
      assertEquals(2, m_controls.getChildCount());
   }

   @Test
   public void backHidesAndVolumePassesThrough()
   {
      m_controls.show();
      // Back while the controls are showing is consumed and hides them.
      assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      assertFalse(m_controls.isShowing());

      // Volume keys are not consumed and do not bring the controls up.
      assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
      assertFalse(m_controls.isShowing());
   }
}
