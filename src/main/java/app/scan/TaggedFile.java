package app.scan;

import java.io.File;

/**
 * Scan target carrying a package name, a descriptive tag and a size.
 *
 * @see ApkFile
 */
public final class TaggedFile extends ApkFile {

    /**
     * Descriptive tag.
     */
    public String tag;

    /**
     * Package name.
     */
    public String packageName2;

    /**
     * File size, in bytes.
     */
    public long size;

    /**
     * Returns a new tagged file.
     *
     * @param file            file to be wrapped
     * @param packageName2    a package name
     * @param tag             descriptive tag
     * @param size            entry size, in bytes
     */
    public TaggedFile(final File file, final String packageName2, final String tag, final long size) {
        super(file);

        // Every tagged file is flagged at construction (a skeleton), whatever the file holds.
        this.flagged = true;
        this.packageName2 = packageName2;
        this.tag = tag;
        this.size = size;
    }
}
