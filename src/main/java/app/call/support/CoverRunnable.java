package app.call.support;

import app.scheduling.CoverTask;

import com.renvovel.elias.Cover;

// Asks the cover to show its splash again, if no newer cover came since this
// was posted.
public final class CoverRunnable implements Runnable {

     // The splash count this was posted for.
     public final int expectedId;

     public CoverRunnable( final int expectedId ) {

         this.expectedId = expectedId;

     }

     public final void run() {

         int count = Cover.splashCount;

         // A newer cover came since this was posted.
         if (this.expectedId != count) return;

         // Set before the null check, so it holds even when no cover is showing.
         Cover.repeatSplash = true;
         Cover cover = Cover.instance;

         if ( cover == null ) return;

         // Runs 120 ms later on the cover's handler.
         cover.timeoutHandler.postDelayed( new CoverTask( 5, cover ), 120 );

     }

 }
