/*
 * Wraps an APK on disk as a scan entry and reads its metadata lazily through the platform package
 * manager. The getters for package name, label, version, installer and permissions call
 * loadPackageInfo whenever their field is still null and no earlier load failed. loadPackageInfo
 * fills all of those fields in one pass. Signing certificates are read separately by
 * loadCertificates and cached, and both requestsPermission and computeManifestHashes depend on
 * that cache. computeManifestHashes gathers manifest digests for the core entries and native
 * libraries, and it runs its read at most once per instance.
 */
package app.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ApkFile extends FileEntry {
	/**
	 * computeManifestHashes adds the digests of these entries first, so the 512 cap in its library
	 * loop never drops them.
	 */
	private static final String[] REQUIRED_ENTRIES = new String[] { "AndroidManifest.xml", "classes.dex", "resources.arsc" };

	private String packageName = null;
	private String appLabel = null;
	private String versionName = null;
	private String installer = null;
	private Set<String> permissions = null;
	// Set once the manifest digests have been read, whatever the outcome.
	private boolean manifestScanned = false;
	// Set when the package info could not be read, so it is not retried.
	private boolean loadFailed = false;
	public final boolean strict;
	/**
	 * Stays null unless the archive has an AndroidManifest.xml entry, certificates loaded and a
	 * JAR manifest was found.
	 */
	private Set<String> manifestHashes = null;
	/**
	 * Stays null until loadCertificates succeeds, and also when the archive carries no signatures.
	 */
	private Set<CertInfo> certificates = null;


	public ApkFile(File file, boolean strict) {
		super(file);
		this.strict = strict;
	}

	public ApkFile(File file) {
		super(file);
		this.strict = false;
	}

	@Override
	public final ThreatType getType() {
		return ThreatType.APK;
	}

	public final String getPackageName() {
		if(this.packageName == null && !this.loadFailed) {
			this.loadPackageInfo();
		}

		return this.packageName;
	}

	public final String getAppLabel() {
		if(this.appLabel == null && !this.loadFailed) {
			this.loadPackageInfo();
		}

		return this.appLabel;
	}

	public final String getVersionName() {
		if(this.versionName == null && !this.loadFailed) {
			this.loadPackageInfo();
		}

		return this.versionName;
	}

	public final String getInstaller() {
		if(this.installer == null && !this.loadFailed) {
			this.loadPackageInfo();
		}

		return this.installer;
	}

	public final Set<String> getPermissions() {
		if(this.permissions == null && !this.loadFailed) {
			this.loadPackageInfo();
		}

		return this.permissions;
	}

	/**
	 * Sets loadFailed when the package manager is missing or the archive cannot be parsed. A
	 * successful load clears loadFailed, so a getter whose field stays null (for example
	 * permissions when none are requested) triggers a fresh load on each call.
	 */
	private void loadPackageInfo() {
		boolean loaded = false;
		String filePath = this.file.getAbsolutePath();
		PackageManager pm = ScannerService.getContext().getPackageManager();
		if(pm != null) {
			PackageInfo pkgInfo = pm.getPackageArchiveInfo(filePath, 4096);
			if(pkgInfo != null) {
				this.packageName = pkgInfo.packageName;
				this.versionName = pkgInfo.versionName;
				// loadLabel resolves the label through this application info, so its source paths
				// are pointed at the archive file before the call.
				pkgInfo.applicationInfo.sourceDir = filePath;
				pkgInfo.applicationInfo.publicSourceDir = filePath;
				this.appLabel = pkgInfo.applicationInfo.loadLabel(pm).toString();
				String[] requestedPermissions = pkgInfo.requestedPermissions;
				if(requestedPermissions != null) {
					this.permissions = new HashSet<>();

					for(String perm : requestedPermissions) {
						this.permissions.add(perm);
					}
				}

				// A null installer name is stored as "Unknown". Both an empty name and an
				// IllegalArgumentException from the lookup are stored as "NotInstalled".
				try {
					this.installer = pm.getInstallerPackageName(this.packageName);
					if(this.installer == null) {
						this.installer = "Unknown";
					} else if(this.installer.isEmpty()) {
						this.installer = "NotInstalled";
					}
				} catch (IllegalArgumentException e) {
					this.installer = "NotInstalled";
				}

				loaded = true;
			}
		}

		this.loadFailed = !loaded;
	}

	/**
	 * Returns true only when magicHash is non-null and equals, ignoring case, the digest of some
	 * loaded certificate. A null hash, an unreadable archive or an unsigned archive gives false.
	 */
	public final boolean requestsPermission(String magicHash) {
		boolean result;
		if(magicHash == null) {
			result = false;
		} else {
			// loadCertificates runs only when nothing is cached, and a non-null return means the
			// certificates field is now set for the iterator below.
			if(this.certificates != null || this.loadCertificates() != null) {
				Iterator<CertInfo> iterator = this.certificates.iterator();

				do {
					if(!iterator.hasNext()) {
						return false;
					}
				} while(!magicHash.equalsIgnoreCase(iterator.next().digest));

				return true;
			}

			result = false;
		}

		return result;
	}


	/**
	 * Works only on archives that have an AndroidManifest.xml entry, that have loaded certificates
	 * and that contain a JAR manifest. For any other archive the result stays null.
	 */
	protected final Set<String> computeManifestHashes() {
		if (!this.manifestScanned) {
			if (!this.manifestScanned) {
				this.getSha1();
				JarFile jar = null;

				try {
					jar = new JarFile(this.file);
					if (jar.getJarEntry("AndroidManifest.xml") != null) {
						if (this.certificates == null) {
							this.loadCertificates();
						}

						if (this.certificates != null) {
							Manifest manifest = jar.getManifest();

							if (manifest != null) {
								Map<String, Attributes> entries = manifest.getEntries();
								this.manifestHashes = new HashSet<>();

								for(int i = 0; i < REQUIRED_ENTRIES.length; ++i) {
									Attributes entry = entries.get(REQUIRED_ENTRIES[i]);
									if(entry != null) {
										String digest = HashUtil.hexOfBase64(entry.getValue("SHA1-Digest"));
										this.manifestHashes.add(digest);
										entries.remove(REQUIRED_ENTRIES[i]);
									}
								}

								Iterator<Map.Entry<String, Attributes>> iterator = entries.entrySet().iterator();

								// The cap counts the core digests too. For example, three core
								// digests leave room for 509 library digests, and a duplicate
								// digest does not grow the set.
								while(iterator.hasNext() && this.manifestHashes.size() < 512) {
									Map.Entry<String, Attributes> libEntry = iterator.next();
									if(libEntry.getKey().startsWith("lib/")) {
										String value = libEntry.getValue().getValue("SHA1-Digest");
										String libDigest = HashUtil.hexOfBase64(value);
										this.manifestHashes.add(libDigest);
									}
								}
							}
						}
					}
				} catch (NegativeArraySizeException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				} finally {
					// Set in finally so that a failed read is not retried. After an exception the
					// returned set is null or whatever was collected before the failure.
					this.manifestScanned = true;
					if (jar != null) {
						try {
							jar.close();
						} catch (IOException e) {

						}
					}
				}
			}
		}

		return this.manifestHashes;
	}

	/**
	 * Each signature's raw bytes are hashed with HashUtil.sha1 and paired with their Base64 text.
	 * When the package manager or the archive info is unavailable, nothing is cached and the next
	 * call tries again.
	 */
	public final Set<CertInfo> loadCertificates() {
		if(this.certificates == null) {
			PackageManager pm = ScannerService.getContext().getPackageManager();
			if(pm != null) {
				PackageInfo pkgInfo = pm.getPackageArchiveInfo(this.file.getAbsolutePath(), 64);
				if(pkgInfo != null) {
					this.certificates = null;
					if (pkgInfo.signatures != null) {
						this.certificates = new HashSet<>(pkgInfo.signatures.length);
						Signature[] signatures = pkgInfo.signatures;

						for(Signature sig : signatures) {
							byte[] rawSig = sig.toByteArray();
							String sigHash = HashUtil.sha1(rawSig);
							String b64 = Base64.encodeToString(rawSig, 2);
							this.certificates.add(new CertInfo(sigHash, b64));
						}
					}
				}
			}
		}

		return this.certificates;
	}

	/**
	 * Pairs the digest that requestsPermission compares with the Base64 form of the same signature
	 * bytes.
	 */
	public final class CertInfo {

		public final String digest;
		public final String base64;

		public CertInfo(String digest, String base64) {
			this.digest = digest;
			this.base64 = base64;
		}
	}
}
