/*
 * Queues scan jobs and scans the files they produce. enqueueJob records a job in scanStore, builds
 * the task for its type and adds it to the job list. The overridden callbacks onJobStarted,
 * onJobExecute and onJobFinished track its state. onJobExecute takes pending files from the task
 * one at a time and passes each to scanFile. scanFile tries an EICAR shortcut, then a local hash
 * cache, then a karma or cloud lookup, and finally an upload scan through the REST or FSO scanner,
 * reporting results to the notifier and infections to resultCache. cancelAll stops in-flight work
 * on every scanner.
 */
package app.scan;

import android.os.RemoteCallbackList;
import android.text.TextUtils;

import androidx.appcompat.resources.R;

import com.telteno.ufo.Infection;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.scan.ScannerService.ScanResult;

public final class ScanController extends Workers.WorkerBase {
    private final ScanRunner cloudScanner;
    /**
     * Counts REST uploads in a row that ended with SERVER_ERROR. Any other upload outcome resets
     * it, and so does the start of each job. Once it reaches five, further uploads are skipped for
     * the job.
     */
    private int consecutiveFailures;
    private final KarmaScanner precogScanner;
    private final UploadBatches resultCache;
    /**
     * Set to 0 for source type 6 jobs and to -1 for all others. For type 6 it grows by the bytes
     * each upload scanner reports, and it is passed into the next upload scan.
     */
    private long idleScanTime;
    private final UltralightScanner restScanner;
    private final UltralightScanner2 fsoScanner;
    private CacheDatabase signatureLookup;
    private final AuthClient authClient;
    /**
     * Set when an upload returns IDLE_SCAN_SIZE_LIMIT_EXCEEDED, and blocks uploads until the next
     * job resets it.
     */
    private boolean sizeLimitReached = false;
    private final ScanStatusBroadcaster notifier;
    /**
     * Filled when a file's result is USE_SKELETON, either from the REST scanner's report id or
     * from the FSO scanner's recipe. If it is still null during the skeleton pass, a built-in JSON
     * default is used.
     */
    private String skeletonConfig = null;
    /**
     * Holds the result of the last karma login attempt.
     */
    private boolean karmaActive = false;
    /**
     * Starts at -1, so the first eligible file triggers a login, after which it is set to 100 and
     * decremented once per file. Tracing the values 100, 99, …, 0, -1, the login is repeated every
     * 102 eligible files.
     */
    private int karmaCountdown = -1;

    /**
     * Takes every collaborator as a parameter; the public constructor builds the real ones.
     * signatureLookup comes from CacheDatabase.getInstance with the service context.
     */
    private ScanController(final ScanStatusBroadcaster notifier, final ScanNotifier scanNotifier, final UltralightScanner2 fsoScanner, final ScanRunner cloudScanner, final KarmaScanner precogScanner, final ScanStore scanStore, final UploadBatches resultCache, final UltralightScanner restScanner, final AuthClient authClient) {
        // Base constructor.
        super(scanNotifier, "Scanner", scanStore);
        this.notifier = notifier;
        this.fsoScanner = fsoScanner;
        this.cloudScanner = cloudScanner;
        this.precogScanner = precogScanner;
        this.resultCache = resultCache;
        this.restScanner = restScanner;
        this.authClient = authClient;
        this.signatureLookup = CacheDatabase.getInstance(ScannerService.getContext());
    }

    /**
     * Wraps the callback list in a ScanStatusBroadcaster and builds every scanner from
     * AppServices.getInstance(), which also serves as the auth client.
     */
    public ScanController(final RemoteCallbackList<ScanResultListener> list, final ScanNotifier scanNotifier, final ScanStore scanStore) {
        this(new ScanStatusBroadcaster(list, scanStore), scanNotifier, new UltralightScanner2(AppServices.getInstance()), new ScanRunner(new StatusFetcher(AppServices.getInstance())), new KarmaScanner(AuthManager.getInstance(AppServices.getInstance(), new PrecognitionOptions())), scanStore, new UploadBatches(ScannerService.getContext()), new UltralightScanner(AppServices.getInstance()), AppServices.getInstance());
    }

    /**
     * Returns true only if authenticate finished without throwing; any exception gives false.
     * Callers then fall back to another path: the FSO recipe, the plain cloud scanner or the FSO
     * upload.
     */
    private boolean tryLogin(final String service, final String profile) {
        try {
            this.authClient.authenticate(service, profile);
            return true;
        }
        catch(UltralightAuthenticationException ex) {
            return false;
        }
        catch(Exception ex) {
            return false;
        }
    }

    /**
     * Marks the cloud runner and its status fetcher as cancelled and cancels any open request,
     * taking locks on the runner and the fetcher. It resets both uploaders' buffers when they are
     * present. It sets the FSO queue's cancelled flag and wakes the queue under its lock, cancels
     * the FSO request, and finally cancels the REST scanner.
     */
    @Override
    public final void cancelAll() {
        ScanRunner runner = this.cloudScanner;
        runner.setCancelled(true);
        synchronized (runner) {
            StatusFetcher fetcher = runner.scanEngine;
            synchronized (fetcher) {
                fetcher.cancelled = true;
                synchronized (fetcher) {
                    if (fetcher.request != null) {
                        fetcher.request.cancel();
                    }
                }
                if (fetcher.request != null) {
                    fetcher.request.cancel();
                }
            }
            if (runner.uploader != null) {
                runner.uploader.buffer.reset();
            }
        }
        UltralightScanner2 fso = this.fsoScanner;
        UploadQueue queue = fso.queue;
        synchronized (queue) {
            queue.cancelled = true;
            queue.wakeUp();
        }
        if (fso.uploader != null) {
            fso.uploader.buffer.reset();
        }
        if (fso.request != null) {
            fso.request.cancel();
        }
        fso.cancelled = true;
        this.restScanner.cancel();
    }

    /**
     * Returns the store id of the new job, or 0 when nothing was queued. Types 1 and 2 need a
     * path, the store insert must give an id of at least 1, and the type must be between 1 and 8.
     * For example, jobType 2 with a null path returns 0 without touching the store, while jobType
     * 9 with a path gets a store row but still returns 0.
     */
    public final long enqueueJob(final int jobType, final String path, final boolean primaryFlag, final boolean taskFlag, final boolean storedFlag, final List<ScanResolver> list) {
        long insert;

        if (jobType != 2 && jobType != 1 || path != null) {
            insert = this.scanStore.insert(jobType, path, primaryFlag, storedFlag);
            // An insert id below 1 counts as a failed insert and yields 0.
            if ((1 > insert ? 0: 1) == 0) {
                insert = 0L;
            }
            else {
                ScanTask newJob = null;
                switch (jobType) {
                    case 1:
                        newJob = new ApkScanTask(insert, path, taskFlag);
                        break;
                    case 2:
                        newJob = new FileScanTask(insert, path, primaryFlag, taskFlag, list);
                        break;
                    case 3:
                        newJob = new InstalledAppsSource(insert, taskFlag);
                        break;
                    case 4:
                        newJob = new StorageScanJob(insert, primaryFlag, list);
                        break;
                    case 5:
                        newJob = new CompositeTask(insert, primaryFlag, list);
                        break;
                    case 6:
                        newJob = new ShuffledAppsSource(insert);
                        break;
                    case 7:
                        newJob = new DeepScanJob(insert, primaryFlag, list);
                        break;
                    case 8:
                        newJob = new SequenceTask(insert, primaryFlag, list);
                        break;
                    default:
                        newJob = null;
                        break;
                }

                if (newJob == null) {
                    insert = 0L;
                }
                else {
                    ((ScanTask2) newJob).extraPaths = this.scanStore.listIds();

                    // With this setting on, source types 1, 3, 5, 6, 7 and 8 also start a
                    // PackageScanThread at once, which runs alongside the queued job.
                    if (Settings2.getInstance().isEnabled("ULSETT_a13")) {
                        final int sourceType = newJob.getSourceType();
                        if (sourceType == 1 || sourceType == 3 || sourceType == 6 || sourceType == 5 || sourceType == 7 || sourceType == 8) {
                            new PackageScanThread(this, newJob, sourceType).start();
                        }
                    }

                    // Once the job is queued, the stopped flag is cleared under the same lock that
                    // scanFile uses when it checks isStopped.
                    this.jobs.add(newJob);
                    synchronized (this) {
                        this.stopped = false;
                    }
                    this.scanStore.save((ScanTask2) newJob);
                }
            }
        }
        else {
            insert = 0L;
        }
        return insert;
    }

    /**
     * Resets the per-job counters, then runs execute. If execute fails, the notifier receives the
     * job's progress as the error code, with 0 replaced by 100. If it succeeds, the enumerated
     * files are broadcast and, unless getProgress is 0, each result from createResult is scanned
     * until it returns null or a result ends the loop.
     */
    @Override
    public final void onJobExecute(final ScanTask scanTask) {
        final ScanTask2 scanJob = (ScanTask2)scanTask;
        if (scanJob.getSourceType() == 6) {
            this.idleScanTime = 0L;
        } else {
            this.idleScanTime = -1L;
        }
        this.sizeLimitReached = false;
        this.consecutiveFailures = 0;
        if (scanJob.execute()) {
            this.notifier.broadcastStatus(ScanStatusBroadcaster.StatusChange.STATUS_CHANGE_FILES_ENUMERATED, scanJob, 0);

            if (scanJob.getProgress() == 0L) {
                return;
            }
            if (this.resultCache != null) {
                this.resultCache.beginBatch(scanJob.timeout);
            }
            while (true) {
                final ScanTask2.ScanResult pendingFile = scanJob.createResult();
                if (pendingFile == null) {
                    break;
                }
                final ScanResult scanFile = this.scanFile(pendingFile, scanJob, false);
                // CANCELLED, EXPIRED, authentication errors and network errors end the job,
                // leaving 103, 102 or 104 in progress. ERROR ends only background jobs, and any
                // other result moves on to the next file.
                if (scanFile == ScanResult.CANCELLED) {
                    scanJob.progress = 103;
                    break;
                }

                if (scanFile == ScanResult.ERROR && scanJob.background) {
                    break;
                }

                if (scanFile == ScanResult.EXPIRED) {
                    scanJob.progress = 102;
                    break;
                }

                if (scanFile == ScanResult.AUTHENTICATION_ERROR || scanFile == ScanResult.ERROR_NO_NETWORK) {
                    scanJob.progress = 104;
                    break;
                }

                // USE_SKELETON rescans the same file once in skeleton mode. The recipe comes from
                // the REST scanner when the fso_rest login works and from the FSO scanner
                // otherwise. The second pass's result is not checked.
                if (scanFile == ScanResult.USE_SKELETON) {
                    if (this.tryLogin("scan", "fso_rest")) {
                        this.skeletonConfig = this.restScanner.getReportId();
                    } else {
                        this.skeletonConfig = this.fsoScanner.fetchSkeletonRecipe(Settings2.getInstance());
                    }
                    this.scanFile(pendingFile, scanJob, true);
                }
                // A fresh RetryBackoff replaces the policy after every file, so retry state does
                // not carry over to the next file.
                scanJob.retryPolicy = new RetryBackoff();
            }
            // finishBatch pairs with beginBatch on the same job timeout value; returning early
            // when getProgress is 0 skips both.
            if (this.resultCache != null) {
                this.resultCache.finishBatch(scanJob.timeout);
            }
            return;
        }

        int progress = scanJob.progress;
        if (progress == 0) {
            progress = 100;
        }

        this.notifier.onScanError(scanJob, progress);
    }

    /**
     * Marks the job completed and stamps endTime. Only progress 0 or 101 adds the job to the
     * notifier's jobHistory. For source types 6 and 8, unless progress is 103 (the value a
     * CANCELLED file result sets), the current time is stored under ULSETT_z17.
     */
    @Override
    public final void onJobFinished(final ScanTask scanTask) {
        final ScanTask2 scanJob = (ScanTask2) scanTask;
        if (scanJob != null) {
            scanJob.state = ScanTask.State.COMPLETED;
            scanJob.endTime = System.currentTimeMillis();
            final int status = scanJob.progress;
            if (status == 0 || status == 101) {
                this.notifier.jobHistory.add(scanJob);
            }
            this.notifier.broadcastStatus(ScanStatusBroadcaster.StatusChange.STATUS_CHANGE_JOB_COMPLETED, scanJob, 0);
        }
        final int sourceType = scanTask.getSourceType();
        if (sourceType == 6 || sourceType == 8) {
            if (scanTask.progress != 103) {
                Settings2 settings = Settings2.getInstance();
                settings.setLong("ULSETT_z17", System.currentTimeMillis());
            }
        }
    }

    /**
     * Marks the job in progress, stamps startTime and broadcasts the start.
     */
    @Override
    public final void onJobStarted(final ScanTask scanTask) {
        final ScanTask2 scanJob = (ScanTask2) scanTask;
        if (scanJob != null) {
            scanJob.state = ScanTask.State.IN_PROGRESS;
            scanJob.startTime = System.currentTimeMillis();
            this.notifier.broadcastStatus(ScanStatusBroadcaster.StatusChange.STATUS_CHANGE_JOB_STARTED, scanJob, 0);
        }
    }
    
    @Override
    public final void onShutdown() {
        super.onShutdown();
    }

    /**
     * Scans one pending file and returns its result; skeletonPass is true only for the rescan that
     * follows USE_SKELETON. Each later stage runs only when the earlier ones gave no definite
     * verdict: source creation, the EICAR check, the system path skip, the hash cache, the cloud
     * lookup, then the upload scan. Any path that reaches the end records usage and reports the
     * file to the notifier.
     */
    private ScanResult scanFile(ScanTask2.ScanResult entry, ScanTask2 job, boolean skeletonPass) {
        String scanPath = entry.path;
        // A missing path reports 101 and returns ERROR, which ends background jobs.
        if (scanPath == null) {
            notifier.onScanError(job, 101);
            return ScanResult.ERROR;
        }
        ScanResult verdictStatus = ScanResult.UNKNOWN;
        // The skeleton pass leaves resultPath alone and does not broadcast the start again,
        // because the first pass already did both.
        if (!skeletonPass && job != null) {
            job.resultPath = scanPath;
            notifier.broadcastStatus(ScanStatusBroadcaster.StatusChange.STATUS_CHANGE_FILE_SCAN_STARTED, job, 0);
        }
        // A null source means there is nothing to scan, and the file is reported as CLEAN.
        FileEntry fileEntry = ScanResolver.createSource(new File(scanPath), !entry.found, job.filters);
        if (fileEntry == null) {
            notifier.onFileScanned(ScanResult.CLEAN, job);
            return ScanResult.CLEAN;
        }
        app.scan.ScanResult.ScanTrigger triggerType = app.scan.ScanResult.ScanTrigger.API_CALL;
        // Only deep jobs get a specific trigger: source type 6 gives IDLE, 2 gives
        // MEMCARD_INSERTED, 1 gives ON_INSTALL and 7 gives BOOT_SCAN. Every other case stays
        // API_CALL.
        if (job.deep) {
            int jobSource = job.getSourceType();
            if (jobSource == 6) {
                triggerType = app.scan.ScanResult.ScanTrigger.IDLE;
            } else if (jobSource == 2) {
                triggerType = app.scan.ScanResult.ScanTrigger.MEMCARD_INSERTED;
            } else if (jobSource == 1) {
                triggerType = app.scan.ScanResult.ScanTrigger.ON_INSTALL;
            } else if (jobSource == 7) {
                triggerType = app.scan.ScanResult.ScanTrigger.BOOT_SCAN;
            }
        }
        app.scan.ScanResult scanResult = new app.scan.ScanResult(triggerType);
        FileEntry.ThreatType t = fileEntry.getType();
        Infection infectionInfo;
        // EICAR test files are marked as malware from the cache path without any cache or cloud
        // lookup.
        if (t == FileEntry.ThreatType.EICAR) {
            infectionInfo = new Infection(scanPath, "EICAR", entry.found);

            infectionInfo.name = "EICAR-AV-Test";
            infectionInfo.type = 1;
            verdictStatus = ScanResult.INFECTED;
            scanResult.verdict = app.scan.ScanResult.Verdict.MALWARE;
            scanResult.resultCode = app.scan.ScanResult.ResultCode.CACHE_DETECTION;
        } else {
            String sha1 = fileEntry.getSha1();
            if (sha1 == null) {
                sha1 = "sha unknown";
            }
            String packageName = null;
            Settings2 settings = Settings2.getInstance();
            if (skeletonPass) {
                // Scan a reduced copy of the file built from the skeleton configuration.
                TaggedFile taggedFileCopy;
                // The default recipe includes classes.dex, the manifest, resources.arsc and
                // META-INF in full, includes sized previews of lib, res and assets, and adds a
                // marker file.
                if (this.skeletonConfig == null) {
                    this.skeletonConfig = "{\"APK\": {\"include\": [{\"file\": \"classes.dex\"},{\"file\": \"AndroidManifest.xml\"}, {\"file\": \"resources.arsc\"}, {\"dir\": \"META-INF/\"}, {\"preview\": 150000, \"dir\": \"lib/\"}, {\"dir\": \"res/\", \"preview\": 512}, {\"dir\": \"assets/\", \"preview\": 512}],\"add\": [{\"file\": \"_FS_SKELETON_FILE_\"}]}}";
                }
                // The skeleton file replaces fileEntry, but TaggedFile keeps the original SHA-1,
                // SHA-256 and size; a null file returns ERROR.
                File skeletonFile = R.iF.ॱ(fileEntry, this.skeletonConfig);
                if (skeletonFile == null) {
                    return ScanResult.ERROR;
                }
                String originalSha1 = fileEntry.getSha1();
                String originalSha256 = fileEntry.getSha256();
                long originalSize = fileEntry.getSize();
                taggedFileCopy = new TaggedFile(skeletonFile, originalSha1, originalSha256, originalSize);
                fileEntry = taggedFileCopy;
            }
            String ultralightStartLog = "Scanning file from path: " + PathUtils.Formatter.shorten(scanPath) + " (" + sha1 + ") - Job ID: " + job.timeout;
            if (ultralightStartLog != null) {
                Logger.debug("Ultralight", ultralightStartLog);
            }
            // APK entries supply the package name for the infection record, and online precognized
            // entries supply the threat name.
            if (t == FileEntry.ThreatType.APK) {
                ApkFile apkFileEntry = (ApkFile) fileEntry;
                packageName = apkFileEntry.getPackageName();
            } else if (t == FileEntry.ThreatType.ONLINE_PRECOGNIZED) {
                OnlineSource onlineSource = (OnlineSource) fileEntry;
                scanResult.threatName = onlineSource.signature;
            }
            // Unless ULSETT_a12 is enabled, files under /system/ or /data/app-private/ are
            // reported as UNKNOWN_SKIPPED with no lookup at all.
            if (!settings.isEnabled("ULSETT_a12")) {
                if (scanPath.startsWith("/system/") || scanPath.startsWith("/data/app-private/")) {
                    notifier.onFileScanned(ScanResult.UNKNOWN_SKIPPED, job);
                    return ScanResult.UNKNOWN_SKIPPED;
                }
            }
            infectionInfo = new Infection(scanPath, packageName, entry.found);
            // Checked under the lock that guards stopped, before the first lookup that can take
            // time.
            synchronized (this) {
                if (isStopped() || job.state == ScanTask.State.CANCELLED) {
                    return ScanResult.CANCELLED;
                }
            }
            RetryBackoff retryPolicy = job.retryPolicy;
            CacheEntry cacheEntry;
            // The cache path needs a non-empty hash, the ULSETT_z2 setting and a cached entry; the
            // entry is then resolved through scanOnline. Only CANCELLED, CLEAN, INFECTED or
            // INFECTED_PUA fill in the verdict fields, but any result becomes verdictStatus.
            if (!TextUtils.isEmpty(sha1) && Settings2.getInstance().isEnabled("ULSETT_z2") && (cacheEntry = signatureLookup.get(sha1)) != null) {
                ArrayList<DoormanClient2.RequestOptions> arrayList = new ArrayList<>(Arrays.asList(new DoormanClient2.RequestOptions(cacheEntry)));
                ScanResolver.ScanResult onlineResult = ScanResolver.scanOnline(arrayList, infectionInfo);
                ScanResult verdictResult = onlineResult.result;
                if (verdictResult == ScanResult.CANCELLED || verdictResult == ScanResult.CLEAN || verdictResult == ScanResult.INFECTED || verdictResult == ScanResult.INFECTED_PUA) {
                    if (onlineResult.result == ScanResult.INFECTED) {
                        scanResult.verdict = app.scan.ScanResult.Verdict.MALWARE;
                        scanResult.resultCode = app.scan.ScanResult.ResultCode.CACHE_DETECTION;
                    } else if (onlineResult.result == ScanResult.INFECTED_PUA) {
                        scanResult.verdict = app.scan.ScanResult.Verdict.PUA;
                        scanResult.resultCode = app.scan.ScanResult.ResultCode.CACHE_DETECTION;
                    } else if (onlineResult.result == ScanResult.CLEAN) {
                        scanResult.verdict = app.scan.ScanResult.Verdict.CLEAN;
                        // A CLEAN detail outside these three cases leaves resultCode unchanged.
                        switch (onlineResult.detail) {
                            case NORMAL: {
                                scanResult.resultCode = app.scan.ScanResult.ResultCode.CACHE_CLEAN;
                                break;
                            }
                            case _101: {
                                scanResult.resultCode = app.scan.ScanResult.ResultCode.CACHE_101;
                                break;
                            }
                            case MIND: {
                                scanResult.resultCode = app.scan.ScanResult.ResultCode.CACHE_NODETECTION;
                                break;
                            }
                        }
                    }
                    scanResult.statusKind = onlineResult.detail;
                }
                verdictStatus = onlineResult.result;
            } else {
                verdictStatus = ScanResult.UNKNOWN;
            }
            String verdictLog = "cf: " + verdictStatus.code + " (" + sha1 + ")";
            if (verdictLog != null) {
                Logger.debug("Ultralight", verdictLog);
            }
            // Online precognized entries can switch the cloud lookup off through cloudFlag; all
            // other types allow it.
            boolean cloudEnabled = true;
            if (t == FileEntry.ThreatType.ONLINE_PRECOGNIZED) {
                OnlineSource cloudSrc = (OnlineSource) fileEntry;
                cloudEnabled = cloudSrc.cloudFlag.booleanValue();
            }
            // A definite cache verdict, or CANCELLED, skips the cloud lookup.
            boolean needCloudLookup = (verdictStatus == ScanResult.CANCELLED || verdictStatus == ScanResult.CLEAN || verdictStatus == ScanResult.INFECTED || verdictStatus == ScanResult.INFECTED_PUA) ? false : true;
            cloudLookup:
            if (needCloudLookup && cloudEnabled) {
                // With ULSETT_z40 on and the karma login active, the karma scanner answers and the
                // plain cloud scanner is skipped; otherwise the cloud scanner runs. Either way,
                // the engine's config or client reports scanResult when it is a ReportSink.
                if (settings.isEnabled("ULSETT_z40")) {
                    if (karmaCountdown < 0) {
                        karmaActive = tryLogin("karma", "default");
                        karmaCountdown = 100;
                    } else {
                        karmaCountdown -= 1;
                    }
                    if (karmaActive) {
                        verdictStatus = precogScanner.scan(fileEntry, infectionInfo, retryPolicy, scanResult);
                        AuthManager karmaEngine = precogScanner.authManager;
                        if (karmaEngine.config instanceof ReportSink) {
                            ((ReportSink) karmaEngine.config).report(scanResult);
                        }
                        break cloudLookup;
                    }
                }
                verdictStatus = cloudScanner.scan(fileEntry, infectionInfo, retryPolicy, scanResult);
                StatusFetcher cloudEngine = cloudScanner.scanEngine;
                if (cloudEngine.client instanceof ReportSink) {
                    ((ReportSink) cloudEngine.client).report(scanResult);
                }
            }
            // EXPIRED from the lookups reports 102, records usage and returns before any upload.
            // ERROR_NO_NETWORK reports 104 and returns without recording usage.
            if (verdictStatus == ScanResult.EXPIRED) {
                notifier.onScanError(job, 102);
                UsageTracker.getInstance(ScannerService.getContext()).recordScan(scanResult);
                return ScanResult.EXPIRED;
            }
            if (verdictStatus == ScanResult.ERROR_NO_NETWORK) {
                notifier.onScanError(job, 104);
                return verdictStatus;
            }
            boolean scanSuccess;
            // For online precognized entries not marked fromCloud, an UNKNOWN verdict becomes
            // CLEAN, and scanSuccess stays false so no upload is attempted.
            if (t == FileEntry.ThreatType.ONLINE_PRECOGNIZED) {
                OnlineSource cloudSrc = (OnlineSource) fileEntry;
                scanSuccess = cloudSrc.fromCloud;
                if (!scanSuccess && verdictStatus == ScanResult.UNKNOWN) {
                    verdictStatus = ScanResult.CLEAN;
                }
            } else {
                scanSuccess = true;
            }
            // An upload runs only when all of these hold: the verdict is undecided or failed,
            // ULSETT_z1 is on, no size limit was hit in this job, and there have been fewer than
            // five REST server errors in a row. Otherwise the else branch only logs, reporting
            // ERROR as 100 and no network as 104.
            if (scanSuccess && (verdictStatus == ScanResult.UNKNOWN || verdictStatus == ScanResult.ERROR || verdictStatus == ScanResult.UNKNOWN_PARTIAL || verdictStatus == ScanResult.AUTHENTICATION_ERROR)) {
                if (settings.isEnabled("ULSETT_z1") && !sizeLimitReached && consecutiveFailures < 5) {
                    synchronized (this) {
                        if (isStopped() || job.state == ScanTask.State.CANCELLED) {
                            return ScanResult.CANCELLED;
                        }
                    }
                    // REST is used when the fso_rest login works, and the FSO scanner uploads
                    // otherwise. For source type 6 jobs, the bytes each scanner reports are added
                    // to idleScanTime, which both scanners receive as their last argument.
                    boolean usedRest = tryLogin("scan", "fso_rest");
                    if (usedRest) {
                        verdictStatus = restScanner.scan(fileEntry, infectionInfo, retryPolicy, settings.isEnabled("ULSETT_a4"), scanResult, idleScanTime);
                        int jobSourceRest = job.getSourceType();
                        long bytesRest = restScanner.bytesScanned;
                        if (jobSourceRest == 6) {
                            idleScanTime += bytesRest;
                        }
                        if (restScanner.config instanceof ReportSink) {
                            ((ReportSink) restScanner.config).report(scanResult);
                        }
                    } else {
                        verdictStatus = fsoScanner.scan(fileEntry, infectionInfo, retryPolicy, settings.isEnabled("ULSETT_a4"), scanResult, idleScanTime);
                        int jobSourceFso = job.getSourceType();
                        long bytesFso = fsoScanner.uploadedBytes;
                        if (jobSourceFso == 6) {
                            idleScanTime += bytesFso;
                        }
                        if (fsoScanner.session instanceof ReportSink) {
                            ((ReportSink) fsoScanner.session).report(scanResult);
                        }
                    }
                    if (verdictStatus == ScanResult.EXPIRED) {
                        notifier.onScanError(job, 102);
                    } else if (verdictStatus == ScanResult.ERROR) {
                        notifier.onScanError(job, 100);
                    } else if (verdictStatus == ScanResult.ERROR_NO_NETWORK) {
                        notifier.onScanError(job, 104);
                    } else if (verdictStatus == ScanResult.AUTHENTICATION_ERROR) {
                        notifier.onScanError(job, 104);
                    } else if (verdictStatus == ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED) {
                        sizeLimitReached = true;
                    }
                    // Only a REST SERVER_ERROR extends the streak, and any other outcome resets it
                    // to 0. For example, five REST server errors in a row leave
                    // consecutiveFailures at 5, and later files in the job skip the upload.
                    boolean restFailed = usedRest && restScanner.lastError == UltralightScanner.ScanError.SERVER_ERROR;
                    if (restFailed) {
                        consecutiveFailures += 1;
                    } else {
                        consecutiveFailures = 0;
                    }
                } else {
                    String sbLog = "sb: false - Job ID: " + job.timeout;
                    if (sbLog != null) {
                        Logger.debug("Ultralight", sbLog);
                    }
                    if (verdictStatus == ScanResult.ERROR) {
                        notifier.onScanError(job, 100);
                    } else if (verdictStatus == ScanResult.ERROR_NO_NETWORK) {
                        notifier.onScanError(job, 104);
                    }
                }
            }
        }
        // Reached by every verdict that did not return early, including EICAR hits and skeleton
        // passes.
        UsageTracker.getInstance(ScannerService.getContext()).recordScan(scanResult);
        if (verdictStatus == ScanResult.INFECTED || verdictStatus == ScanResult.INFECTED_PUA) {
            notifier.onInfectionFound(infectionInfo, job);
            if (this.resultCache != null) {
                this.resultCache.addSample(job.timeout, infectionInfo, fileEntry, scanResult);
            }
        }
        // USE_SKELETON is not reported as a scanned file here; the caller rescans the file in
        // skeleton mode, and that pass reports its result.
        if (verdictStatus != ScanResult.USE_SKELETON) {
            notifier.onFileScanned(verdictStatus, job);
        }
        // A stop or cancel that arrives during the scan overrides the verdict, so on a first pass
        // onJobExecute ends the job with 103.
        if (isStopped() || job.state == ScanTask.State.CANCELLED) {
            verdictStatus = ScanResult.CANCELLED;
        }
        return verdictStatus;
    }
}
