package app.scan;

import android.os.RemoteException;

/**
 * Enumeration listing all known types of scan.
 *
 */
public enum ScanType {
  BOOT_SCAN {
    @Override
    final void scan(ScanCallback engine) throws RemoteException {
      if (engine != null) {
        // Each engine-backed type passes its own setting key along with the current enabled state.
        // A null engine means nothing is sent.
        engine.setSetting("ULSETT_a11", enabled);
      }
    }
  },

  SD_CARD_SCAN {
    @Override
    final void scan(ScanCallback engine) throws RemoteException {
      if (engine != null) {
        engine.setSetting("ULSETT_a2", enabled);
      }
    }
  },

  ON_INSTALL_SCAN {
    @Override
    final void scan(ScanCallback engine) throws RemoteException {

      if (engine != null) {
        engine.setSetting("ULSETT_a1", enabled);
      }
    }
  },

  DOWNLOAD_SCAN {
    @Override
    final void scan(ScanCallback engine) {
      // Runs even without an engine, because the download scan goes through UpdateScanner instead.
      UpdateScanner.getInstance().scan(enabled);
    }
  },

  SCHEDULED_SCAN {
    @Override
    final void scan(ScanCallback engine) {
    }

    @Override
    public void onScheduled() {
      if (enabled) {
        ScanScheduler.start();
      } else {
        ScanScheduler.stop();
      }
    }
  },

  ALLOW_MOBILE_DATA {
    @Override
    final void scan(ScanCallback engine) throws RemoteException {
      if (engine != null) {
        engine.setSetting("ULSETT_a3", enabled);
      }
    }
  };

  /**
   * Whether the scan is enabled or not.
   */
  protected boolean enabled;

  /**
   * Executes the enumeration constant owning implementation.
   * 
   * @param engine
   *          the scanner engine
   * @throws RemoteException
   *           if there was a communication error between processes
   */
  abstract void scan(ScanCallback engine) throws RemoteException;

  /**
   * Updates the state of the scan to the given state.
   * 
   * @param enable
   *          <code>true</code> to enable the scan, <code>false</code> to disable it
   */
  final void setEnabled(boolean enable) {
    // Only stores the flag. The new state takes effect on the next scan or onScheduled call.
    this.enabled = enable;
  }

  /**
   * Applies the enabled state where the scan type needs extra work. Does nothing by default.
   */
  public void onScheduled() {
  }
}
