/*
 * Gathers candidate storage volumes from vold.fstab, /proc/mounts, the external storage directory
 * and the platform storage-volume list. It removes duplicates, filters them through VolumeInfo,
 * and walks each usable volume whose root can be listed with a ScanFileState. createResult then
 * hands out one file path per call across those walkers in order, so execute must run first
 * because it moves currentIndex off -1. cancel flags the job and every collected walker, which
 * stops both phases.
 */
package app.scan;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.scan.FileWalker.ScanFileState;

public final class StorageScanJob extends ScanTask2 {

   /**
    * Index into mountedVolumes of the walker being drained. It is -1 until execute sets it to 0.
    */
   private int currentIndex = -1;
   private boolean cancelled = false;
   private final List<ScanFileState> mountedVolumes = new ArrayList<>();


   public StorageScanJob(long jobId, boolean skipInfected, List<ScanResolver> reporters) {
      super(jobId, null, skipInfected, false, reporters);
   }

   /**
    * The flag's value is never read; choosing this constructor only passes true instead of false
    * as the fourth super argument.
    */
   public StorageScanJob(long jobId, boolean skipInfected, List<ScanResolver> reporters, byte flag) {
      super(jobId, null, skipInfected, true, reporters);
   }

   @Override
   public final int getSourceType() {
      return 4;
   }

   @Override
   public final boolean execute() {
      boolean success = true;
      ArrayList volumes = new ArrayList();
      File voldFstab = new File("/etc/vold.fstab");
      // Each source is read only when its file exists and is readable, so a missing source adds no
      // volumes.
      if(voldFstab.exists() && voldFstab.canRead()) {
         volumes.addAll(VolumeInfo.readVoldVolumes());
      }

      File mounts = new File("/proc/mounts");
      if(mounts.exists() && mounts.canRead()) {
         volumes.addAll(VolumeInfo.readMountsFile("/proc/mounts"));
      }

      VolumeInfo external = new VolumeInfo(Environment.getExternalStorageDirectory());
      String mountState;
      // A directory counts as mounted when listFiles returns non-null, that is, when it can be
      // listed as a directory.
      if(external.path != null && external.path.listFiles() != null) {
         mountState = "mounted";
      } else {
         mountState = "unmounted";
      }

      if(mountState.equals("mounted")) {
         volumes.add(new VolumeInfo(Environment.getExternalStorageDirectory()));
      }

      volumes.addAll(VolumeInfo.readStorageVolumes());
      Iterator iterator = volumes.iterator();

      VolumeInfo volume;
      while(iterator.hasNext()) {
         volume = (VolumeInfo)iterator.next();
         Object[] logArgs = new Object[]{volume.path.toString(), ""};
         if(volume.path != null && volume.path.listFiles() != null) {
            logArgs[1] = "mounted";
         } else {
            logArgs[1] = "unmounted";
         }
      }

      // The HashSet drops duplicates as VolumeInfo equality defines them, and it does not keep the
      // collection order.
      ArrayList uniqueVolumes = new ArrayList(new HashSet(volumes));
      VolumeInfo.sanitize(uniqueVolumes);
      ArrayList<VolumeInfo> validVolumes = VolumeInfo.filterValid(uniqueVolumes);
      iterator = validVolumes.iterator();

      while(iterator.hasNext()) {
         volume = (VolumeInfo)iterator.next();
         Object[] logArgs = new Object[]{volume.path.toString(), ""};
         if(volume.path != null && volume.path.listFiles() != null) {
            logArgs[1] = "mounted";
         } else {
            logArgs[1] = "unmounted";
         }
      }

      List<VolumeInfo> usableVolumes = VolumeInfo.selectUsable(validVolumes);
      // With no usable volumes, execute returns true with index 0, so createResult returns null
      // straight away.
      if(usableVolumes.size() != 0) {
         long totalSize = 0L;
         // Once there are volumes to try, success means at least one walker started.
         success = false;
         iterator = usableVolumes.iterator();

         while(iterator.hasNext()) {
            volume = (VolumeInfo)iterator.next();
            if(volume.path != null && volume.path.listFiles() != null) {
               mountState = "mounted";
            } else {
               mountState = "unmounted";
            }

            if(mountState == "mounted") {
               File root = volume.path;
               if(root != null) {
                  ScanFileState scanFileState = new ScanFileState();
                  if(scanFileState.start(root)) {
                     scanFileState.scan();
                     // Each walker's scannedCount is added to the progress total. For example,
                     // volumes with 100 and 250 give setProgress(350).
                     totalSize += scanFileState.scannedCount;
                     this.mountedVolumes.add(scanFileState);
                     success = true;
                  }
               }
            }

            // Cancellation is checked after each volume, so the volume in progress still finishes
            // its walk.
            if(this.cancelled) {
               break;
            }
         }

         // If no walker started, currentIndex stays -1 and execute reports failure.
         if(success) {
            this.setProgress((int)totalSize);
            this.currentIndex = 0;
         }

         return success;
      } else {
         this.currentIndex = 0;
         return success;
      }
   }

   @Override
   public final ScanTask2.ScanResult createResult() {
      if(this.currentIndex < this.mountedVolumes.size() && !this.cancelled) {
         File file = null;

         while(file == null && this.currentIndex < this.mountedVolumes.size() && !this.cancelled) {
            ScanFileState scanFileState = this.mountedVolumes.get(this.currentIndex);

            // Skips files that ScanFileState.isReadableFile rejects, and stops early when that volume is
            // cancelled.
            do {
               file = scanFileState.nextFile(scanFileState.pending);
            } while(file != null && !ScanFileState.isReadableFile(file) && !scanFileState.cancelled);

            // A null file means this walker is exhausted, so the next volume is tried.
            if(file == null) {
               ++this.currentIndex;
            }
         }

         // A found file is discarded when cancellation arrived during the search.
         if(file == null || this.cancelled) {
            return null;
         } else {
            file.getAbsolutePath();
            ScanTask2.ScanResult item = new ScanTask2.ScanResult();
            item.path = file.getAbsolutePath();
            return item;
         }
      } else {
         return null;
      }
   }

   @Override
   public final void cancel() {
      // The walkers are flagged too, so a skip loop inside createResult stops on its next check.
      this.state = State.CANCELLED;
      this.cancelled = true;
      Iterator<ScanFileState> iterator = this.mountedVolumes.iterator();

      while(iterator.hasNext()) {
         iterator.next().cancelled = true;
      }

   }
}
