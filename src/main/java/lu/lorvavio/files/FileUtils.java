package lu.lorvavio.files;

import com.ice.jni.registry.NoSuchKeyException;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import lu.lorvavio.afelo.ResourceLoader;

/**
 * Utilities to work with files and directories.
 */
public class FileUtils
{
	public static File createTempDirectory() 
	{
		File tempDir=null;
		
		try {
			// The temp file only supplies a unique name; the directory is that name plus "tmp",
			// next to it.
			File temp =File.createTempFile("afelo", "");
			temp.deleteOnExit();
			tempDir=new File(temp.getParentFile(),temp.getName() + "tmp");
		} catch (IOException e) {
			tempDir=new File(FileSystemView.getFileSystemView().getHomeDirectory(), "afelo_tmp");
		}
		
		// The mkdir result is ignored, so an existing directory is returned as is. deleteOnExit
		// only removes the directory if it is empty by then.
		tempDir.mkdir();
		tempDir.deleteOnExit();
		return tempDir;
	}
	
	/**
	 * Copies any file to another location.
	 * @param file1 The file to be copied.
	 * @param file2 The destination file or directory.
	 * @throws IOException If the operation failed for some reason.
	 */
	public static void copyFile(File file1, File file2) throws IOException 
	{
		// skip copy if same files or directories
		if (file1.equals(file2)) 
		{
			return;
		}
		
		// A file copied onto a directory keeps its name inside that directory.
		if (!file1.isDirectory() && file2.isDirectory())
		{
			file2= new File(file2, file1.getName());
		} 
		
		try (InputStream in = new FileInputStream(file1);
				// An existing destination is truncated and overwritten.
				OutputStream out = new FileOutputStream(file2))
		{
			// Transfer bytes from in to out
			byte[] buf = new byte[65535];
			int len;
			
			while ((len = in.read(buf)) != -1) 
			{
				out.write(buf, 0, len);
			}
		}
	} 
	
	/**
	 * Copies any file to another location, under another name.
	 * @param file1 The file to be copied.
	 * @param dir Target directory.
	 * @param newName The new file name.
	 * @return The copy destination.
	 */
	public static File copyFileAs(File file1, File dir, String newName) 
	{
		try {
			if(!dir.exists()) 
			{
				// mkdir creates only the last level, so the parent of dir must already exist.
				dir.mkdir();
			}
		} catch (Exception e) {
			System.out.println("An Error occured while creating directory C:\\afelo_tmp");
		}
		
		try (InputStream in = new BufferedInputStream(new FileInputStream(file1),4096);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(dir, newName)),4096)) {
			
			int ib;
			
			while((ib=in.read())!=-1) {
				out.write(ib);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The destination File is returned even when the copy failed, because errors are only
		// printed.
		return new File(dir, newName);
	} 
	
	/**
	 * Returns the part of a path starting at its last '\'.
	 */
	public static String getFileNameFromPath(String path)
	{
		// The result keeps the leading backslash: "C:\a\b.txt" gives "\b.txt". A path without a
		// backslash throws.
		return path.substring(path.lastIndexOf('\\'), path.length());
	}
	
	/**
	 * Returns the parent directory of a given file.
	 * @param path The path of the file concerned.
	 * @return The parent path.
	 */
	public static String getParentPath(String path)
	{
		// The trailing backslash is kept: "C:\a\b.txt" gives "C:\a\". A path without a backslash
		// gives "".
		return path.substring(0, path.lastIndexOf('\\') + 1);
	}
	
	/**
	 * Returns the file extension from a given file by looking for the last point sign.
	 */
	public static String getFileExtension(String path)
	{
		// Only the last dot counts: "a.tar.gz" gives ".gz". A path without a dot throws.
		return path.substring(path.lastIndexOf('.'), path.length());
	}
	
	/**
	 * Convert a String to a valid file name : replace accentuated characters by normal characters,
	 * and remove all special symbols. If the resulting string is empty, return "untitled"
	 */
	public static String sanitizeFileName(String fileName, boolean removeExtension)
	{
		if(removeExtension)
		{
			// Precondition when removeExtension is true: the name must contain a '.', otherwise
			// substring(0, -1) throws.
			fileName=fileName.substring(0, fileName.lastIndexOf('.'));
		}
		
		// All lowercase mappings run before the uppercase ones, and the final \W pass keeps only
		// ASCII letters, digits and underscores. Any character not mapped here is therefore
		// dropped. Example: "Café Über.txt" with removeExtension gives "Cafe_UEber".
		fileName=fileName.replaceAll("[éèêëeee]", "e");
		fileName=fileName.replaceAll("[ûùúu]", "u");
		fileName=fileName.replaceAll("[ü]", "ue");
		fileName=fileName.replaceAll("[îïìíii]", "i");
		fileName=fileName.replaceAll("[ôòóõøoº]", "o");
		fileName=fileName.replaceAll("[öœ]", "oe");
		fileName=fileName.replaceAll("[àâªáãåa]", "a");
		fileName=fileName.replaceAll("[äæ]", "ae");
		fileName=fileName.replaceAll("[ÿ]", "y");
		fileName=fileName.replaceAll("[çcc]", "c");
		fileName=fileName.replaceAll("[ñn]", "n");
		
		fileName=fileName.replaceAll("[ß]", "ss");
		fileName=fileName.replaceAll("[ÉÈÊËEEE]", "E");
		fileName=fileName.replaceAll("[ÛÙÚU]", "U");
		fileName=fileName.replaceAll("[Ü]", "UE");
		fileName=fileName.replaceAll("[ÎÏÌÍII]", "I");
		fileName=fileName.replaceAll("[ÔºÒÓÕØO]", "O");
		fileName=fileName.replaceAll("[ŒÖ]", "OE");
		fileName=fileName.replaceAll("[ÀÂªÁÃÅA]", "A");
		fileName=fileName.replaceAll("[ÄÆ]", "AE");
		fileName=fileName.replaceAll("[Ÿ]", "Y");
		fileName=fileName.replaceAll("[ÇCC]", "C");
		fileName=fileName.replaceAll("[ÑN]", "N");
		// Spaces must become underscores before the \W pass, or they would be removed entirely.
		fileName=fileName.replaceAll("[ ]", "_");
		
		// replace every special characters in fileName by ""
		fileName=fileName.replaceAll("[\\W]", "");
		
		if(fileName.equals(""))
			fileName="untitled";
		return fileName;
	}
	
	/**
	 * List the files of a directory denoted by String path matching a given FileFilter.
	 */
	public static File[] listFiles(String dirPath, FileFilter fileFilter)
	{
		return listFiles(new File(dirPath),fileFilter);
	}
	
	/**
	 * List the subdirectories of a directory denoted by String path. This method simply customizes
	 * FileUtils.listFiles() by targeting only subdirs and excluding files, using a specialized FileFilter.
	 */
	public static File[] listSubdirectories(String dirPath)
	{
		return listSubdirectories(new File(dirPath));
	}
	
	/**
	 * List the files in a directory matching one of an array of extensions.
	 * @param dirPath The starting directory path of the file search.
	 * @param extensions The array of extensions.
	 * @return The array of files matching the list of extensions.
	 */
	public static File[] listFilesWithExtensions(String dirPath, final String[] extensions)
	{
		return listFilesWithExtensions(new File(dirPath),extensions);
	}
	
	/**
	 * Custom directory listing method. Lists the non-hidden entries of a directory matching a filter,
	 * sorted. If the given file is no directory, it is returned alone.
	 * @param dir The directory to list.
	 * @return The filtered list of files and subdirectories.
	 */
	public static File[] listFiles(File dir, FileFilter fileFilter) 
	{
		// Anything that is not a directory, including a path that does not exist, comes back as a
		// one-element array holding itself.
		if (!dir.isDirectory()) {
			// edge case: handled gracefully: if dir is a file, simply return it
			try {
				return new File[]{dir};
			} catch (Exception e) {
				return null;
			}
		}
		
		File[] list_of_files = dir.listFiles(fileFilter);
		
		// listFiles returns null on an I/O error; callers get an empty array instead.
		if(list_of_files == null) {
			return new File[0];
		}
		
		ArrayList<File> nonHiddenFiles = new ArrayList<File>();
		
		for (int i = 0; i < list_of_files.length; i++) {
			// Hidden entries are dropped after the caller's filter has run.
			if(!list_of_files[i].isHidden()) {
				nonHiddenFiles.add(list_of_files[i]);
			}
		}
		
		// File ordering compares path names, and that comparison is case-insensitive on Windows.
		Collections.sort(nonHiddenFiles);
		
		list_of_files = new File[nonHiddenFiles.size()];
		
		for (int i = 0; i < list_of_files.length; i++) {
			list_of_files[i]=nonHiddenFiles.get(i);
		}

		return list_of_files;
	}
	
	/**
	 * List the subdirectories of a directory. This method simply customizes FileUtils.listFiles() by
	 * targeting only subdirs and excluding files, using a specialized FileFilter.
	 * @param dir The directory to list for subdirectories.
	 * @return A File array containing only subdirectories.
	 */
	public static File[] listSubdirectories(File dir) 
	{
		return listFiles(dir, new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
	}
	
	/**
	 * List the files in a directory matching one of an array of extensions.
	 * @param dir The starting directory path of the file search.
	 * @param extensions The array of extensions.
	 * @return The array of files matching the list of extensions.
	 */
	public static File[] listFilesWithExtensions(File dir, final String[] extensions) 
	{
		return listFiles(dir, new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				for (int i = 0; i < extensions.length; i++) {
					// This is a case-insensitive suffix match that needs no dot, so "png" also
					// matches "xpng". Pass ".png" to require the dot. An empty extensions array
					// matches nothing.
					if (pathname.getName().toLowerCase().endsWith(extensions[i].toLowerCase())) {
						return true;
					}
				}
				return false;
			}
			
		});
	}
	
	/**
	 * Copies any file to another location.
	 * @param file1 The file to be copied.
	 * @param file2 The destination file.
	 * @throws IOException If the operation failed for some reason.
	 */
	public static void copyFile(String file1, String file2) throws IOException 
	{
		// skip copy if same files or directories
		if (file1.equals(file2)) 
		{
			return;
		}
		
		try (InputStream in = new FileInputStream(file1);
				OutputStream out = new FileOutputStream(file2))
		{
			// Transfer bytes from in to out
			byte[] buf = new byte[65535];
			int len;
			
			while ((len = in.read(buf)) != -1) 
			{
				out.write(buf, 0, len);
			}
		}
	} 
	
	/**
	 * Create a File that safely points to a default although non-descriptive system location in the file system.
	 * This method does not attempt to point you to a specific custom user home directory.
	 * @return A valid file instance if succeeded, otherwise <b>null</b>.
	 * @see #getPersonalFolder()
	 */
	public static File getDefaultFolder() 
	{
		File file_to_return=null;
		
		if(isWindows()) 
		{
			file_to_return=FileSystemView.getFileSystemView().getDefaultDirectory();
		} 
		else
		{
			// use the home directory on other systems
			file_to_return=FileSystemView.getFileSystemView().getHomeDirectory();
		}
		
		return file_to_return.exists() ? file_to_return : null;
	}
	
	/**
	 * Create a File that points to the user's Personal shell folder. 
	 * <p><i>Windows</i></p><p>The folder is read from the registry.</p>
	 * <p><i>Mac / Unix / Linux</i></p><tt><p>This method returns null.</p></tt>
	 * @return The Personal folder, or the default directory if any error occurred.
	 */
	public static File getPersonalFolder() {
		try
		{
			// On other platforms getShellFolder returns null without throwing, so the fallback
			// below is skipped and null is returned.
			return getShellFolder("Personal");
		}
		catch (Exception e) {
			return FileSystemView.getFileSystemView().getDefaultDirectory();
		}
	}
	
	/**
	 * Create a File that points to the user's custom Desktop shell folder. 
	 * <p><i>Windows</i></p><p>The folder is read from the registry.</p>
	 * <p><i>Mac / Unix / Linux</i></p><tt><p>This method returns null.</p></tt>
	 * @return The desktop folder, or the home directory if any error occurred.
	 */
	public static File getDesktopShellFolder() {
		try
		{
			return getShellFolder("Desktop");
		}
		catch (Exception e) {
			return FileSystemView.getFileSystemView().getHomeDirectory();
		}
	}
	
	/**
	 * Create a File that points to the user's custom pictures shell folder. 
	 * <p><i>Windows</i></p><p>The folder is read from the registry.</p>
	 * <p><i>Mac / Unix / Linux</i></p><tt><p>This method returns null because no such structure exists under
	 * those file systems. Use another method instead.</p></tt>
	 * @return A valid File instance pointing to the pictures directory, or null if any error occurred.
	 */
	public static File getPicturesShellFolder() {
		try
		{
			return getShellFolder("My Pictures");
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the user's network location: the second entry of the file system root under Windows,
	 * if its path contains a shell folder id.
	 * @return The location or <b>null</b> if the file system isn't windows-based or the shell folder couldn't be retrieved.
	 */
	public static File getNetworkLocation() {
		if(!isWindows())
		{
			return null;
		}
		
		// This assumes the first root lists at least two entries; otherwise an exception escapes
		// to the caller.
		File networkLocation = FileSystemView.getFileSystemView().getRoots()[0].listFiles()[1];
		
		// A '{' at index 0 does not count; it must appear after the start of the path.
		if(networkLocation.getAbsolutePath().indexOf("{")>0) 
		{
			return networkLocation;
		}
		
		return null;
	}
	
	/**
	 * Returns the first entry of the file system root under Windows, if its path contains a shell folder id.
	 */
	public static File getComputerFolder() {
		if(!isWindows()) {
			return null;
		}		

		// This assumes the first root has at least one entry.
		File computerFolder = FileSystemView.getFileSystemView().getRoots()[0].listFiles()[0];
		
		if(computerFolder.getAbsolutePath().indexOf("{")>0) {
			return computerFolder;
		}
		
		return null;
	}
	
	/**
	 * Create a File that points to the Documents folder inside the user's home directory. 
	 * @return A File instance pointing to the documents path, or <b>null</b> if it does not exist.
	 */
	public static File getDocumentsFolder()
	{
		File f = new File(FileSystemView.getFileSystemView().getHomeDirectory(), "Documents");
		if(f.exists()) 
		{
			return f;
		}

		return null;
	}
	
	/**
	 * Any failure while looking up the folder makes the check answer false.
	 */
	public static boolean isDefaultFolder(File candidate) {
		try {
			return candidate.equals(getDefaultFolder());
		}
		catch(Exception e) {
			return false;
		}
	}
	
	public static boolean isPicturesFolder(File candidate) {
		try {
			return candidate.equals(getPicturesFolder());
		}
		catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Create a FIle that points to the user's desktop path. 
	 * <p><i>Windows</i></p><p>The Desktop shell folder.</p>
	 * <p><i>Mac / Unix / Linux</i></p><p>The Desktop folder inside the home directory.</p>
	 * @return The desktop file instance, or <b>null</b> if it does not exist.
	 */
	public static File getDesktopFolder() {
		File f;
		
		if(isWindows()) {
			f = getDesktopShellFolder();
		}
		else {
			f = new File(FileSystemView.getFileSystemView().getHomeDirectory(), "Desktop");
		}
		
		return f.exists() ? f : null;
	}
	
	public static boolean isDesktopFolder(File candidate) {
		try {
			return candidate.equals(getDesktopFolder());
		}
		catch(Exception e) {
			return false;
		}
	}
	
	public static boolean isDocumentsFolder(File candidate) {
		try {
			return candidate.equals(getDocumentsFolder());
		}
		catch(Exception e) {
			return false;
		}
	}
	
	public static boolean isNetworkLocation(File candidate) {
		try {
			return candidate.equals(getNetworkLocation());
		}
		catch(Exception e) {
			return false;
		}
	}
	
	public static boolean isInTempDirectory(File candidate) {
		File tmpDir=new File(System.getProperty("java.io.tmpdir"));
		try {
			// Only direct children of java.io.tmpdir count. A file without a parent throws
			// NullPointerException here, which yields false.
			return candidate.getParentFile().equals(tmpDir);
		}
		catch(Exception e) {
			// no parent?
			return false;
		}
	}
	
	
	public static boolean isComputerFolder(File candidate) {
		// Unlike the other checks, exceptions from getComputerFolder propagate to the caller.
		return candidate.equals(getComputerFolder());
	}
	
	public static boolean isVolumesFolder(File candidate) {
		if(!isMac()) { return false; }
		
		File f = new File("/Volumes");
		return f.exists() && f.equals(candidate);
	}
	
	public static boolean isDriveOrVolume(File candidate) {
		// Direct children of /Volumes count as volumes on Mac; on other systems only
		// FileSystemView drives do.
		return FileSystemView.getFileSystemView().isDrive(candidate) || isVolumesFolder(candidate.getParentFile());
	}
	
	
	
	/**
	 * Create a FIle that points to the user's pictures path. 
	 * <p><i>Windows</i></p><p>The My Pictures shell folder.</p>
	 * <p><i>Mac / Unix / Linux</i></p><p>The Pictures folder inside the home directory.</p>
	 * @return The pictures file instance, or <b>null</b> if fails.
	 */
	public static File getPicturesFolder() {
		File f;
		
		if(isWindows()) {
			f = getPicturesShellFolder();
		}
		else {
			f = new File(FileSystemView.getFileSystemView().getHomeDirectory(), "Pictures");
		}
		
		// The null check is needed because the shell folder lookup can return null.
		return f!= null && f.exists() ? f : null;
	}
	
	/**
	 * Tells whether the running platform is compliant with a Windows file system.
	 */
	public static boolean isWindows() {
		// A substring match, so any os.name containing "Windows" qualifies.
		if(System.getProperty("os.name").indexOf("Windows")>=0) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isMac() {
		if(System.getProperty("os.name").indexOf("Mac")>=0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Creates a file view that shows special icons for system folders, drives and image files.
	 * @return A FileView instance containing specialized icon renderers.
	 */
	public static FileView createFileView() {
		return new FileView() {
			@Override
			public Icon getIcon(File f) {
				// The checks run in order and the first match wins, so a folder matching several
				// roles gets the earlier icon. Every call repeats the folder lookups, including
				// registry reads on Windows.
				if(f.isDirectory()) {
					if(FileUtils.isComputerFolder(f)) {
						return new ImageIcon(this.getClass().getResource("/icons/16x16/computer.png"));
					}
					if(FileUtils.isNetworkLocation(f)) {
						return new ImageIcon(this.getClass().getResource("/icons/16x16/network.png"));
					}
					if(FileUtils.isDefaultFolder(f)) {
						return new ImageIcon(this.getClass().getResource("/icons/16x16/folder_home.png"));
					}
					if(FileUtils.isDesktopFolder(f)) {
						return new ImageIcon(this.getClass().getResource("/icons/16x16/desktop.png"));
					}
					if(FileUtils.isPicturesFolder(f)) {
						return new ImageIcon(this.getClass().getResource("/icons/16x16/folder_pictures.png"));
					}
					if(FileUtils.isDocumentsFolder(f)) {
						return new ImageIcon(this.getClass().getResource("/icons/16x16/documents.png"));
					}
					if(FileUtils.isDriveOrVolume(f)) {
						return new ImageIcon(this.getClass().getResource("/icons/16x16/disk.png"));
					}
					if(FileSystemView.getFileSystemView().isFloppyDrive(f)) {
						return new ImageIcon(this.getClass().getResource("/icons/16x16/floppy.png"));
					}
					return new ImageIcon(this.getClass().getResource("/icons/16x16/folder.png"));
				}
				
				int dot = f.getName().lastIndexOf(".");
				
				// files without extension get the default icon
				if(dot < 0) {
					return super.getIcon(f);
				}
				
				// The extension starts at the last dot and is compared case-insensitively.
				String ext = f.getName().substring(dot);
				
				if(ext.equalsIgnoreCase(".gif")) {
					return new ImageIcon(this.getClass().getResource("/icons/16x16/file_gif.png"));
				}
				else if(ext.equalsIgnoreCase(".png")) {
					return new ImageIcon(this.getClass().getResource("/icons/16x16/file_png.png"));
				}
				else if(ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
					return new ImageIcon(this.getClass().getResource("/icons/16x16/file_jpg.png"));
				}
				
				return super.getIcon(f);
			}
		};
	}
	
	/**
	 * <p>Retrieve shell folder settings under windows from the registry.</p>
	 * Shell Folders used as key values include:
	 * <p><i>Personal</i></p><p>This is your Program/My Documents folder.</p>
	 * <p><i>Desktop</i></p><p>Current user's custom desktop path without path variables.</p>
	 * <p><i>My Pictures</i></p><p>Current user's pictures folder.</p>
	 * @param key The shell folder to query.
	 * @return A valid File instance, or null if any error or platform incompability occurred.
	 */
	public static File getShellFolder(String key) throws NoSuchKeyException, RegistryException, Exception {
		if(!isWindows()) {
			return null;
		}
		
		try {
			// If the native library cannot be loaded, it is copied from the resources into the
			// library path.
			System.loadLibrary("ice_jniregistry");
		}
		catch(UnsatisfiedLinkError e) {
			extractRegistryLibrary();
		}
		
		// root key of the current user
		Registry reg = Registry.HKEY_CURRENT_USER;
		
		// this is the subkey holding the user's shell folders
		RegistryKey subkey = reg.openSubKey("Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders");
		
		// Values in User Shell Folders may hold %VAR% tokens. Each backslash-separated token
		// wrapped entirely in % is replaced by that environment variable, so
		// "%USERPROFILE%\Desktop" with USERPROFILE "C:\Users\x" becomes "C:\Users\x\Desktop".
		// StringTokenizer drops empty tokens, so doubled or leading backslashes collapse.
		String name = subkey.getStringValue(key);
		StringTokenizer st = new StringTokenizer(name, "\\");
		
		String specialPath = "";
		
		while (st.hasMoreTokens()) {
			// check in our tokens from the value
			String temp = st.nextToken();
			
			// Only whole tokens are resolved; a token such as "%A%B" is copied unchanged.
			if(temp.startsWith("%") && temp.endsWith("%")) {
				// resolve the environment variable
				try {
					temp = System.getenv(temp.substring(1, temp.length() - 1));
				}
				catch(Exception e) {
					// no environment found: return null
					return null;
				}
				catch(Error e) {
					return null;
				}
			}
			specialPath += temp + (st.hasMoreTokens() ? "\\":"");
		}
		
		return new File(specialPath);
	}
	
	/**
	 * Copies the registry library from the resources into the first directory of java.library.path.
	 */
	private static void extractRegistryLibrary() {
		
		InputStream in=ResourceLoader.getResourceStream("/misc/ice_jniregistry.dll");
		byte[] buffer=new byte[1000];
		int bytesRead=0;
		
		try {
			
			StringTokenizer tok=new StringTokenizer(System.getProperty("java.library.path"),";");
			// The path is split on ';', the Windows separator; this is called only from the
			// Windows branch. The DLL goes into the first entry.
			File libFile=new File(tok.nextToken(),"ice_jniregistry.dll");
			
			// delete the library again on exit
			libFile.deleteOnExit();
			FileOutputStream out=new FileOutputStream(libFile);
			
			// write contents of resource into newly created file
			while((bytesRead=in.read(buffer))!=-1) {
				out.write(buffer,0,bytesRead);
				out.flush();
			}
			
			in.close();
			out.flush();
			out.close();
			
		}
		catch(Exception e) {
			
		}
		
	}
	
	/**
	 * Open a directory in the native file manager for a given file path (directory is obtained from the file).
	 * Works mostly for Windows, Mac, KDE and GNome systems.
	 */
	public static void openFolder(String file) {
		File target=new File(file);
		// A path that does not exist opens nothing.
		if(target.exists()) {
			openFolder(target);
		}
	}
	
	/**
	 * Open a directory in the native file manager for a given file (directory is obtained from the file).
	 * Works mostly for Windows, Mac, KDE and GNome systems.
	 */
	public static void openFolder(File file) {
		// use parent folder for non-directories
		if(!file.isDirectory()) {
			// For a file, its parent directory is opened instead.
			file=file.getParentFile();
		}
		
		if (isWindows()) { // launch windows explorer with path
			try {
				Runtime.getRuntime().exec(new String[] { "explorer", file.getAbsolutePath() });
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (isMac()) {
			try {
				Runtime.getRuntime().exec(new String[] { "open", file.getAbsolutePath() });
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else { // KDE or Gnome?
			String session;
			try {
				session = System.getenv("DESKTOP_SESSION");
			}
			catch (Exception e) {
				return;
			}
			
			// Without DESKTOP_SESSION, no file manager is started.
			if (session==null) {
				return;
			}
			
			// KDE?
			if(session.trim().toLowerCase().contains("kde")) {
				try {
					Runtime.getRuntime().exec(new String[] { "kfmclient", "openURL", "file://"+file.getAbsolutePath() });
				}
				catch (IOException e) {
					// fall back to the Gnome file manager
					session="gnome";
				}
			}
			
			// Gnome?
			if(session.trim().toLowerCase().contains("gnome")) {
				try {
					Runtime.getRuntime().exec(new String[] { "nautilus", file.getAbsolutePath() });
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
