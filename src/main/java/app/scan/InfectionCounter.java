/*
 * Keeps live counts of infected and suspicious rows in the scan content provider and walks a queue
 * of package names through a package check. The constructor starts a background handler thread,
 * registers an observer whose changes post message 8, and posts 8 once for the first count.
 * Message 9 pops one queued name under LOCK and passes it to PackageUtility.checkPackage; the
 * result callback reposts 9 on -1 to take the next name, or otherwise drops the queue. The counts
 * are volatile so other threads read fresh values.
 */
package app.scan;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import java.util.List;

public final class InfectionCounter implements Handler.Callback, PackageUtility.ResultListener {
   /**
    * Guards pendingPaths, which VirusScanManager also fills from the main thread.
    */
   static Object LOCK = new Object();
   public volatile int infectedCount = 0;
   public volatile int suspiciousCount = 0;
   Handler handler = null;
   private final HandlerThread scanThread = new HandlerThread("infectionHandler");
   private InfectionObserver observer = null;
   private Uri infectionsUri = null;
   /**
    * Package names still to check; null when no queue is active, and each message 9 removes the
    * head.
    */
   List<String> pendingPaths;

   public InfectionCounter() {
      Context appContext = MobileSecurityApplication.getAppContext();
      this.infectionsUri = Uri.parse("content://" + appContext.getPackageName() + ".ScanContentProvider/infections");
      this.scanThread.start();
      // The handler runs on scanThread, so queries and package checks stay off the caller's
      // thread; the thread must be started before getLooper is called.
      this.handler = new Handler(this.scanThread.getLooper(), this);
      this.observer = new InfectionObserver(this.handler);
      appContext.getContentResolver().registerContentObserver(this.infectionsUri, true, this.observer);
      this.handler.sendEmptyMessage(8);
   }

   @Override
   public final boolean handleMessage(Message message) {
      boolean handled = true;
      switch(message.what) {
      case 8:
         // Recount the infection rows of column c5 where c6 is 0
         Context appContext = MobileSecurityApplication.getAppContext();
         String[] projection = new String[]{"c5"};
         String[] selectionArgs = new String[]{Integer.toString(0)};
         Cursor cursor = appContext.getContentResolver().query(this.infectionsUri, projection, "c6 = ?", selectionArgs, (String)null);
         if(cursor != null) {
            int infected = 0;
            int suspicious;
            // An empty result leaves both counts at zero and also writes false for
            // INFECTION_STATUS.
            if(cursor.moveToFirst()) {
               suspicious = 0;

               while(!cursor.isAfterLast()) {
                  int type = cursor.getInt(0);
                  // Column c5 value 1 counts as infected, 2 as suspicious, and anything else is
                  // ignored; for rows 1, 2, 2, 0 the counts become 1 and 2.
                  if(type == 1) {
                     ++infected;
                  } else if(type == 2) {
                     ++suspicious;
                  }

                  cursor.moveToNext();
               }
            } else {
               ApplicationSettings.getInstance().put(Key.INFECTION_STATUS, false);
               suspicious = 0;
            }

            this.infectedCount = infected;
            this.suspiciousCount = suspicious;
         }

         if(cursor != null) {
            cursor.close();
         }
         break;
      case 9:
         synchronized(LOCK) {
            String packageName = null;
            boolean hasPending = false;
            if(this.pendingPaths != null && this.pendingPaths.size() > 0) {
               hasPending = true;
            }

            if(hasPending) {
               packageName = this.pendingPaths.remove(0);
            }

            if(packageName != null) {
               Context context = MobileSecurityApplication.getAppContext();
               PackageUtility.checkPackage(context, packageName, this);
            } else {
               this.pendingPaths = null;
            }
         }
         break;
      default:
         handled = false;
      }

      return handled;
   }

   @Override
   public final void onPackageUtilityResult(int result) {
      // -1 continues the chain; removing any queued 9 first keeps only one pending step.
      if(result == -1) {
         this.handler.removeMessages(9);
         this.handler.sendEmptyMessage(9);
      } else {
         Object lock = LOCK;
         synchronized(lock) {
            this.pendingPaths = null;
         }
      }

   }

   final class InfectionObserver extends ContentObserver {
      private InfectionCounter owner = InfectionCounter.this;

      InfectionObserver(Handler handler) {
         super(handler);
      }

      @Override
      public final void onChange(boolean selfChange) {
         // Every change under the infections URI, including descendants, reposts message 8 for a
         // full recount on the handler thread.
         this.owner.handler.sendEmptyMessage(8);
      }
   }
}
