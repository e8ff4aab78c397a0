package lu.lorvavio.afelo;

import java.util.StringTokenizer;

public class VersionComparator {
	
	/**
	 * Determines if baseVersion is at least (greater or equal) than
	 * otherVersion. 
	 * 
	 * @param baseVersion The version number to check
	 * @param otherVersion The version number to compare with
	 * @return True, if baseVersion is greater or equal than otherVersion
	 */
	public static boolean isVersionAtLeast(String baseVersion, String otherVersion) {
		if (baseVersion == null || otherVersion == null)
			return false;
		StringTokenizer tokenizer1 = new StringTokenizer(baseVersion, ".");
		StringTokenizer tokenizer2 = new StringTokenizer(otherVersion, ".");
		// Compares dot-separated numeric parts from left to right, and the first differing part
		// decides. "11.10" is at least "11.9" because 10 > 9 numerically. "1.2" is not at least
		// "1.2.0" because it has fewer parts. A non-numeric part throws NumberFormatException.
		while (true) {
			if (!tokenizer2.hasMoreTokens()) { // We are finished
				return true;
			} else if (!tokenizer1.hasMoreTokens()) { // We do not have as much dots as other
				return false;
			} else {
				int version1 = Integer.parseInt(tokenizer1.nextToken());
				int version2 = Integer.parseInt(tokenizer2.nextToken());
				if (version1 > version2) { // base version part is greater: base version is newer
					return true;
				} else if (version1 < version2) { // base version part is smaller: base version is older
					return false;
				}
			}
		}
	}

}
