/*
 * Decides the verdict for one file. It builds request options from the target and, when a setting
 * is enabled, fills them from a local store and resolves locally. If that gives no final result,
 * it loops: it fetches status over the network, then resolves again, until a final result, a
 * stopping fetch code or an exhausted backoff. Timing and verdict details go into the caller's
 * ScanResult. setCancelled may come from another thread; scan clears the flag on entry and checks
 * it again after the loop.
 */
package app.scan;

import com.telteno.ufo.Infection;
import app.scan.DoormanClient2.RequestOptions;
import app.scan.ScanResult.ResultCode;
import app.scan.ScanResult.Verdict;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ScanRunner {

	private boolean cancelRequested = false;
	public final StatusFetcher scanEngine;
	/**
	 * Holds the caller's backoff only while awaitNext is waiting, and is null at all other times.
	 */
	public RetryBackoff retryPolicy = null;

	/** Upload in progress, or null when none is. */
	public Uploader uploader = null;

	public ScanRunner(StatusFetcher scanEngine) {
		this.scanEngine = scanEngine;
	}

	public final ScannerService.ScanResult scan(FileEntry target, Infection reporter, RetryBackoff backoff, ScanResult stats) {
		stats.statusKind = ScanResolver.ScanResult.ScanDetail.NORMAL;
		// The flag is cleared first so that a cancel from an earlier scan does not stop this one.
		this.setCancelled(false);

		ScanResolver.ScanResult resolved = new ScanResolver.ScanResult(
				ScannerService.ScanResult.UNKNOWN, ScanResolver.ScanResult.ScanDetail.NORMAL);
		List<RequestOptions> options = ScanResolver.collectEntries(target);
		// With no options there is nothing to look up, so the result is UNKNOWN without any
		// network work.
		if (options.size() == 0) {
			return ScannerService.ScanResult.UNKNOWN;
		}

		// When this setting is off, resolved stays UNKNOWN and the network path always runs.
		if (Settings2.getInstance().isEnabled("ULSETT_z2")) {
			StatusFetcher.store.openDatabase();
			for (RequestOptions option : options) {
				if (option.serviceName == null || option.serviceName.length() == 0) {
					continue;
				}
				CacheEntry entry = StatusFetcher.store.get(option.serviceName);
				if (entry != null) {
					option.version = entry.version;
					option.endpoint = entry.endpoint;
					option.token = entry.token;
					// Only state 2 switches the option on; other states keep the cached version,
					// endpoint and token but leave enabled unchanged.
					if (entry.state == 2) {
						option.enabled = true;
					}
				}
			}

			resolved = ScanResolver.scan(target, options, reporter);
		}

		String cfrTrace = "cfr: " + resolved.result.code + " " + resolved.detail.code
				+ " (" + target.getSha1() + ")";
		if (cfrTrace != null)
			Logger.debug("Ultralight", cfrTrace);

		// Only these four results are final. Anything else, such as UNKNOWN, goes on to the
		// network loop.
		boolean gateResolved = resolved.result == ScannerService.ScanResult.CANCELLED
				|| resolved.result == ScannerService.ScanResult.CLEAN
				|| resolved.result == ScannerService.ScanResult.INFECTED
				|| resolved.result == ScannerService.ScanResult.INFECTED_PUA;

		if (!gateResolved) {
			boolean canRetry;
			if (!this.isCancelled()) {
				canRetry = true;
			} else {
				canRetry = false;
			}

			// Starts as ERROR so that a scan cancelled before the loop still has a defined code.
			// In that case cancelRequested then makes the return CANCELLED.
			StatusFetcher.FetchResult fetch = new StatusFetcher.FetchResult(
					StatusFetcher.FetchResult.ResultCode.ERROR, 0L, 0L, 0L);
			NetworkMonitor monitor = NetworkMonitor.getInstance();

			while (canRetry) {
				if (monitor.isOnline(ScannerService.getContext())) {
					fetch = this.scanEngine.fetchStatus(options);

					RequestStats.Outcome outcome = RequestStats.Outcome.SUCCESS;
					switch (fetch.code) {
						case AUTHENTICATION_TIMEOUT:
						case ERROR_TIMEOUT:
							outcome = RequestStats.Outcome.TIMEOUT;
							break;
						case CANCELLED:
						case EXPIRED:
						case ERROR:
							outcome = RequestStats.Outcome.ERROR;
							break;
						case OK:
						case OK_MORE_AVAILABLE:
							outcome = RequestStats.Outcome.SUCCESS;
							break;
						default:
							break;
					}

					// Authentication timeouts are left out of the request statistics. The first
					// recorded fetch creates RequestStats, and each later fetch is accumulated
					// into it.
					if (fetch.code != StatusFetcher.FetchResult.ResultCode.AUTHENTICATION_TIMEOUT) {
						long startMs = fetch.startTime;
						long endMs = fetch.endTime;
						long expireMs = fetch.expireTime;
						if (stats.requestStats == null) {
							stats.requestStats = new RequestStats(outcome, startMs, endMs, expireMs);
						} else {
							stats.requestStats.accumulate(outcome, startMs, endMs,
									new ArrayList<>(Arrays.asList(Long.valueOf(expireMs))));
						}
					}
				} else {
					// Offline, no request is sent; the reused fetch keeps its earlier times and
					// only its code changes.
					fetch.code = StatusFetcher.FetchResult.ResultCode.ERROR_NO_NETWORK;
					if (backoff != null)
						backoff.recordDelay(100);
				}

				// Resolving again after each fetch lets newly fetched data turn into a final
				// result.
				resolved = ScanResolver.scan(target, options, reporter);
				stats.statusKind = resolved.detail;

				boolean terminal = resolved.result == ScannerService.ScanResult.CANCELLED
						|| resolved.result == ScannerService.ScanResult.CLEAN
						|| resolved.result == ScannerService.ScanResult.INFECTED
						|| resolved.result == ScannerService.ScanResult.INFECTED_PUA;

				if (terminal) {
					canRetry = false;
					continue;
				}

				// OK, CANCELLED and EXPIRED end the loop. Error codes retry only while the backoff
				// still has attempts or a pending delay and awaitNext agrees. OK_MORE_AVAILABLE
				// falls through with canRetry still true, so another fetch follows at once.
				switch (fetch.code) {
					case CANCELLED:
					case EXPIRED:
					case OK:
						canRetry = false;
						break;
					case ERROR:
					case ERROR_TIMEOUT:
					case ERROR_NO_NETWORK:
					case AUTHENTICATION_TIMEOUT:
						if (backoff != null
								&& (backoff.remaining > 0 || backoff.pendingDelay > 0L)) {
							this.retryPolicy = backoff;
							canRetry = this.retryPolicy.awaitNext();
							this.retryPolicy = null;
						} else {
							canRetry = false;
						}
						break;
					default:
						break;
				}
			}

			String frTrace = "fr: " + resolved.result.code + " " + resolved.detail.code
					+ " (" + target.getSha1() + ")";
			if (frTrace != null)
				Logger.debug("Ultralight", frTrace);

			// The order of checks sets precedence: cancellation first, then expiry, then
			// authentication timeout, then unresolved errors.
			if (fetch.code == StatusFetcher.FetchResult.ResultCode.CANCELLED || cancelRequested) {
				return ScannerService.ScanResult.CANCELLED;
			}

			if (fetch.code == StatusFetcher.FetchResult.ResultCode.EXPIRED) {
				return ScannerService.ScanResult.EXPIRED;
			}
			if (fetch.code == StatusFetcher.FetchResult.ResultCode.AUTHENTICATION_TIMEOUT) {
				return ScannerService.ScanResult.AUTHENTICATION_ERROR;
			}

			boolean finalResolved = resolved.result == ScannerService.ScanResult.CANCELLED
					|| resolved.result == ScannerService.ScanResult.CLEAN
					|| resolved.result == ScannerService.ScanResult.INFECTED
					|| resolved.result == ScannerService.ScanResult.INFECTED_PUA;

			// For an unresolved result, ERROR_NO_NETWORK maps to ERROR_NO_NETWORK and any other
			// non-OK code, including OK_MORE_AVAILABLE, maps to ERROR. An unresolved result after
			// OK is returned as is, for example UNKNOWN.
			if (!finalResolved && fetch.code != StatusFetcher.FetchResult.ResultCode.OK) {
				if (fetch.code == StatusFetcher.FetchResult.ResultCode.ERROR_NO_NETWORK) {
					applyResult(stats, resolved, false);
					return ScannerService.ScanResult.ERROR_NO_NETWORK;
				} else {
					return ScannerService.ScanResult.ERROR;
				}
			}

			applyResult(stats, resolved, false);
			return resolved.result;
		} else {
			// Fast path: resolved without a network request.
			applyResult(stats, resolved, true);
			stats.statusKind = resolved.detail;
			return resolved.result;
		}
	}

	/**
	 * fromCache selects the CACHE_ result codes over the ORSP_ ones. A MIND detail always gives
	 * CACHE_NODETECTION. Results other than INFECTED, INFECTED_PUA and CLEAN leave the target
	 * untouched, and CLEAN with any other detail sets only the verdict.
	 */
	private static void applyResult(ScanResult result, ScanResolver.ScanResult resolved, boolean fromCache) {
		if (resolved.result == ScannerService.ScanResult.INFECTED) {
			result.verdict = Verdict.MALWARE;
			if (fromCache) {
				result.resultCode = ResultCode.CACHE_DETECTION;
			} else {
				result.resultCode = ResultCode.ORSP_DETECTION;
			}
		} else if (resolved.result == ScannerService.ScanResult.INFECTED_PUA) {
			result.verdict = Verdict.PUA;
			if (fromCache) {
				result.resultCode = ResultCode.CACHE_DETECTION;
			} else {
				result.resultCode = ResultCode.ORSP_DETECTION;
			}
		} else if (resolved.result == ScannerService.ScanResult.CLEAN) {
			result.verdict = Verdict.CLEAN;
			switch (resolved.detail) {
				case NORMAL:
					if (fromCache) {
						result.resultCode = ResultCode.CACHE_CLEAN;
					} else {
						result.resultCode = ResultCode.ORSP_CLEAN;
					}
					break;
				case _101:
					if (fromCache) {
						result.resultCode = ResultCode.CACHE_101;
					} else {
						result.resultCode = ResultCode.ORSP_101;
					}
					break;
				case MIND:
					result.resultCode = ResultCode.CACHE_NODETECTION;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Both accessors are synchronized so that a cancel set on one thread is seen by the scanning
	 * thread.
	 */
	private synchronized boolean isCancelled() {
		return this.cancelRequested;
	}

	public final synchronized void setCancelled(boolean cancelRequested) {
		this.cancelRequested = cancelRequested;
	}
}
