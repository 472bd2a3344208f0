/*
 * File entry reported with the EICAR threat type; only same-package code can construct it.
 */
package app.scan;

import java.io.File;

public final class EicarFile extends FileEntry {

	protected EicarFile(File file) {
		super(file);
	}

	@Override
	public final ThreatType getType() {
		return ThreatType.EICAR;
	}
}
