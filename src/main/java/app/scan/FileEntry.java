package app.scan;

import java.io.File;

/**
 * Represents an individual item on the filesystem, with cached digests
 * of its content.
 */

public abstract class FileEntry
{
	public enum ThreatType {
		UNKNOWN,
		APK,
		EICAR,
		ONLINE_PRECOGNIZED
	}

	private String sha1Cache = null;
	private String sha256Cache = null;

	/**
	 * State indicating whether or not the file (this instance) has been
	 * flagged by one of the checks.
	 */
	protected boolean flagged = false;

	/**
	 * The backing filesystem object associated with a {@link FileEntry}
	 * instance.
	 */
	protected final File file;

	protected FileEntry(File file) {
		this.file = file;
	}

	/**
	 * The digest is computed on first use and cached; a null result, for example from an
	 * unreadable file, is retried on the next call.
	 */
	public final String getSha1() {
		if (sha1Cache == null)
			sha1Cache = HashUtil.sha1OfFile(file);
		return sha1Cache;
	}

	public final String getSha256() {
		if (sha256Cache == null)
			sha256Cache = HashUtil.sha256OfFile(file);
		return sha256Cache;
	}

	/**
	 * A null pattern never matches and does not trigger hashing.
	 */
	protected final boolean matchesSha1(String testPattern)
	{
		boolean match = false;

		if (testPattern != null) {
			if (sha1Cache == null)
				sha1Cache = HashUtil.sha1OfFile(file);
			// When the file cannot be hashed the cache stays null and the entry does not match.
			if (sha1Cache != null) {
				match = sha1Cache.equals(testPattern);
			}
		}
		return match;
	}

	/**
	 * Get the absolute path of the file.
	 *
	 * @return String of path
	 */
	public final String getAbsolutePath() {
		return this.file.getAbsolutePath();
	}

	/**
	 * Get the size of the file.
	 *
	 * @return long of bytes
	 */
	public final long getSize() {
		return this.file.length();
	}

	/**
	 * Test whether this entry has been flagged as potentially harmful.
	 *
	 * @return true if the entry has been flagged.
	 */
	public final boolean isFlagged() {
		return flagged;
	}

	/**
	 * False for a null file, a directory or a file the process cannot read.
	 */
	public final boolean isReadableFile() {
		return (file != null && file.exists()
			&& file.isFile() && file.canRead());
	}

	/**
	 * Get the type of the entry, used to assign a category to the entry.
	 *
	 * @return An enum value indicating the entry sort-of content.
	 */
	abstract public ThreatType getType();
}
