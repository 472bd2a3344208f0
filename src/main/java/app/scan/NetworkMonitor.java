/*
 * Tracks whether the device may be used for network traffic and tells listeners when that answer
 * changes. One shared monitor holds the state, and its NetworkProbe, kept in a static field,
 * queries ConnectivityManager and keeps a network callback that records whether the network is
 * metered. refreshState asks the probe about Wi-Fi, then mobile, then the active network, and then
 * lowers the result to NO_CONNECTIVITY according to roaming and app settings. start and isOnline
 * call refreshState; stop unregisters the probe's callback, which the next probe query registers
 * again.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.provider.Settings;

public final class NetworkMonitor {
	private static final NetworkMonitor instance = new NetworkMonitor();
	private boolean started = false;
	/**
	 * Created in getInstance, which the package constructor also calls; refreshState and stop use
	 * it without a null check.
	 */
	private static NetworkQuery probe = null;
	public ConnectionState state = ConnectionState.UNKNOWN;
	/** Hear each move of this monitor's state (refreshState). */
	final java.util.List<ConnectionListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	private NetworkMonitor() {
	}

	/** A monitor of the client's own, with its own listeners (the analytics client's). */
	NetworkMonitor(Context context) {
		getInstance();
	}

	public interface ConnectionListener {
		void onNetworkChanged(boolean connected, String connection, String carrier);
	}

	public static final synchronized NetworkMonitor getInstance() {
		if (probe == null) {
			probe = instance.new NetworkProbe();
		}
		return instance;
	}

	@SuppressLint("MissingPermission")
	public final boolean refreshState(Context context) {
		boolean changed = false;
		// Once a SecurityException has set PERMISSION_DENIED the state is never evaluated again,
		// so later calls return false and notify no one.
		if (state != ConnectionState.PERMISSION_DENIED) {
			ConnectionState oldState = state;
			try {
				// Checked in this order, so Wi-Fi wins when several networks are connected.
				if (probe.isConnected(context, 1/*ConnectivityManager.TYPE_WIFI*/)) {
					state = ConnectionState.WIFI_AVAILABLE;
				}
				else if (probe.isConnected(context, 0/*ConnectivityManager.TYPE_MOBILE*/)) {
					state = (probe.isRoaming(context, 0/*ConnectivityManager.TYPE_MOBILE*/)
							? ConnectionState.MOBILEDATA_ROAMING
							: ConnectionState.MOBILEDATA_AVAILABLE);
				}
				else if (probe.isConnected(context, -100/*active network*/)) {
					state = (probe.isRoaming(context, -100/*active network*/)
							? ConnectionState.OTHER_CONNECTION_ROAMING
							: ConnectionState.OTHER_CONNECTION_AVAILABLE);
				}
				else {
					state = ConnectionState.NO_CONNECTIVITY;
				}
			}
			catch (SecurityException e) {
				state = ConnectionState.PERMISSION_DENIED;
			}

			// Roaming states never survive this block: with data roaming off they become
			// NO_CONNECTIVITY, otherwise their non-roaming counterparts, so listeners and isOnline
			// never see them.
			if (state == ConnectionState.MOBILEDATA_ROAMING
					|| state == ConnectionState.OTHER_CONNECTION_ROAMING) {
				if (!probe.isDataRoamingEnabled(context)) {
					state = ConnectionState.NO_CONNECTIVITY;
				}
				else if (state == ConnectionState.MOBILEDATA_ROAMING) {
					state = ConnectionState.MOBILEDATA_AVAILABLE;
				}
				else if (state == ConnectionState.OTHER_CONNECTION_ROAMING) {
					state = ConnectionState.OTHER_CONNECTION_AVAILABLE;
				}
			}
			if (state == ConnectionState.MOBILEDATA_AVAILABLE) {
				// A false setting blocks mobile data: a roaming mobile link with roaming allowed
				// becomes MOBILEDATA_AVAILABLE above and then NO_CONNECTIVITY here.
				if (!Settings2.getInstance().getBoolean("ULSETT_a3")) {
					state = ConnectionState.NO_CONNECTIVITY;
				}
			}
			// When this setting is false any metered network is refused, Wi-Fi included; the
			// metered flag comes from the probe's callback, not from state.
			if (!Settings2.getInstance().getBoolean("ULSETT_a14")) {
				if (isMetered(context)) {
					state = ConnectionState.NO_CONNECTIVITY;
				}
			}
			if (oldState != state) {
				changed = true;
				for (ConnectionListener listener : listeners) {
					// connected is true for every state except NO_CONNECTIVITY, so
					// PERMISSION_DENIED and UNKNOWN report as connected; the carrier argument is
					// always null.
					listener.onNetworkChanged(state != ConnectionState.NO_CONNECTIVITY, state.name(), null);
				}
			}
		}
		return changed;
	}

	@SuppressLint("MissingPermission")
	private synchronized boolean isMetered(Context context) {
		return probe.isMetered(context);
	}

	public final synchronized boolean isOnline(Context context) {
		refreshState(context);
		// PERMISSION_DENIED counts as online, so a missing permission doesn't block traffic.
		return (state == ConnectionState.PERMISSION_DENIED ||
				state == ConnectionState.WIFI_AVAILABLE ||
				state == ConnectionState.OTHER_CONNECTION_AVAILABLE ||
				state == ConnectionState.MOBILEDATA_AVAILABLE );
	}

	public enum ConnectionState {
		UNKNOWN,
		NO_CONNECTIVITY,
		WIFI_AVAILABLE,
		MOBILEDATA_AVAILABLE,
		OTHER_CONNECTION_AVAILABLE,
		PERMISSION_DENIED,
		MOBILEDATA_ROAMING,
		OTHER_CONNECTION_ROAMING,
	}

	public interface NetworkQuery {
		public boolean isConnected(Context context, int networkType);
		public boolean isRoaming(Context context, int networkType);
		public boolean isDataRoamingEnabled(Context context);
		public boolean isMetered(Context context);
		public void unregisterCallback();
	}
	public final class NetworkProbe implements NetworkQuery {
		private NetworkMonitor owner = NetworkMonitor.this;
		private ConnectivityManager connectivity = null;
		private ConnectivityManager.NetworkCallback callback;
		/**
		 * Starts true, so every network counts as metered until the callback reports capabilities
		 * that include NOT_METERED.
		 */
		boolean metered = true;

		protected NetworkProbe() {
		}

		/**
		 * Check if the network interface of specified type is connected
		 * @param context the application context
		 * @param type the connection type (TYPE_* values from ConnectivityManager class, or -100 for the active network)
		 * @return true if successfully connected, false otherwise
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final boolean isConnected(final Context context, int type) {
			if (connectivity == null) {
				connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			if (callback == null) {
				// Each query method registers the callback lazily, so an unregister from stop is
				// undone by the next query.
				registerCallback();
			}
			NetworkInfo info = null;
			if (type != -100) {
				info = connectivity.getNetworkInfo(type);
			}
			else {
				info = connectivity.getActiveNetworkInfo();
			}
			return (info != null && info.isConnected());
		}

		/**
		 * Register the connectivity callback used for tracking the metered status of the network
		 */
		@TargetApi(21)
		private void registerCallback() {
			final NetworkProbe probe = this;
			callback = new ConnectivityManager.NetworkCallback() {
				@Override
				public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
					super.onCapabilitiesChanged(network, networkCapabilities);
					synchronized (this) {
						// Each capability change for any matching network overwrites the flag, so
						// it reflects the last network reported, not necessarily the active one.
						probe.metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
					}
				}
				@Override
				public final void onAvailable(Network network) {
					super.onAvailable(network);
				}
				@Override
				public final void onLost(Network network) {
					super.onLost(network);
				}
			};
			connectivity.registerNetworkCallback(
					new NetworkRequest.Builder().build(),
					callback);
		}

		/**
		 * Check if the network interface of specified type is roaming
		 * @param context the application context
		 * @param type the connection type (TYPE_* values from ConnectivityManager class, or -100 for the active network)
		 * @return true if currently roaming on the selected connection, false otherwise
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final boolean isRoaming(final Context context, int type) {
			if (connectivity == null) {
				connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			if (callback == null) {
				registerCallback();
			}
			NetworkInfo info = null;
			if (type != -100) {
				info = connectivity.getNetworkInfo(type);
			}
			else {
				info = connectivity.getActiveNetworkInfo();
			}
			return (info != null && info.isRoaming());
		}

		/**
		 * Check if data roaming is explicitly set to enabled in user's global settings
		 * @param context the application context
		 * @return true if enabled, false otherwise
		 */
		@Override
		public final boolean isDataRoamingEnabled(Context context) {
			boolean enabled;
			try {
				// Any value other than 1, or a missing setting, counts as roaming disabled.
				enabled = (Settings.Secure.getInt(context.getContentResolver(), "data_roaming" ) == 1);
			}
			catch(Settings.SettingNotFoundException settingNotFoundException) {
				enabled = false;
			}
			return enabled;
		}

		/**
		 * Check if the current connection is metered
		 */
		@Override
		public final boolean isMetered(Context context) {
			if (connectivity == null) {
				connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			if (callback == null) {
				registerCallback();
			}
			synchronized (this) {
				return metered;
			}
		}

		@Override
		public final void unregisterCallback() {
			// callback is cleared only after a successful unregister; when an
			// IllegalArgumentException is caught it stays set, so later queries don't register a
			// second one.
			if (connectivity != null && callback != null) {
				try {
					connectivity.unregisterNetworkCallback(callback);
					callback = null;
				}
				catch (IllegalArgumentException e) {
					/*ignore error*/
				}
			}
		}
	}

	public synchronized void start(Context context) {
		started = true;
		refreshState(context);
		// A denied permission leaves the monitor unstarted even though refreshState ran.
		if (state == ConnectionState.PERMISSION_DENIED) {
			started = false;
		}
	}

	public synchronized void stop() {
		started = false;
		probe.unregisterCallback();
	}

	public synchronized boolean isStarted() {
		return started;
	}
}
