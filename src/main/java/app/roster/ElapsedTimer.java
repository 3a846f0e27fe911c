/*
 * Measures wall-clock milliseconds elapsed since construction or the last restart call.
 */
package app.roster;

public class ElapsedTimer {
   private long startTime;

   public ElapsedTimer() {
      restart();
   }

   public long getElapsedTime(){
      return System.currentTimeMillis() - startTime;
   }

   public final void restart(){
      startTime = System.currentTimeMillis();
   }
}
