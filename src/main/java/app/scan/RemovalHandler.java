package app.scan;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Consumes removal tasks from the queue: deletes files, asks for package
 * uninstalls and removes the matching rows from the store.
 */

public final class RemovalHandler extends Workers.WorkerBase
{
	// Result codes reported to the callbacks.
	static private final int REMOVAL_SUCCESS    = 1;
	static private final int REMOVAL_PENDING    = 2;
	static private final int REMOVAL_FAIL       = 3;
	static private final int REMOVAL_FAIL_NOENT = 4;

	private final RemoteCallbackList<EventCallback> callbacks;

	public RemovalHandler(ScanNotifier notify,
						  ScanStore store,
						  RemoteCallbackList<EventCallback> callbacks)
	{
		super(notify, "RemovalHandler", store);
		this.callbacks = callbacks;
	}

	private boolean busy = false;
	private int processedCount;

	// Source of the unique task ids returned by the enqueue*() methods.
	private final AtomicLong idGenerator = new AtomicLong(1);

	// === Check to see whether the entity still "exists" ===

	private static boolean isMissing(final String entity, final boolean byPackage)
	{
		boolean missing = true;
		if (byPackage) {
			try {
				ScannerService.getContext().getPackageManager().getApplicationInfo(entity, 0);
				missing = false;	// info found without error, so the package exists
			}
			catch (PackageManager.NameNotFoundException e) {
				// package is gone
			}
		} else {
			if (new File(entity).exists()) {
				missing = false;
			}
		}
		return missing;
	}

	// === Public API ====

	public final long enqueueFile(final String filePath, boolean byPackage, boolean recurse)
	{
		ProbeTask task = null;
		if (filePath != null) {
			task = new ProbeTask(idGenerator.getAndIncrement(), filePath, byPackage, recurse);
			jobs.add(task);

			synchronized (this) {
				stopped = false;	// kick start if stopped
			}
		}
		return (task != null)? task.timeout : 0;
	}

	public final long enqueueMediaDelete(long id, boolean recurse)
	{
		DeadlineTask task = new DeadlineTask(idGenerator.getAndIncrement(), id, recurse);
		jobs.add(task);

		synchronized (this) {
			stopped = false;	// kick start if stopped
		}

		return task.timeout;
	}

	public final long enqueueBatch(boolean useDifference, List<String> entityList)
	{
		PathListScanTask task = new PathListScanTask(idGenerator.getAndIncrement(), useDifference, entityList);
		jobs.add(task);

		synchronized (this) {
			stopped = false;	// kick start if stopped
		}

		return task.timeout;
	}

	@Override
	public final void onJobExecute(final ScanTask task)
	{
		String entity;

		// The batch branch has no else, so the probe and deadline checks below still run against
		// the same task; their source types differ, so at most one branch matches.
		if ((task.getSourceType() == 443312)) {
			busy = true;
			final PathListScanTask batch = (PathListScanTask)task;
			// When the flag is set the listed paths are the entries to keep and every other stored
			// entry is removed; otherwise only the listed paths are looked up and removed.
			if (batch.includeHidden) {
				Cursor cursor = scanStore.queryExcluding(batch.paths);
				processedCount = cursor.getCount();
				notifyCount(processedCount);
				if (cursor.moveToFirst()) {
					do {
						deleteFromCursor(cursor);
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			} else {
				// The count sent here is the number of requested paths, not of rows found, so
				// names missing from the store still count toward it.
				processedCount = batch.paths.size();
				notifyCount(processedCount);
				for (String entity2 : batch.paths) {
					Cursor c = scanStore.queryByName(entity2);
					if (c.moveToFirst()) {
						deleteFromCursor(c);
					}
					c.close();
				}
			}
			notifyFinished();
			busy = false;
		}

		if ((task.getSourceType() == 443311)) {
			final ProbeTask probe = (ProbeTask)task;
			entity = probe.path;

			// Rows are dropped only once the package or file is really gone; an entity that still
			// exists keeps its rows.
			if (isMissing(entity, probe.strict)) {
				if (probe.strict) {
					scanStore.deleteByPackage(entity);
				} else {
					if (probe.deep) {
						scanStore.deleteForApp(entity);
					} else {
						scanStore.deleteByKey(entity);
					}
				}
			}
		} else if ((task.getSourceType() == 553311)) {
			final DeadlineTask flagTask = (DeadlineTask)task;
			scanStore.setFlag(flagTask.deadline, flagTask.repeating);
		}
	}

	@Override
	public final void onJobStarted(final ScanTask task) {
	}

	@Override
	public final void onJobFinished(final ScanTask task) {
	}

	@Override
	public final void onShutdown() {

	}

	private void deleteFromCursor(final Cursor cursor)
	{
		final String filePath = cursor.getString(cursor.getColumnIndex("c2"));
		final boolean isMtp    = (cursor.getInt(cursor.getColumnIndex("c8")) == 1);
		final String  remotePath = cursor.getString(cursor.getColumnIndex("c3"));

		boolean removalSuccess = false;

		// Starts as success so an entity that was already gone, or deleted directly, reports
		// REMOVAL_SUCCESS without ever reaching the fallbacks.
		int statusCode = REMOVAL_SUCCESS;
		// For these rows the uninstall runs outside this handler, so the row stays in the store
		// and only PENDING is reported.
		if (isMtp) {
			// the entry stands for a package; the uninstall intent is asynchronous
			requestUninstall(remotePath);
			notifyResult(filePath, REMOVAL_PENDING);
		} else {
			final File entity = new File(filePath);
			if (entity.exists()) {
				entity.canWrite();	// result ignored
				try {
					removalSuccess = entity.delete();
					entity.exists();
				}
				catch (SecurityException e) {
					removalSuccess = false;
				}
			} else {
				// A file that no longer exists counts as removed, so its stale row is still
				// dropped.
				removalSuccess = true;
			}
			if (!removalSuccess) {
				// fall back to a document tree the user granted access to
				DocumentFile docFile = findDocumentFile(ScannerService.getContext(), entity);
				if (docFile != null) {
					docFile.load();
					removalSuccess = docFile.delete();
					// A matching document tree was found but the status stays FAIL until the
					// existence check after the MediaStore attempt proves otherwise.
					statusCode = REMOVAL_FAIL;
				} else {
					statusCode = REMOVAL_FAIL_NOENT;
				}
			}

			// if removal failed, try to remove it through the MediaStore
			if (!removalSuccess) {
				removeMediaEntry(ScannerService.getContext(), entity.getAbsolutePath());

				entity.exists();

				if (!entity.exists()) {
					removalSuccess = true;
				}
			}
			// The store row is removed only on success, so a failed entry is kept and can be
			// retried later.
			if (removalSuccess) {
				scanStore.deleteByKey(filePath);
				notifyResult(filePath, REMOVAL_SUCCESS);
			} else {
				notifyResult(filePath, statusCode);
			}
		}
	}

	@TargetApi(19)
	private static DocumentFile findDocumentFile(Context context, File entity)
	{
		// The canonical path must lie under the volume mount point; the +1 skips the separator, so
		// "/storage/X/a/b" under "/storage/X" gives "a/b".
		String mountPoint = VolumeInfo.of(entity).getPath();
		String subPath;
		try {
			subPath = entity.getCanonicalPath().substring(mountPoint.length()+1);
		} catch (IOException e) {
			return null;
		}
		String[] parts = subPath.split("\\/");

		DocumentFile docFile = null;
		ContentResolver mContentResolver = context.getContentResolver();

		final List<UriPermission> permissions = mContentResolver.getPersistedUriPermissions();
		permissions.size();
		final String volumeId = volumeIdOf(context, entity);
		for (UriPermission permission : permissions) {
			String uriPath = permission.getUri().toString();
			// pass over a tree on another volume or one that does not contain the file's folder
			String treeId = Uri.decode(uriPath.substring(uriPath.lastIndexOf('/') + 1));
			int sep = treeId.indexOf(':');
			String treePath = treeId.substring(sep + 1);
			if ((volumeId != null && !volumeId.equals(treeId.substring(0, Math.max(sep, 0))))
					|| (!treePath.isEmpty() && !(subPath + "/").startsWith(treePath + "/"))) {
				continue;
			}
			docFile = DocumentFile.fromTreeUri(context, permission.getUri());

			// skip the path parts already covered by the granted tree
			int searchStart = 0;
			// A tree uri ending in the encoded ':' grants the volume root, so the walk starts at
			// the first path part; otherwise the parts after ':' are skipped, e.g. "...%3ADCIM"
			// skips one part.
			if (!uriPath.endsWith("%3A")) {
				searchStart = uriPath.substring(uriPath.indexOf("%3A") + 3).split("%2F").length;
			}

			int i;
			for (i = searchStart; i < parts.length; i++) {
				DocumentFile next = docFile.child(parts[i]);
				if (next == null) {
					break;
				}
				next.load();
				docFile = next;
			}
			// The document is returned (after a reload) only when the walk reached the file itself and it
			// exists; a tree where the walk stopped early or the file is missing is passed over.
			if (i == parts.length && docFile.exists()) {
				docFile.load();
				return docFile;
			}
		}
		return null;
	}

	@TargetApi(24)
	private static String volumeIdOf(Context context, File entity)
	{
		if (Build.VERSION.SDK_INT < 24) {
			return null;
		}
		StorageVolume volume = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(entity);
		if (volume == null) {
			return null;
		}
		return volume.isPrimary() ? "primary" : volume.getUuid();
	}

	static private boolean removeMediaEntry(Context context, String path)
	{
		boolean removed = false;

		final Uri src = mediaUriFor(context, path);
		if (src != null) {
			try {
				final ContentResolver mModifyResolver = context.getContentResolver();

				final ContentValues uriProjection = new ContentValues();
				// The row's media type is set before the delete; update and delete failures are
				// swallowed, so the method returns false rather than throwing.
				uriProjection.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
				mModifyResolver.update(src, uriProjection, null, null);

				int count = mModifyResolver.delete(src, null, null);
				if (count > 0) {
					removed = true;
				}
			} catch (Throwable it) {
				// best effort; errors are ignored
			}
		}
		return removed;
	}

	static private Uri mediaUriFor(Context context, String key)
	{
		Uri fileUri = null;

		final ContentResolver search = context.getContentResolver();
		if (search != null) {
			// If the query returns null, no uri is returned.
			final Uri filesUri = MediaStore.Files.getContentUri("external");
			final String[] uriProjection = { MediaStore.MediaColumns._ID,  MediaStore.MediaColumns.DATA };
			final String uriSelect  = MediaStore.MediaColumns.DATA + " = ? ";
			final String keyClause = MediaStore.MediaColumns._ID;
			final Cursor results = search.query(filesUri, uriProjection, uriSelect, new String[]{key}, keyClause);
			if (results != null) {
				try {
					if (results.getCount() > 0) {
						results.moveToFirst();
						String mediaPath = results.getString(results.getColumnIndex(MediaStore.MediaColumns.DATA));
						key.equals(mediaPath);
						long mediaId = results.getLong(results.getColumnIndex(MediaStore.MediaColumns._ID));
						fileUri = MediaStore.Files.getContentUri("external", mediaId);
					} else {
						// Not in the index: insert it to get a uri to perform the removal with.
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, key);
						fileUri = search.insert(MediaStore.Files.getContentUri("external"), values);
					}
				}
				finally {
					results.close();
				}
			}
		}
		return fileUri;
	}

	static private void requestUninstall(String packageUri)
	{
		Uri packageuri = Uri.fromParts("package", packageUri, null);
		Intent uninstall = new Intent(Intent.ACTION_DELETE, packageuri);
		uninstall.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		ScannerService.getContext().startActivity(uninstall);
	}

	/**
	 * Tells every registered callback that the batch is finished.
	 */
	private synchronized void notifyFinished()
	{
		if (callbacks != null)
			synchronized(callbacks) {
				final int consumers = callbacks.beginBroadcast();
				// Items are visited from last to first; the index passed to getBroadcastItem is
				// i-1, range 0 to consumers-1.
				for (int i=consumers; i > 0; i--) {
					EventCallback consumer = callbacks.getBroadcastItem(i-1);
					try {
						consumer.onFinished();
					}
					catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						//  the dead object for us.
					}
				}
				callbacks.finishBroadcast();
			}
	}

	/**
	 * Reports the removal status of one entity to every registered callback.
	 */
	private void notifyResult(String entity, int status)
	{
		if (callbacks != null)
			synchronized(callbacks) {
				final int consumers = callbacks.beginBroadcast();
				for (int i=consumers; i > 0; i--) {
					EventCallback consumer = callbacks.getBroadcastItem(i-1);
					try {
						consumer.onResult(entity, status);
					}
					catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						//  the dead object for us.
					}
				}
				callbacks.finishBroadcast();
			}
	}

	/**
	 * Reports the number of entries in the batch to every registered callback.
	 */
	private void notifyCount(int count)
	{
		if (callbacks != null)
			synchronized(callbacks) {
				final int consumers = callbacks.beginBroadcast();
				for (int i=consumers; i > 0; i--) {
					EventCallback consumer = callbacks.getBroadcastItem(i-1);
					try {
						consumer.onCount(count);
					}
					catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						//  the dead object for us.
					}
				}
				callbacks.finishBroadcast();
			}
	}

	/** Sends the current count to the given callback while a batch is in progress. */
	public final synchronized void registerCallback(EventCallback proxy)
	{
		if (busy) {
			try {
				proxy.onCount(processedCount);
			} catch (RemoteException e) {}
		}
	}
}
