package lu.lorvavio.afelo.imaging;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

/**
 * Base class for image operations; runCommand runs an external command.
 */

abstract class ImageTool {

	/**
	 * Static, so a single value is shared by every ImageTool subclass.
	 */
	protected static String defaultWatermark;

	abstract protected String getDefaultWatermark();

	abstract protected boolean drawText(File sourcefile, File targetfile, String text, String gravity);

	abstract protected boolean scaleImage(File sourcefile, File targetfile, int quality, Dimension size, int rotation, File exifSource);

	abstract protected boolean resizeImage(File sourcefile, File targetfile, int quality, Dimension size, int rotation, File exifSource);

	abstract protected boolean crop(File sourcefile, File targetfile, Rectangle clipRect);

	abstract protected boolean embedLogo(File sourcefile, File targetfile, String logoFile, String gravity, File exifSource);

	/**
	 * Runs the command, waits for it and reports whether it exited with 0.
	 */
	protected boolean runCommand(String[] command) {
		Process process;
		try {
			// The command is passed as an argument array, so no shell parses it. Its output is
			// discarded, so a chatty command cannot fill the pipe and block before it exits.
			process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
		// Returns only once the process has exited. Interrupts are printed and the wait continues.
		while (true) {
			try {
				int result = process.waitFor();
				return result == 0;
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}
}
