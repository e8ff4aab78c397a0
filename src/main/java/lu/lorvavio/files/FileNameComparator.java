package lu.lorvavio.files;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their last name component, ignoring case, so folders are listed the way a user
 * reads them ("apple", "Banana", "cherry"). Names that differ only in case are then ordered
 * case-sensitively, so the order is stable and consistent with equal names.
 */
public class FileNameComparator implements Comparator<File> {

	public int compare(File f1, File f2) {
		int result = f1.getName().compareToIgnoreCase(f2.getName());
		if (result == 0) {
			result = f1.getName().compareTo(f2.getName());
		}
		return result;
	}
}
