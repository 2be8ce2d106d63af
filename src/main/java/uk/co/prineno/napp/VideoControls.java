/*
 * Overlays two transparent image buttons, pause on the left and skip on the right, on top of a
 * video view. The controls drive a player supplied through setMediaPlayer. setAnchorViewGroup
 * builds the buttons and adds the overlay to a parent. Taps, key presses and touches call show,
 * which fades the buttons in and queues a FADE_OUT message to hide them again while the player is
 * playing. Skipping takes two presses within two seconds: the first arms the skip button, the
 * second skips, and a delayed UNSELECT_SKIP message disarms it if there is no second press. show,
 * hide and the key handling all call the player, so setMediaPlayer must come before any of them.
 */
package uk.co.prineno.napp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

/**
 * VideoControls class contains the pause and skip transport controls for video playback
 */
public class VideoControls extends RelativeLayout
{
   /**
    * Of these, the controls themselves call only isPlaying, start, pause and skip.
    */
   public interface PlayerInterface
   {
      boolean isPlaying();
      int getDuration();
      int getCurrentPosition();
      void seekTo(int pos);
      void start();
      void pause();
      void skip();
   }

   private PlayerInterface    mPlayer;
   /**
    * Visibility as tracked by show and hide; it flips when an animation starts, not when it
    * finishes.
    */
   private boolean            mShowing;
   /**
    * Set by user pause and resume actions and by updatePausePlayWithFlag; updatePausePlay leaves
    * it unchanged.
    */
   private boolean            mPaused;
   private ImageButton        mPauseButton;
   private ImageButton        mSkipButton;

   /**
    * Timeouts in milliseconds: auto-hide delay and the window for a second skip press.
    */
   private static final int   sDefaultTimeout               = 3000;
   private static final int   sDefaultUnselectSkipTimeout   = 2000;
   /**
    * Message codes handled by mHandler.
    */
   private static final int   FADE_OUT                      = 1;
   private static final int   UNSELECT_SKIP                 = 3;

   /**
    * Bound to the looper of the constructing thread, so the controls must be created on a thread
    * that has a looper.
    */
   private Handler mHandler = new Handler(Looper.myLooper())
   {
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
            case FADE_OUT:
               // hide does nothing when the player is paused, so a fade arriving then leaves the
               // controls up.
               hide();
               break;

            case UNSELECT_SKIP:
               mSkipButton.setSelected(false);
               break;
         }
      }
   };

   private final View.OnClickListener mPauseListener = new View.OnClickListener()
   {
      public void onClick(View v)
      {
         // After a pause, show schedules no fade because the player is not playing, so the
         // controls stay visible while paused.
         doPauseResume();
         show(sDefaultTimeout);
      }
   };

   private final View.OnClickListener mSkipListener = new View.OnClickListener()
   {
      public void onClick(View v)
      {
         // A selected button means it was armed within the last two seconds, so this click
         // performs the skip.
         if (v.isSelected() == true)
         {
            mHandler.removeMessages(UNSELECT_SKIP);
            v.setSelected(false);
            mPlayer.skip();
         }
         else
         {
            // First click arms the button and queues a disarm for two seconds later.
            v.setSelected(true);
            Message msg = mHandler.obtainMessage(UNSELECT_SKIP);
            mHandler.sendMessageDelayed(msg, sDefaultUnselectSkipTimeout);
         }

         show(sDefaultTimeout);
      }
   };

   /**
    * Fill-after keeps the final alpha, so hidden controls stay transparent; fading out takes 2000
    * ms and fading in 100 ms.
    */
   private final AlphaAnimation  mHideAnimation = new AlphaAnimation(1f, 0f);
   private final AlphaAnimation  mShowAnimation = new AlphaAnimation(0f, 1f);

 /////////////////////////////////////////////////////////////////////////////
 //  constructor
 //
 /////////////////////////////////////////////////////////////////////////////
   public VideoControls(Context context)
   {
      super(context);

      mHideAnimation.setDuration(2000);
      mHideAnimation.setFillAfter(true);
      
      mShowAnimation.setDuration(100);
      mShowAnimation.setFillAfter(true);
   }

 /////////////////////////////////////////////////////////////////////////////
 //  doPauseResume
 //
 /////////////////////////////////////////////////////////////////////////////
   private void doPauseResume()
   {
      if (mPlayer.isPlaying() == true)
      {
         mPaused = true;
         mPlayer.pause();
         // Cancels any pending auto-hide so the controls stay up while paused.
         mHandler.removeMessages(FADE_OUT);
      }
      else
      {
         mPaused = false;
         mPlayer.start();
      }
      updatePausePlay();
   }

 /////////////////////////////////////////////////////////////////////////////
 //  initControllerView
 //
 /////////////////////////////////////////////////////////////////////////////
   private void initControllerView()
   {
      Context      context;
      Resources    res;
      Drawable     selectedDrawable;
      Drawable     activeDrawable;
      StateListDrawable buttonDrawableList;

      context  = getContext();
      res      = context.getResources();

      // Set up the pause button
      selectedDrawable = ResourcesCompat.getDrawable(res,
         res.getIdentifier("video_pause_button_selected","drawable", context.getPackageName()),
         null);

      activeDrawable = ResourcesCompat.getDrawable(res,
         res.getIdentifier("video_pause_button_active","drawable", context.getPackageName()),
         null);

      // The unselected image is fully transparent, so the button shows an image only when it is
      // selected.
      activeDrawable.setAlpha(0);

      mPauseButton = new ImageButton(context);

      buttonDrawableList = new StateListDrawable();
      // StateListDrawable uses the first entry whose states match, so the empty catch-all set must
      // be added last.
      buttonDrawableList.addState(new int[] {android.R.attr.state_selected}, selectedDrawable);
      buttonDrawableList.addState(new int[] {android.R.attr.state_active},   activeDrawable);
      buttonDrawableList.addState(new int[] {}, activeDrawable);

      mPauseButton.setImageDrawable(buttonDrawableList);
      mPauseButton.setBackgroundColor(Color.TRANSPARENT);
      mPauseButton.requestFocus();
      mPauseButton.setOnClickListener(mPauseListener);

      // Set up the skip ahead button
      mSkipButton = new ImageButton(context);

      selectedDrawable = ResourcesCompat.getDrawable(res,
         res.getIdentifier("video_skip_button_selected","drawable", context.getPackageName()),
         null);

      activeDrawable = ResourcesCompat.getDrawable(res,
         res.getIdentifier("video_skip_button_active","drawable", context.getPackageName()),
         null);

      activeDrawable.setAlpha(0);

      buttonDrawableList = new StateListDrawable();
      buttonDrawableList.addState(new int[] {android.R.attr.state_selected}, selectedDrawable);
      buttonDrawableList.addState(new int[] {android.R.attr.state_active},   activeDrawable);
      buttonDrawableList.addState(new int[] {}, activeDrawable);

      mSkipButton.setImageDrawable(buttonDrawableList);
      mSkipButton.setBackgroundColor(Color.TRANSPARENT);
      mSkipButton.setOnClickListener(mSkipListener);

      // Both images start invisible until show raises their alpha to 255.
      mPauseButton.setImageAlpha(0x00);
      mSkipButton.setImageAlpha(0x00);
   }

 /////////////////////////////////////////////////////////////////////////////
 //  OnBackButton
 //
 /////////////////////////////////////////////////////////////////////////////
   public void OnBackButton()
   {
      // Back performs the same two-press skip when the controls are visible; when they are hidden,
      // it only reveals them.
      if (isShowing() == true)
      {
         // second click
         if (mSkipButton.isSelected() == true)
         {
            mHandler.removeMessages(UNSELECT_SKIP);
            mSkipButton.setSelected(false);
            mPlayer.skip();
         }
         // first click
         else
         {
            mSkipButton.setSelected(true);
            Message msg = mHandler.obtainMessage(UNSELECT_SKIP);
            mHandler.sendMessageDelayed(msg, sDefaultUnselectSkipTimeout);
         }
      }
      else
      {
         show();
      }
   }

 /////////////////////////////////////////////////////////////////////////////
 //  dispatchKeyEvent
 //
 /////////////////////////////////////////////////////////////////////////////
   @Override
   public boolean dispatchKeyEvent(KeyEvent event)
   {
      int keyCode = event.getKeyCode();
      // Only the first down event acts; repeats and key-ups are still consumed by the return true
      // below, so they go no further.
      final boolean uniqueDown = event.getRepeatCount() == 0
         && event.getAction() == KeyEvent.ACTION_DOWN;

      switch (keyCode)
      {
         case KeyEvent.KEYCODE_HEADSETHOOK:
         case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
         case KeyEvent.KEYCODE_SPACE:
            if (uniqueDown == true)
            {
               doPauseResume();
               show(sDefaultTimeout);
               if (mPauseButton != null)
                  mPauseButton.requestFocus();
            }
            return true;

         // Starts playback only if it is not already playing; otherwise the key is simply
         // consumed.
         case KeyEvent.KEYCODE_MEDIA_PLAY:
            if (uniqueDown == true)
            {
               if (mPlayer.isPlaying() == false)
               {
                  mPaused = false;
                  mPlayer.start();
                  updatePausePlay();
                  show(sDefaultTimeout);
               }
            }
            return true;

         case KeyEvent.KEYCODE_MEDIA_STOP:
         case KeyEvent.KEYCODE_MEDIA_PAUSE:
            if ((uniqueDown == true) && (mPlayer.isPlaying() == true))
            {
               mPaused = true;
               mPlayer.pause();
               updatePausePlay();
               show(sDefaultTimeout);
            }
            return true;

         // Passed on unchanged without revealing the controls.
         case KeyEvent.KEYCODE_VOLUME_DOWN:
         case KeyEvent.KEYCODE_VOLUME_UP:
         case KeyEvent.KEYCODE_VOLUME_MUTE:
         case KeyEvent.KEYCODE_CAMERA:
            // don't show the controls for volume adjustment
            return super.dispatchKeyEvent(event);

         // Hides the controls, which hide does only while playing; the key is always consumed.
         case KeyEvent.KEYCODE_BACK:
         case KeyEvent.KEYCODE_MENU:
            if (uniqueDown == true)
               hide();
            return true;
      }

      // Any other key reveals the controls, restarts the fade timer and then dispatches normally.
      show(sDefaultTimeout);
      return super.dispatchKeyEvent(event);
   }

 /////////////////////////////////////////////////////////////////////////////
 //  hide
 //
 /////////////////////////////////////////////////////////////////////////////
   public void hide()
   {
      // Fades only from the shown state and only during playback, so paused controls never
      // auto-hide.
      if (mPlayer.isPlaying() == true && mShowing == true)
      {
         startAnimation(mHideAnimation);
         mShowing = false;
      }
   }

 /////////////////////////////////////////////////////////////////////////////
 //  isPaused
 //
 /////////////////////////////////////////////////////////////////////////////
   public boolean isPaused()
   {
      return mPaused;
   }

 /////////////////////////////////////////////////////////////////////////////
 //  isShowing
 //
 /////////////////////////////////////////////////////////////////////////////
   public boolean isShowing()
   {
      return mShowing;
   }

 /////////////////////////////////////////////////////////////////////////////
 //  makeControllerView
 //
 /////////////////////////////////////////////////////////////////////////////
   protected View makeControllerView()
   {
      // Creates new button instances on each call, which is why setAnchorViewGroup clears old
      // children first.
      initControllerView();

      LayoutParams pauseButtonParams = new LayoutParams(
         LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      addView(mPauseButton, pauseButtonParams);

      LayoutParams skipButtonParams = new LayoutParams(
         LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // The pause button keeps the default top-left position; skip is pinned to the right edge.
      skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      addView(mSkipButton, skipButtonParams);

      return this;
   }

 /////////////////////////////////////////////////////////////////////////////
 //  onInitializeAccessibilityEvent
 //
 /////////////////////////////////////////////////////////////////////////////
   @Override
   public void onInitializeAccessibilityEvent(AccessibilityEvent event)
   {
      super.onInitializeAccessibilityEvent(event);
      // Reports this class name to accessibility services instead of the RelativeLayout name.
      event.setClassName(VideoControls.class.getName());
   }

 /////////////////////////////////////////////////////////////////////////////
 //  onInitializeAccessibilityNodeInfo
 //
 /////////////////////////////////////////////////////////////////////////////
   @Override
   public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
   {
      super.onInitializeAccessibilityNodeInfo(info);
      info.setClassName(VideoControls.class.getName());
   }

 /////////////////////////////////////////////////////////////////////////////
 //  onTouchEvent
 //
 /////////////////////////////////////////////////////////////////////////////
   public boolean onTouchEvent(MotionEvent event)
   {
      // Touches reaching the overlay reveal it, and returning true consumes the gesture.
      show(sDefaultTimeout);
      return true;
   }

 /////////////////////////////////////////////////////////////////////////////
 //  onTrackballEvent
 //
 /////////////////////////////////////////////////////////////////////////////
   public boolean onTrackballEvent(MotionEvent ev)
   {
      show(sDefaultTimeout);
      // Returning false leaves the trackball event unconsumed.
      return false;
   }

 /////////////////////////////////////////////////////////////////////////////
 //  setAnchorViewGroup
 //
 /////////////////////////////////////////////////////////////////////////////
   public void setAnchorViewGroup(ViewGroup view)
   {
      // The buttons are rebuilt on every call, so old children are removed first to avoid
      // duplicates, and the controls leave their old anchor before joining the new one.
      removeAllViews();
      if (getParent() != null)
         ((ViewGroup)getParent()).removeView(this);

      View layoutView = makeControllerView();

      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT,
         ViewGroup.LayoutParams.MATCH_PARENT);

      // The overlay fills the anchor's full width and height.
      view.addView(layoutView, layoutParams);
   }

 /////////////////////////////////////////////////////////////////////////////
 //  setMediaPlayer
 //
 /////////////////////////////////////////////////////////////////////////////
   public void setMediaPlayer(PlayerInterface player)
   {
      mPlayer = player;
      // Syncs the pause image with the new player; it is skipped safely if the buttons have not
      // been built yet.
      updatePausePlay();
   }

 /////////////////////////////////////////////////////////////////////////////
 //  show
 //
 /////////////////////////////////////////////////////////////////////////////
   public void show()
   {
      show(sDefaultTimeout);
   }

 /////////////////////////////////////////////////////////////////////////////
 //  show
 //
 /////////////////////////////////////////////////////////////////////////////
   public void show(int timeout)
   {
      // Animates only on the hidden-to-shown transition; repeated calls only restart the timer.
      if (mShowing == false)
      {
         if (mPauseButton != null)
            mPauseButton.setImageAlpha(255);

         if (mSkipButton != null)
            mSkipButton.setImageAlpha(255);

         startAnimation(mShowAnimation);
         mShowing = true;
      }

      Message msg = mHandler.obtainMessage(FADE_OUT);
      // A zero timeout or a paused player queues no new fade, and any fade already queued is left
      // as it is.
      if (timeout != 0 && mPlayer.isPlaying() == true)
      {
         mHandler.removeMessages(FADE_OUT);
         mHandler.sendMessageDelayed(msg, timeout);
      }
   }

 /////////////////////////////////////////////////////////////////////////////
 //  updatePausePlay
 //
 /////////////////////////////////////////////////////////////////////////////
   public void updatePausePlay()
   {
      if (mPauseButton != null)
         mPauseButton.setSelected(mPlayer.isPlaying() == false);
   }

 /////////////////////////////////////////////////////////////////////////////
 //  updatePausePlayWithFlag
 //
 /////////////////////////////////////////////////////////////////////////////
   public void updatePausePlayWithFlag()
   {
      // Unlike updatePausePlay, this also sets mPaused from the player's current state.
      mPaused = (mPlayer.isPlaying() == false);

      if (mPauseButton != null)
         mPauseButton.setSelected(mPaused);
   }
}
