package uk.co.prineno.napp;

import java.util.ArrayList;
import java.util.List;

/** The engine's video player is not ours: this one keeps a playing flag and what it is told. */
public class EnginePlayer implements VideoControls.PlayerInterface
{
   public final List<String> told = new ArrayList<>();
   private boolean m_playing = true;

   private void tell(String what)
   {
      told.add(what);
      System.out.println("player: " + what);
   }

   public boolean isPlaying() { return m_playing; }
   public int getDuration() { return 0; }
   public int getCurrentPosition() { return 0; }
   public void seekTo(int pos) { tell("seekTo " + pos); }
   public void start() { m_playing = true; tell("start"); }
   public void pause() { m_playing = false; tell("pause"); }
   public void skip() { tell("skip"); }
}
