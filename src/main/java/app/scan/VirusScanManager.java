/*
 * Connects the app to a scan service and keeps its scan settings in step with the app settings.
 * bindService starts and binds the service; on connection the callback registers a logger,
 * authenticates via requestTokens, stores the session token, sets state 2 and pushes the scan-type
 * flags before posting message 6 to notify the listener. Failures post 5, which unbinds and then
 * posts 7. Setting changes and report calls become main-thread messages handled by handleMessage,
 * and package names of infected files are handed to InfectionCounter's queue.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.telteno.antivirus.InfectedFile;
import com.telteno.core.WifiConnectivityChangeReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.ui.ScanEventHandler;
import com.telteno.ufo.UltralightService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class VirusScanManager implements android.os.Handler.Callback, MessageCallback {
   /**
    * Bound to the main looper, so every message posted here, including from the binder callbacks,
    * is handled on the main thread.
    */
   final Handler handler;
   private final ApplicationSettings settings;
   Context context = null;
   volatile ScanCallback service = null;
   /**
    * 0 = not bound, 1 = bind requested, 2 = connected and authenticated; bindService and the
    * connection callbacks move it between these.
    */
   volatile int connectionState = 0;
   /**
    * Session token copied from the service after authentication; empty until then, read through
    * getToken.
    */
   String token = "";
   private final ServiceConnection serviceConnection;
   private final ServiceListener listener;
   final ScanEventHandler scanEventHandler;
   final LogListener logListener;

   public VirusScanManager(ServiceListener listener, Context context) {
      // Forwards the service's info, warning and error records to the app log
      this.logListener = new LogListener.Stub() {
         @Override
         public final void onLog(int priority, String tag, String message) {
            // Priorities 4, 5 and 6 map to I, W and E; any other priority is discarded.
            switch(priority) {
            case 4:
               PendingRequest.log("I", tag, message);
               return;
            case 5:
               PendingRequest.log("W", tag, message);
               return;
            case 6:
               PendingRequest.log("E", tag, message);
               return;
            default:
            }
         }
      };
      this.serviceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Holding the manager's lock means synchronized calls such as startScan wait until
            // registration and authentication finish.
            synchronized(VirusScanManager.this) {
               VirusScanManager.this.service = ScanCallback.ScanServiceStub.asInterface(binder);
               VirusScanManager manager = VirusScanManager.this;

               try {
                  manager.service.registerLogger(manager.logListener);
                  // Authentication must succeed before the session token is read; failure posts 5,
                  // which unbinds and then notifies onServiceReady.
                  if(!manager.requestTokens()) {
                     manager.handler.sendEmptyMessage(5);
                     return;
                  }

                  manager.token = manager.service.getSession().token;
                  manager.connectionState = 2;
                  manager.service.registerStatusListener(manager.scanEventHandler);
                  Intent intent = NotificationIntents.createIntent(manager.context, -24);
                  manager.service.setIntent(intent);
                  // Pushing config here calls requestTokens a second time before message 6 tells
                  // the listener scanning is ready.
                  manager.pushScanConfig();
                  manager.handler.sendEmptyMessage(6);
               } catch (RemoteException e) {
                  manager.handler.sendEmptyMessage(5);
               }
            }
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            synchronized(VirusScanManager.this) {
               // Only clears the reference and state; the next bindService call will start and
               // bind again.
               VirusScanManager.this.service = null;
               VirusScanManager.this.connectionState = 0;
            }
         }
      };
      boolean mobileDataAllowed = true;
      this.listener = listener;
      this.context = context;
      this.handler = new Handler(Looper.getMainLooper(), this);
      this.settings = ApplicationSettings.getInstance();
      ApplicationSettings.getInstance().addListener(this);
      this.scanEventHandler = new ScanEventHandler();
      // Each automatic scan type is enabled only when the anti-virus feature is active; boot and
      // scheduled scans also need their own setting.
      boolean antiVirusActive = ProtectionFeature.ANTI_VIRUS.isActive(this.context);
      ScanType.BOOT_SCAN.setEnabled(antiVirusActive && this.settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED));
      ScanType.SD_CARD_SCAN.setEnabled(antiVirusActive);
      ScanType.ON_INSTALL_SCAN.setEnabled(antiVirusActive);
      ScanType.DOWNLOAD_SCAN.setEnabled(antiVirusActive);
      ScanType.SCHEDULED_SCAN.setEnabled(antiVirusActive && this.settings.getBoolean(Key.SCHEDULED_SCAN));
      // AV_DATA_USAGE 1 disables mobile-data scanning; any other value allows it while anti-virus
      // is active.
      boolean mobileDataRestricted = this.settings.getInt(Key.AV_DATA_USAGE) == 1;
      ScanType mobileDataScan = ScanType.ALLOW_MOBILE_DATA;
      if(!antiVirusActive || mobileDataRestricted) {
         mobileDataAllowed = false;
      }

      mobileDataScan.setEnabled(mobileDataAllowed);
      // If the pending flag is set, the schedule is re-armed right away.
      if(ScanType.SCHEDULED_SCAN.enabled && ApplicationSettings.getInstance().getBoolean(Key.SCHEDULED_SCAN_PENDING)) {
         ScanScheduler.schedule();
      }

   }

   public final synchronized void bindService() {
      // In state 0 the service is started with a start-type extra, then bound (flag 1,
      // Context.BIND_AUTO_CREATE) with the extra removed; state 1 suppresses repeat binds until
      // the callback runs, and state 2 just re-sends the ready message.
      if(this.connectionState == 0) {
         Intent intent = new Intent(this.context, UltralightService.class);
         intent.putExtra("extra_data_starttype", 1);
         this.context.startService(intent);
         intent.removeExtra("extra_data_starttype");
         this.context.bindService(intent, this.serviceConnection, 1);
         this.connectionState = 1;
      } else if(this.connectionState == 2) {
         this.handler.sendEmptyMessage(6);
      }

   }

   private synchronized void unbindService() {
      if(this.connectionState != 0) {
         // A failed unregister is ignored so unbinding still proceeds.
         try {
            this.service.unregisterStatusListener(this.scanEventHandler);
         } catch (RemoteException e) {
            ;
         }

         this.context.unbindService(this.serviceConnection);
         this.connectionState = 0;
         this.service = null;
      }

   }

   public final synchronized void startScan() {
      if(this.service != null) {
         try {
            this.service.startScan();
         } catch (RemoteException e) {
            ;
         }
      }

   }

   /**
    * Returns true when no service is bound or the call fails; otherwise true only if checkVirusDb
    * returns 0.
    */
   public final synchronized boolean isVirusDbCurrent() {
      boolean current = true;
      if(this.service != null) {
         try {
            Intent intent = NotificationIntents.createIntent(this.context, -24);
            this.service.setIntent(intent);
            current = this.service.checkVirusDb(false) == 0L;
         } catch (RemoteException e) {
            ;
         }
      }

      return current;
   }

   /**
    * Same rule for paths: no service or a remote failure counts as clean, and only a 0 result from
    * checkPath is clean.
    */
   public final synchronized boolean isPathClean(String path) {
      boolean clean = true;
      if(this.service != null) {
         try {
            ScanCallback scanService = this.service;
            clean = scanService.checkPath(path, false) == 0L;
         } catch (RemoteException e) {
            ;
         }
      }

      return clean;
   }

   /**
    * Counts files flagged infected and splits the list: with parental control active, infected
    * files go by package name to InfectionCounter (message 9), and all others go by path to the
    * service (message 8). Example: two infected and one clean file with parental control on return
    * 2, queue two package names and one path.
    */
   public final synchronized int reportInfections(List<InfectedFile> files) {
      int infectedCount = 0;
      if(this.service != null && files != null && files.size() != 0) {
         boolean parentalControlActive = ProtectionFeature.PARENTAL_CONTROL.isActive(this.context);
         ArrayList paths = new ArrayList();
         ArrayList packageNames = new ArrayList();
         Iterator<InfectedFile> iterator = files.iterator();

         while(iterator.hasNext()) {
            InfectedFile file = iterator.next();
            if(file.infected) {
               ++infectedCount;
               if(parentalControlActive) {
                  packageNames.add(file.packageName);
               } else {
                  paths.add(file.filePath);
               }
            } else {
               paths.add(file.filePath);
            }
         }

         if(paths.size() > 0) {
            // Lists travel as the message object, so the remote work runs later on the main thread
            // rather than inside this call.
            this.handler.sendMessage(this.handler.obtainMessage(8, paths));
         }

         if(packageNames.size() > 0) {
            this.handler.sendMessage(this.handler.obtainMessage(9, packageNames));
         }
      }

      return infectedCount;
   }

   /**
    * With remove true the service's removeItem result is returned; otherwise the item is queued
    * and true is returned even if the queue call fails. Without a service the result is false.
    */
   public final synchronized boolean scanItem(EventCallback item, boolean remove) {
      boolean result = false;
      if(this.service != null) {
         if(remove) {
            try {
               ScanCallback scanService = this.service;
               result = scanService.removeItem(item);
            } catch (RemoteException e) {
               ;
            }
         } else {
            result = true;
            try {
               this.service.queueRemoval(item);
            } catch (RemoteException e) {
               ;
            }
         }
      }

      return result;
   }

   public final synchronized void updateScanSettings(boolean scanEnabled, boolean storeSettings) {
      boolean mobileDataAllowed = true;
      if(storeSettings) {
         // The manager unregisters itself while writing so these writes do not reach its own
         // onSettingChanged.
         ApplicationSettings.getInstance().removeListener(this);
         this.settings.beginBatch();
         this.settings.put(Key.VIRUS_SCAN_UPON_INSTALLATION, scanEnabled);
         this.settings.put(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, scanEnabled);
         this.settings.commitBatch();
         ApplicationSettings.getInstance().addListener(this);
      }

      boolean antiVirusActive = ProtectionFeature.ANTI_VIRUS.isActive(this.context);
      ScanType.BOOT_SCAN.setEnabled(antiVirusActive && this.settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED));
      // Unlike onSettingChanged, these flags come from the scanEnabled argument rather than stored
      // settings, and the new set is pushed to the service at once.
      ScanType.SD_CARD_SCAN.setEnabled(antiVirusActive && scanEnabled);
      ScanType.ON_INSTALL_SCAN.setEnabled(antiVirusActive && scanEnabled);
      ScanType.DOWNLOAD_SCAN.setEnabled(antiVirusActive && scanEnabled);
      ScanType.SCHEDULED_SCAN.setEnabled(antiVirusActive && this.settings.getBoolean(Key.SCHEDULED_SCAN));
      boolean mobileDataRestricted;
      if(this.settings.getInt(Key.AV_DATA_USAGE) == 1) {
         mobileDataRestricted = true;
      } else {
         mobileDataRestricted = false;
      }

      ScanType mobileDataScan = ScanType.ALLOW_MOBILE_DATA;
      if(!antiVirusActive || mobileDataRestricted) {
         mobileDataAllowed = false;
      }

      mobileDataScan.setEnabled(mobileDataAllowed);
      this.pushScanConfig();
   }

   public final synchronized void enableScheduledScan(boolean enable) {
      // Only true does anything: it clears the pending flag, disables the connectivity receiver if
      // it is not already disabled (keeping the app running), and schedules when SCHEDULED_SCAN is
      // on.
      if(enable) {
         Context appContext = this.context;
         ApplicationSettings.getInstance().put(Key.SCHEDULED_SCAN_PENDING, false);
         ComponentName receiver = new ComponentName(appContext, WifiConnectivityChangeReceiver.class);
         PackageManager packageManager = appContext.getPackageManager();
         if(packageManager.getComponentEnabledSetting(receiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
         }

         if(ApplicationSettings.getInstance().getBoolean(Key.SCHEDULED_SCAN)) {
            ScanScheduler.schedule();
         }
      }

   }

   @Override
   public final void onSettingChanged(Object changedKey) {
      boolean mobileDataAllowed = true;
      Key key = (Key)changedKey;
      ProtectionFeature feature = ProtectionFeature.ANTI_VIRUS;
      Context appContext = this.context;
      // Ignored unless the subscription tier grants anti-virus access. Scan-toggle and data-usage
      // keys refresh the flags from settings and post 2 to push them; schedule keys post 3; other
      // keys are ignored.
      if(ProtectionFeature.LicenseTier.fromSubscription().grantsAccess(appContext, feature)) {
         if(key != Key.VIRUS_SCAN_UPON_INSTALLATION && key != Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED && key != Key.IS_BOOT_SCAN_ENABLED && key != Key.AV_DATA_USAGE) {
            if(key == Key.SCAN_FREQUENCY || key == Key.SCAN_DAY || key == Key.SCAN_TIME || key == Key.SCHEDULED_SCAN) {
               this.handler.sendEmptyMessage(3);
               return;
            }
         } else {
            // Here the flags follow the settings alone, without the feature-active check the
            // constructor uses, and DOWNLOAD_SCAN shares the install setting.
            ScanType.BOOT_SCAN.setEnabled(this.settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED));
            ScanType.SD_CARD_SCAN.setEnabled(this.settings.getBoolean(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
            ScanType.ON_INSTALL_SCAN.setEnabled(this.settings.getBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION));
            ScanType.DOWNLOAD_SCAN.setEnabled(this.settings.getBoolean(Key.VIRUS_SCAN_UPON_INSTALLATION));
            int dataUsage = this.settings.getInt(Key.AV_DATA_USAGE);
            ScanType mobileDataScan = ScanType.ALLOW_MOBILE_DATA;
            if(dataUsage == 1) {
               mobileDataAllowed = false;
            }

            mobileDataScan.setEnabled(mobileDataAllowed);
            this.handler.sendEmptyMessage(2);
         }
      }

   }

   public final synchronized String getToken() {
      return this.token;
   }

   public final synchronized ScanCallback getService() {
      return this.service;
   }

   /**
    * Runs on the main looper under the manager's lock: 2 pushes config, 3 refreshes the scheduled
    * scan, 5 unbinds then posts 7, 6 and 7 notify the listener, 8 and 9 carry report lists.
    */
   @Override
   public final synchronized boolean handleMessage(Message message) {
      boolean handled = true;
      switch(message.what) {
      case 2:
         this.pushScanConfig();
         return handled;
      case 3:
         // Message 3 re-reads the scheduled setting, reschedules, clears the pending flag and
         // disables the connectivity receiver, as enableScheduledScan(true) does.
         ScanType.SCHEDULED_SCAN.setEnabled(this.settings.getBoolean(Key.SCHEDULED_SCAN));
         ScanType.SCHEDULED_SCAN.onScheduled();
         Context appContext = this.context;
         ApplicationSettings.getInstance().put(Key.SCHEDULED_SCAN_PENDING, false);
         ComponentName receiver = new ComponentName(appContext, WifiConnectivityChangeReceiver.class);
         PackageManager packageManager = appContext.getPackageManager();
         if(packageManager.getComponentEnabledSetting(receiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            return handled;
         }

         return handled;
      case 4:
      default:
         handled = false;
         return handled;
      case 5:
         this.unbindService();
         this.handler.sendEmptyMessage(7);
         return handled;
      case 6:
         if(this.listener != null) {
            this.listener.onScanReady(this);
            return handled;
         }

         return handled;
      case 7:
         if(this.listener != null) {
            this.listener.onServiceReady();
            return handled;
         }

         return handled;
      case 8:
         try {
            ArrayList paths = (ArrayList)message.obj;
            // The service may have been released after message 8 was sent, so the reference is
            // checked before use.
            ScanCallback scanService = this.service;
            if(scanService != null) {
               scanService.reportInfections(paths);
            }
            return handled;
         } catch (RemoteException e) {
            return handled;
         }
      case 9:
         // The counter's queue is replaced, not appended, under InfectionCounter.LOCK; any queued
         // 9 is removed before posting so one chain of checks runs on the counter's thread.
         InfectionCounter counter = ProtectionManager.getInstance().policyManager;
         if(counter != null) {
            ArrayList packageNames = (ArrayList)message.obj;
            synchronized(InfectionCounter.LOCK) {
               if(counter.pendingPaths == null) {
                  counter.pendingPaths = new ArrayList();
               }

               counter.pendingPaths.clear();
               counter.pendingPaths.addAll(packageNames);
            }

            counter.handler.removeMessages(9);
            counter.handler.sendEmptyMessage(9);
         }

         return handled;
      }
   }

   /**
    * Returns true only if the service accepts the two-element credential array; a wrong-sized
    * array gives false, and a remote failure posts 5 as well as returning false.
    */
   final boolean requestTokens() {
      boolean failed = false;

      boolean authenticated;
      try {
         ScanCallback scanService = this.service;
         // The system property doorman_url points runs on a test machine at a local stand-in.
         scanService.setServerUrl(System.getProperty("doorman_url", "https://api.auth.example/doorman/v1/tokens"));
         String[] credentials = this.context.getResources().getStringArray(2130837505);
         if(credentials != null && credentials.length == 2) {
            ScanCallback authService = this.service;
            authenticated = authService.setCredentials(credentials[0], credentials[1]);
            return authenticated;
         }

         authenticated = false;
      } catch (RemoteException e) {
         this.handler.sendEmptyMessage(5);
         authenticated = failed;
      }

      return authenticated;
   }

   /**
    * Does nothing without a service. Each pass re-authenticates first; on failure it posts 5, and
    * on success sends each scan type's flag to the service and refreshes the schedule. A remote
    * failure midway leaves later types unsent.
    */
   final void pushScanConfig() {
      if(this.service != null) {
         if(this.requestTokens()) {
            try {
               ScanType.BOOT_SCAN.scan(this.service);
               ScanType.SD_CARD_SCAN.scan(this.service);
               ScanType.ON_INSTALL_SCAN.scan(this.service);
               ScanType.DOWNLOAD_SCAN.scan(this.service);
               ScanType.ALLOW_MOBILE_DATA.scan(this.service);
               ScanType.SCHEDULED_SCAN.onScheduled();
            } catch (RemoteException e) {
               ;
            }
         } else {
            this.handler.sendEmptyMessage(5);
         }
      }

   }

   public interface ServiceListener {
      void onScanReady(VirusScanManager manager);

      void onServiceReady();
   }
}
