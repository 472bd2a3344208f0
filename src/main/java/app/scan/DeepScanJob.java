/*
 * Composite scan job that passes its settings to CompositeTask with a zero flag and reports source
 * type 7.
 */
package app.scan;

import java.util.List;

public final class DeepScanJob extends CompositeTask {


   public DeepScanJob(long jobId, boolean skipInfected, List<ScanResolver> reporters) {
      super(jobId, skipInfected, reporters, (byte)0);
   }

   @Override
   public final int getSourceType() {
      return 7;
   }
}
