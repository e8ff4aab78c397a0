package lu.lorvavio.afelo.imaging;

import java.io.File;

/**
 * A file that shows a given display name instead of its path.
 */
public class NamedFile extends File {

	private String displayName;

	public NamedFile(File file, String displayName) {
		super(file.getAbsolutePath());
		this.displayName = displayName;
	}

	public NamedFile(String path, String displayName) {
		super(path);
		this.displayName = displayName;
	}

	public NamedFile(File file) {
		this(file, file.getName());
	}

	/**
	 * Lists and renderers show values through toString, so they display this name. Equality and
	 * hashing stay those of File, by path.
	 */
	public String toString() {
		return displayName;
	}

	public String absolutePath() {
		return super.getAbsolutePath();
	}
}
