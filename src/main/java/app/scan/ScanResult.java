package app.scan;

/**
 * The result of a scan.
 */
public final class ScanResult {

    /**
     * The possible scan triggers.
     */
    public enum ScanTrigger {
        /**
         * On-install initiated scan.
         */
        ON_INSTALL,
        /**
         * Idle-initiated scan.
         */
        IDLE,
        /**
         * API-initiated scan.
         */
        API_CALL,
        /**
         * MEMCARD_INSERT-initiated scan.
         */
        MEMCARD_INSERTED,
        /**
         * Boot task-initiated scan.
         */
        BOOT_SCAN,
    }

    /**
     * Possible result pathways. This is how the lookup result was determined.
     */
    public enum ResultCode {
        /**
         * The constructor starts with this value until a lookup path sets a real one.
         */
        UNKNOWN,
        /* Cache cases */
        CACHE_CLEAN,
        /**
         * The "101" entries in each group stand for a separate lookup outcome that is neither
         * clean nor a detection.
         */
        CACHE_101,
        CACHE_NODETECTION,
        CACHE_DETECTION,
        /* ORSP cases */
        ORSP_CLEAN,
        ORSP_101,
        ORSP_DETECTION,
        /* Karma SDK cases */
        KARMA_SDK_CLEAN,
        KARMA_SDK_101,
        KARMA_SDK_DETECTION,
        /* scanbox cases */
        SCANBOX_DETECTION,
        SCANBOX_CLEAN,
        /**
         * This and the next value mark a file sent to no scan because of its size, not a verdict.
         */
        SCANBOX_TOO_LARGE,
        SCANBOX_IDLE_SIZE_EXCEEDED
    }

    /**
     * The verdict for the given hash or package.
     */
    public enum Verdict {
        UNKNOWN,
        CLEAN,
        MALWARE,
        PUA
    }

    /** Result code telling how the result was determined. */
    public ResultCode resultCode;

    /**
     * The verdict for a scanned object.
     */
    public Verdict verdict;

    /**
     * The status kind.
     */
    public ScanResolver.ScanResult.ScanDetail statusKind;

    /**
     * The threat name.
     */
    public String threatName;

    /**
     * The trigger for this result.
     */
    final ScanTrigger trigger;

    /**
     * The cache stats for this entry. May be null.
     */
    public SuccessRequestStats cacheStats;

    /**
     * The karma stats. May be null.
     */
    public CloudStats karmaStats;

    /**
     * The scanbox stats. May be null.
     */
    public CloudLookup scanboxStats;

    /**
     * The orsp stats. May be null.
     */
    public FailureRequestStats orspStats;

    /**
     * The request stats for this entity.
     */
    public RequestStats requestStats;

    /**
     * Returns a new scan result with an unknown result code and verdict and no statistics.
     *
     * @param trigger the scan trigger
     */
    public ScanResult(final ScanTrigger trigger) {
        // The trigger is final; the result code, verdict and statistics are filled in later.
        this.trigger = trigger;
        this.resultCode = ResultCode.UNKNOWN;
        this.verdict = Verdict.UNKNOWN;
        this.statusKind = null;
    }
}
