/*
 * Runs the last step of a multi-page image wizard. onShow() starts a background thread that checks
 * the FTP or web upload target, builds target and thumbnail file names, then reads, scales, edits,
 * crops, rotates, watermarks and tags each selected image and writes it locally or uploads it.
 * When the loop ends, the progress widgets are replaced by a result summary. Settings come from
 * the AfeloProperties singleton, which the loop reads and clearSettings() empties afterwards.
 * Per-file outcome is carried in instance fields that are reset at the end of every loop pass.
 * Progress reaches fileProgress through the ImageIO listener callbacks and ProgressInputStream.
 */
package lu.lorvavio.afelo.imaging;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.CellConstraints;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.imaging.BrowserWindow;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.afelo.SplitTextPanel;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.afelo.browser.editor.ImageEditState;
import lu.lorvavio.files.FileUtils;
import lu.lorvavio.util.ImageFilter;
import lu.lorvavio.stubs.GifEncoder;
import lu.lorvavio.files.ImageUtils;
import lu.lorvavio.files.NetworkUtils;

/**
 * The same instance is registered as read listener on imageReader and as write listener in
 * writeImage; the two imageProgress overloads are told apart by their first parameter type.
 */
public class ImageProcessPanel extends SplitTextPanel implements Runnable, IIOWriteProgressListener, IIOReadProgressListener {

	/* ## Constants ############################################## */	
	
	/**
	 * The default width of the thumbnail images
	 */
	public static final int THUMBNAIL_WIDTH = 100;
	
	/**
	 * The default height of the thumbnail images
	 */
	public static final int THUMBNAIL_HEIGHT = 100;

	/* ## Fields ################################################## */
	
	// owner
	private MultiPage owner;

	// gui
	private JLabel currentFileLabel;
	/**
	 * Maximum is set to the file count in processFiles; showResults removes this bar from the
	 * content panel.
	 */
	private JProgressBar overallProgress;
	/**
	 * Shares one 0..100 scale across reading, writing and uploading; each phase writes only its
	 * own band of that scale.
	 */
	private JProgressBar fileProgress;
	/**
	 * Shows the current file's thumbnail; it sits in a 100 pixel layout cell that matches the
	 * thumbnail size.
	 */
	private PreviewPanel previewPanel;
	private JButton cancelButton;
	private JButton backButton;
	private JButton retryButton;
	private JButton exitButton;
	/**
	 * Reassigned on every createSummaryPanel or createFailedFilesPanel call, so they refer to the
	 * last panel built.
	 */
	private JTextArea summaryArea, failedFilesArea;

	// background thread
	private Thread processingThread;
	/**
	 * Shown only while assignSeparateNames waits for a name; its showRename blocks the processing
	 * thread.
	 */
	private RenamePanel renamePanel;
	/**
	 * Created in run() for the connection check and again on demand by uploadViaFtp; processFiles
	 * disconnects it after every file.
	 */
	private FTPClient ftpClient;
	/**
	 * Holds the reader of the most recent readDimension or readScaledImage call; both dispose it
	 * before returning.
	 */
	private ImageReader imageReader;
	/**
	 * Holds label HTML in createTargetPanel but an absolute file path inside processFiles, where
	 * it is cut up to build the temporary crop file name.
	 */
	private String statusText;

	// status counters
	private int processedCount = 0;
	/**
	 * Reset to zero at the start of processFiles; showResults uses it to choose singular, plural
	 * or no failure text.
	 */
	private int failureCount = 0;
	/**
	 * Not cleared by processFiles, so names from an earlier run on the same panel stay in the
	 * list.
	 */
	private List<String> failedFileNames = new ArrayList<String>();
	/**
	 * Incremented with every failure and set back to zero once processFiles has finished its loop.
	 */
	public int skippedCount = 0;
	/**
	 * Per-file flag set by any failing step; later steps check it and skip their work, and it is
	 * reset at the end of each loop pass.
	 */
	private boolean failed;
	/**
	 * Set when the preview could not be built; combined with failed to classify the file after
	 * processing.
	 */
	private boolean thumbnailFailed;
	public String targetDescription;
	/**
	 * Set by buildSourceDescription and buildTargetDescription to the selected source files,
	 * unlike the local array of the same name in run().
	 */
	public File[] targetFiles;
	/**
	 * Filled as a side effect of buildSourceDescription and appended right after its result.
	 */
	public String contentDescription;
	public Font font;
	/**
	 * True when a thumbnail was uploaded before the main image; passed on so uploadViaAgate knows
	 * whether a stored rename applies.
	 */
	private boolean thumbnailMade;
	/**
	 * Polled by the processing loops after each retry pass; set only by cancel() and cleared by
	 * onShow().
	 */
	private boolean cancelled;
	private boolean renamed = false;
	/**
	 * Name chosen after a bad_file_name answer, stored without a tn_ prefix; used once when
	 * renamed is true.
	 */
	private String renamedFileName;
	/**
	 * Probed once in the constructor; decides whether a file goes through the Java decoding path
	 * or an external tool.
	 */
	private boolean imageMagickAvailable = false;
	private String targetName;
	private boolean edited;
	/**
	 * The file the crop and scale steps read from: the edited target, the untouched source, or the
	 * temporary crop copy.
	 */
	private File processingFile;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Windows only: folder that receives a working copy of each source before the tools run on it.
	 */
	private File tempDirectory;
	private File tempFile;
	/**
	 * Windows only: final location the working copy is copied to at the end of each file.
	 */
	private File tempThumbFile;
	/**
	 * Windows only: thumbnail written next to the working copy, then copied to the real thumbnail
	 * path and uploaded.
	 */
	private File networkThumbFile;
	/**
	 * Set by assignSeparateNames on Windows so processFiles keeps the user's name for the working
	 * copy instead of deriving one.
	 */
	private boolean nameAssigned = false;
	private String tempName;
	
	/* ## Public Methods ######################################### */

	/**
	 * Constructor
	 * 
	 * @param owner the owner of this panel
	 */
	public ImageProcessPanel(MultiPage owner) {
			
		// setup the content page
		super(AfeloProperties.translate("img-step-04"));
		// buildPanel must run before any progress or preview method, since it creates every widget
		// those methods touch.
		setContent(buildPanel());		
		// Shared by the summary and failed-files text areas built in showResults.
		this.font = new Font("", Font.BOLD, 12);

		
		// create the buttons
		this.owner = owner;
		// This button cancels processing. It stays disabled until run() has
		// finished the connection checks.
		this.cancelButton = new JButton(new AbstractAction(AfeloProperties.translate("b-0004")) { public void actionPerformed(ActionEvent e) { cancel(); }});
		this.cancelButton.setEnabled(false);			
		this.backButton = new JButton(new AbstractAction(AfeloProperties.translate("b-0008")) { public void actionPerformed(ActionEvent e) { ImageProcessPanel.this.owner.reset(); } });		
		// Resets the wizard and opens a fresh browser window page in place of this one.
		this.retryButton = new JButton(new AbstractAction(AfeloProperties.translate("b-0009")) { public void actionPerformed(ActionEvent e) { ImageProcessPanel.this.owner.reset(); ImageProcessPanel.this.owner.getApp().showPage(new BrowserWindow(ImageProcessPanel.this.owner.getApp())); }});		
		// Ends the whole JVM, not just the wizard.
		this.exitButton = new JButton(new AbstractAction(AfeloProperties.translate("b-0010")) { public void actionPerformed(ActionEvent e) { System.exit(0); }});
		setHelpText(AfeloProperties.translate("img-04-help-01"));
		// Checked once here rather than per file, so every file in a run takes the same processing
		// path.
		this.imageMagickAvailable = ImageUtils.isImageMagickAvailable();		
	}
		
	/**
	 * Initiates the panel and begins processing. 
	 * 
	 * @see lu.lorvavio.afelo.SplitTextPanel#onShow()
	 */
	@Override
	public void onShow() {
		// Cleared so that a cancel from an earlier showing does not end the new run at its first
		// check.
		this.cancelled = false;
		setButtons(new JButton[] { cancelButton });
		owner.setTitle(AfeloProperties.translate("img-title-04a"));
		// A new Thread is built on every showing because a finished Thread cannot be started
		// again.
		this.processingThread = new Thread(this);
		this.processingThread.setName("Processing Thread");
		this.processingThread.start();
	}
	
	
	/**
	 * Cancels the processing and removes any temporary references.
	 * 
	 * @see lu.lorvavio.afelo.SplitTextPanel#onHide()
	 */
	@Override
	public void onHide() {
		// cancel() stops the worker first; clearSettings() then wipes the wizard settings unless
		// an error is pending.
		cancel();
		clearSettings();
	}

	
	/**
	 * Runs the processing.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		    
		// check the target, if it is the network, check user names and passwords
		if (AfeloProperties.getInstance().getProperty("target").equals("network")) {
		
			// Reused by both connection loops; showRetryDialog returns true only when the first
			// option is chosen.
			boolean retry = false;
			if (AfeloProperties.getInstance().getProperty("is_ftp_server") != null && AfeloProperties.getInstance().getProperty("is_ftp_server").equalsIgnoreCase("true")) {
				this.ftpClient = new FTPClient();
				String separator = "://";
				String ftpLocation = AfeloProperties.getInstance().getProperty("ftp_server");
				int sepIndex = ftpLocation.indexOf(separator) + separator.length();
				ftpLocation = ftpLocation.substring(sepIndex);
				// Repeats the connect for as long as the user asks for a retry; any other choice
				// ends the loop, and showRetryDialog has already cancelled.
				do {
					try {
						retry = false;
						this.ftpClient.connect(ftpLocation);
					}
					catch (Exception e) { // connection to the FTP server failed
						retry = showRetryDialog(AfeloProperties.translate("err-0003"), AfeloProperties.translate("err-01-002"),  new String[] {AfeloProperties.translate("img-04-0006"), AfeloProperties.translate("img-04-0007"), AfeloProperties.translate("b-0004")}, 3);
					}
				}
				while (retry);	
				
				// log in
				try {
					// A refused login is turned into an IOException so it shares the error path
					// below.
					if (!this.ftpClient.login(AfeloProperties.getInstance().getProperty("ftp_user"), AfeloProperties.getInstance().getProperty("ftp_passwd"))) throw new IOException();
				} 
				catch (IOException e) {
					// The error text is left in the properties; clearSettings keeps all settings
					// while it is present.
					AfeloProperties.getInstance().setProperty("error", AfeloProperties.translate("err-0006"));
					// owner.previous() runs on a new thread and run() returns at once, so no file
					// is processed.
					new Thread(new Runnable() { public void run() { owner.previous(); }}).start();
					return;
				}
				
				// log out again, uploads reconnect when needed
				try {
					// The session only proved the credentials; uploadViaFtp reconnects and logs in
					// again when it finds the client disconnected.
					this.ftpClient.logout();
					this.ftpClient.disconnect();
				} 
				catch (Exception e) { /* ignore */ }
			}
			else {
				
				// try to connect to the website
				do {
					try {
						retry = false; 
						// A refused web login leads back to the previous page with an HTML-wrapped
						// error, as in the FTP branch.
						if (!NetworkUtils.checkLogin(AfeloProperties.getInstance().getProperty("agate_target"), AfeloProperties.getInstance().getProperty("agate_user"), AfeloProperties.getInstance().getProperty("agate_pwd"))) {
							AfeloProperties.getInstance().setProperty("error", new StringBuilder("<html>").append(AfeloProperties.translate("err-0006")).append("</html>").toString());
							new Thread(new Runnable() { public void run() {
								owner.previous(); }}).start();
							return;
						}
					}
					catch (IOException e) {
						// Only an IOException, not a refused login, offers the retry dialog.
						retry = showRetryDialog(AfeloProperties.translate("err-0003"), AfeloProperties.translate("err-01-002"),  new String[] {AfeloProperties.translate("img-04-0006"), AfeloProperties.translate("img-04-0007"), AfeloProperties.translate("b-0004")}, 3);
					}
				}
				while (retry);	
			}	
			// Runs only for network targets, after the check connections are dropped.
			System.gc();
		}	
		
		// enable the cancel button
		this.cancelButton.setEnabled(true);
			
		// build target files
		File[] sourceFiles = AfeloProperties.getInstance().getSelectedFiles();
		// Stays null if the user declines the retry; buildThumbnailFiles then returns an empty
		// array.
		File[] targetFiles = null;	
		boolean retry = false;
		do {
			try {
				retry = false;
				// Any IOException, such as a failing temp directory, reopens the dialog with page
				// 3 as the jump target.
				targetFiles = buildOutputFiles(sourceFiles);
			}
			catch (IOException e) {
				retry = showRetryDialog(AfeloProperties.translate("err-0009"), AfeloProperties.translate("err-01-004"), new String[] {AfeloProperties.translate("img-04-0006"), AfeloProperties.translate("img-04-0007"), AfeloProperties.translate("b-0004")}, 3);
			}			
		}
		while (retry);
		
		// process files
		processFiles(sourceFiles, targetFiles, buildThumbnailFiles(targetFiles));
		
		// show results
		showResults();
	}
	
	/**
	 * Turns the progress page into a results page: every child except ClickableLabels is hidden,
	 * the overall bar is removed, and new panels fill the grid cells built in buildPanel.
	 */
	private void showResults() {
		
		// remove components
		setHelpText("");
		// Hiding instead of removing keeps the layout rows in place for the panels added below.
		for (int i = 0; i < getContent().getComponentCount(); i++)
			 if (!(getContent().getComponent(i) instanceof ClickableLabel))
				getContent().getComponent(i).setVisible(false);
		CellConstraints constraints = new CellConstraints();
		getContent().remove(overallProgress);
	
		// build statistics
		getContent().add(createSummaryPanel("Summery"), constraints.xywh(4, 1, 2, 1));
		getContent().add(createSpacer(), constraints.xywh(5, 1, 1, 1));
		getContent().add(createSummaryPanel("Content"), constraints.xywh(6, 1, 2, 1));
		// Spans columns 4 to 6 in the row that held the overall progress bar.
		getContent().add(createTargetPanel(), constraints.xywh(4, 4, 3, 1));
		
		// failed files
		if (failureCount > 0) {
			// Only added when at least one file failed; the icon and the list share row 2.
			getContent().add(createBrokenImageLabel(), constraints.xywh(4, 2, 2, 1));
			getContent().add(createFailedFilesPanel(), constraints.xywh(6, 2, 2, 1));
		}
		
		// update and check whether subscription is still valid
		int months = updateSubscriptionCount();
		// updateSubscriptionCount returns -1 unless a new period started, so the message appears
		// only then.
		if (months > 0) {
			// The label was hidden by the loop above and has to be shown again.
			currentFileLabel.setVisible(true);
			currentFileLabel.setText(new StringBuilder("<html><center><h1>").append(AfeloProperties.translate("img-04-0010", new Object[] { new Integer(months) })).append("</h1></center></html>").toString());		
		}
		
		// buttons and title
		setButtons(new JButton[] { retryButton, exitButton });
		setHelpText(AfeloProperties.translate("img-04-help-02"));
		owner.setTitle(AfeloProperties.translate("img-title-04b"));
		
		// clear settings
		clearSettings();
	}
	
	/**
	 * Placed in column 5 between the two summary panels to keep them apart.
	 */
	private Component createSpacer() {
		JTextArea spacer = new JTextArea("             ");
		spacer.setOpaque(false);
		return spacer;
	}

	/**
	 * Builds one read-only transparent text area in a borderless scroll pane; the content key
	 * selects the text and any other key leaves it empty.
	 */
	private Component createSummaryPanel(String content) {
		
		// make the field
		summaryArea = new JTextArea();
		summaryArea.setFont(this.font);
		summaryArea.setOpaque(false);	
		summaryArea.setForeground(Color.GRAY);
		summaryArea.setEditable(false);
		
		// build summery and add failed status
		if (content.equals("Summery")) {
			// Four translated lines joined without separators; one more is added when anything
			// failed.
			summaryArea.setText(
					new StringBuilder(String.valueOf(AfeloProperties.translate("img-04-0013"))).append(AfeloProperties.translate("img-04-0014")).append(AfeloProperties.translate("img-04-0015")).append(AfeloProperties.translate("img-04-0016")).toString());
			if (failureCount > 0) summaryArea.setText(new StringBuilder(summaryArea.getText()).append(AfeloProperties.translate("img-04-0017")).toString());		
		}
		
		// content
		else if (content.equals("Content")) {
			// buildSourceDescription runs first and sets contentDescription as a side effect, so
			// the second value appended is the one it just computed.
			summaryArea.setText(new StringBuilder("\n\n").append(buildSourceDescription()).append("\n").append(contentDescription).append("\n").append(buildTargetDescription()).toString());
			
			// Exactly one failure uses one wording; more than one also includes the count.
			if (failureCount == 1)
				summaryArea.setText(new StringBuilder(summaryArea.getText()).append(AfeloProperties.translate("img-04-0019")).append(" ").append(AfeloProperties.translate("img-04-0021")).toString());
			else if (failureCount > 1)
		summaryArea.setText(new StringBuilder(summaryArea.getText()).append(AfeloProperties.translate("img-04-0020")).append(" ").append(failureCount).append(" ").append(AfeloProperties.translate("img-04-0022")).toString());		
		}
		
		// scroll pane
		JScrollPane scrollPane = new JScrollPane();
		// No border, so the text blends with the page around it.
		scrollPane.setBorder(null);
		scrollPane.getViewport().add(summaryArea);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setOpaque(false);
		return scrollPane;
	}
	
	/**
	 * Lists failedFileNames one per line, with a newline after the last, in a fixed 200 by 116
	 * pixel scroll pane.
	 */
	private Component createFailedFilesPanel() {
		String fails = "";
		
	    // list of failed file(s)
		failedFilesArea = new JTextArea();
		failedFilesArea.setFont(this.font);
		failedFilesArea.setOpaque(false);
		failedFilesArea.setForeground(Color.GRAY);
		failedFilesArea.setEditable(false);
		for (int i = 0; i < failedFileNames.size(); i++) {
			fails = new StringBuilder(fails).append(failedFileNames.get(i)).append("\n").toString();
		}			
		failedFilesArea.setText(fails);
		
		// scroll pane
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(failedFilesArea);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setOpaque(false);
		scrollPane.setPreferredSize(new Dimension(200, 116));		
			
		return scrollPane;
	}
	
	private Component createBrokenImageLabel() {
		return new JLabel(ImageUtils.getIcon("/images/broken_image.png"));		
	}

	/**
	 * Chooses the label by target: local folder, web target when is_ftp_server is absent, FTP when
	 * it is "true"; any other is_ftp_server value gives an empty label.
	 */
	private Component createTargetPanel() {
		if (AfeloProperties.getInstance().getProperty("target").equals("local")) {
			statusText = new StringBuilder("<html>").append(AfeloProperties.translate("img-04-0012"))
					.append("<br>").append(AfeloProperties.getInstance().getProperty("target directory")).append("</html>").toString();
			return new ClickableLabel(ImageUtils.getIcon("/images/folder_search.png"), statusText, Color.BLACK, Color.GRAY, new JLabel().getFont()) {
				// Captured when the label is built; clearSettings runs right after showResults,
				// yet the click still has the path.
				final String directory = AfeloProperties.getInstance().getProperty("target directory");
				@Override
				public void onClick() {
					FileUtils.openFolder(directory);
				}
			};
		}
		else if (AfeloProperties.getInstance().getProperty("is_ftp_server") == null) {		

			statusText = new StringBuilder("<html>").append(AfeloProperties.translate("img-04-0012"))
					.append("<br>").append(AfeloProperties.getInstance().getProperty("agate_target"))
					.append(AfeloProperties.getInstance().getProperty("agate_destination")).append("</html>").toString();
			// Built into a final local because clearSettings removes the agate settings before the
			// user can click.
			final String agateFolder = new StringBuilder(String.valueOf(AfeloProperties.getInstance().getProperty("agate_target")))
					.append(AfeloProperties.getInstance().getProperty("agate_destination")).toString();
			return new ClickableLabel(ImageUtils.getIcon("/images/internet.png"), statusText, Color.BLACK, Color.GRAY, new JLabel().getFont()) {
					@Override
					public void onClick() {
						try { NetworkUtils.openUrl(agateFolder); }
						catch (Exception e) {/* ignore */}
					}
				};							
		}
		else if ("true".equals(AfeloProperties.getInstance().getProperty("is_ftp_server"))) {
			statusText = new StringBuilder("<html>").append(AfeloProperties.translate("img-04-0012"))
					.append("<br>").append(AfeloProperties.getInstance().getProperty("ftp_server"))
					.append(AfeloProperties.getInstance().getProperty("ftp_target_directory")).append("</html>").toString();
			// Same reasoning as the web branch: the FTP location is fixed before the settings are
			// cleared.
			final String ftpFolder = new StringBuilder(String.valueOf(AfeloProperties.getInstance().getProperty("ftp_server")))
					.append(AfeloProperties.getInstance().getProperty("ftp_target_directory")).toString();
			return new ClickableLabel(ImageUtils.getIcon("/images/internet.png"), statusText, Color.BLACK, Color.GRAY, new JLabel().getFont()) {
					@Override
					public void onClick() {
						try { NetworkUtils.openUrl(ftpFolder); }
							catch (Exception e) {/* ignore */}
						}
					};
		}
		else
			return new JLabel("");
	}	
	
	/**
	 * Returns the folder of the first selected file. It tries a "/" separator and then "\",
	 * because substring throws when lastIndexOf returns -1. Example: "/home/u/pics/a.jpg" gives
	 * "/home/u/pics". With no files, or no separator, the translated fallback text is returned.
	 */
	private String buildSourceDescription() {  	
		String description = "";
		if (AfeloProperties.getInstance().getProperty("target").equals("local")) {
			targetFiles = AfeloProperties.getInstance().getSelectedFiles();
			// Also fills contentDescription, which createSummaryPanel appends after this method's
			// result.
			contentDescription = new StringBuilder(String.valueOf(AfeloProperties.translate("img-04-0018"))).append(" ").append(AfeloProperties.translate("img-04-0023")).toString();
		} 
		
		else if (AfeloProperties.getInstance().getProperty("is_ftp_server") == null || "true".equals(AfeloProperties.getInstance().getProperty("is_ftp_server"))) {
			targetFiles = AfeloProperties.getInstance().getSelectedFiles();
			contentDescription = new StringBuilder(String.valueOf(AfeloProperties.translate("img-04-0018"))).append(" ").append(AfeloProperties.translate("img-04-0024")).toString();
		}
		
		try {
			// On a Windows path such as "C:\pics\a.jpg" this throws, and the next attempt uses the
			// backslash.
			description = this.targetFiles[0].getPath().substring(0, targetFiles[0].getPath().lastIndexOf("/")); // linux 
			
		} catch (Exception de) { 
			try { description = this.targetFiles[0].getPath().substring(0, targetFiles[0].getPath().lastIndexOf("\\")); // windows 		
			} catch (Exception empty) { description = AfeloProperties.translate("img-04-0025"); }
		}
		return description;
	}

	/**
	 * Builds the HTML target text and then recovers the location from it: split at "<br>" and drop
	 * the last 7 characters, the length of "</html>". Example: "<html>T<br>/out</html>" yields
	 * "/out". If no branch matched and targetDescription is null, the split throws and "unknown"
	 * is returned.
	 */
	private String buildTargetDescription() {
		
		// local target
	    if (AfeloProperties.getInstance().getProperty("target").equals("local")) {
	    	this.targetDescription = new StringBuilder("<html>").append(AfeloProperties.translate("img-04-0012")).append("<br>")
					.append(AfeloProperties.getInstance().getProperty("target directory")).append("</html>").toString();
	    	this.targetFiles = AfeloProperties.getInstance().getSelectedFiles();
	    }
	    
	    else if (AfeloProperties.getInstance().getProperty("is_ftp_server") == null) {		
	    	this.targetDescription = new StringBuilder("<html>").append(AfeloProperties.translate("img-04-0012")).append("<br>")
					.append(AfeloProperties.getInstance().getProperty("agate_target"))
					.append(AfeloProperties.getInstance().getProperty("agate_destination")).append("</html>").toString();
	    	this.targetFiles = AfeloProperties.getInstance().getSelectedFiles();
	    }
	    else if ("true".equals(AfeloProperties.getInstance().getProperty("is_ftp_server"))) {
	    	this.targetDescription = new StringBuilder("<html>").append(AfeloProperties.translate("img-04-0012")).append("<br>")
					.append(AfeloProperties.getInstance().getProperty("ftp_server"))
					.append(AfeloProperties.getInstance().getProperty("ftp_target_directory")).append("</html>").toString();
	    	this.targetFiles = AfeloProperties.getInstance().getSelectedFiles();
	    }
		
	    try {
	    	String targetArr[] = this.targetDescription.split("<br>");
	    	this.targetName = targetArr[1].substring(0, targetArr[1].length()-7);
  	  	} 	
    	catch (Exception e) { targetName = "unknown"; }					    	
	    	
	    return this.targetName;
	}
	
	/**
	 * Returns the number of month which are covered by this evaluation period.
	 * 
	 * @return number of month 
	 */
	private int updateSubscriptionCount() {
		
		// makes sure that the current date is not before last installation
		Calendar today = new GregorianCalendar();
		// Stored as "day_month_year" with Calendar's zero-based month; parseDate gives null for a
		// missing or malformed value.
		Calendar installed = parseDate(AfeloProperties.getInstance().getProperty("installed"));
		Calendar expiry = parseDate(AfeloProperties.getInstance().getProperty("bc"));
		// A missing or future install date is replaced by today, so the month count never starts
		// after today.
		if (installed == null || installed.after(today)) {
			AfeloProperties.getInstance().setProperty("installed", formatDate(today));
			installed = today;
		}
		
		// check subscription
		if (expiry == null || expiry.before(installed)) {
			Calendar resubscriptionDate = new GregorianCalendar(installed.get(Calendar.YEAR), installed.get(Calendar.MONTH), installed.get(Calendar.DAY_OF_MONTH));
			resubscriptionDate.add(Calendar.MONTH, 2);
			AfeloProperties.getInstance().setProperty("bc", formatDate(resubscriptionDate));
		}
		else { // evaluation period passed
			// Today on or before the expiry date also falls through to -1.
			if (today.after(expiry)) {

				// calculate months
				int months = 0;
				// Counts started months by stepping the install date forward one month at a time;
				// installed on the 1st with today the 15th two months later counts 3. Only the
				// local Calendar is moved; the stored install date is unchanged.
				while (installed.before(today)) {
					installed.add(Calendar.MONTH, 1);
					months++;
				}

				// update date
				expiry.add(Calendar.MONTH, 4);
				AfeloProperties.getInstance().setProperty("bc", formatDate(expiry));
				return months;
			}
		}
		return -1;
	}
	
	/**
	 * Writes the month as Calendar's zero-based index, so March is written 2; parseDate passes it
	 * straight back into GregorianCalendar, which reads it the same way.
	 */
	private static String formatDate(Calendar cal) {
		return new StringBuilder().append(cal.get(Calendar.DAY_OF_MONTH)).append("_").append(cal.get(Calendar.MONTH)).append("_").append(cal.get(Calendar.YEAR)).toString();		
	}
	
	/**
	 * Any failure (null input, fewer than three tokens, non-numeric parts) returns null, which
	 * callers treat as an unset date.
	 */
	private static Calendar parseDate(String string) {
		try {
			StringTokenizer st = new StringTokenizer(string, "_");
			int day = Integer.parseInt(st.nextToken());
			int month = Integer.parseInt(st.nextToken());
			int year = Integer.parseInt(st.nextToken());
			return new GregorianCalendar(year, month, day);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Process the files.
	 * 
	 * @param sourceFiles the files to process
	 * @param targetFiles the target file to save
	 */
	private void processFiles(File[] sourceFiles, File[] targetFiles, File[] thumbnailFiles) {
		
		// prepare progress bars
		overallProgress.setMinimum(0);
		// The value is set to index+1 when a file starts, so the bar counts the file in progress
		// as done.
		overallProgress.setMaximum(sourceFiles.length);
		overallProgress.setValue(0);	
		// Counters start over for each run, while failedFileNames keeps its earlier entries.
		this.failureCount = 0;
		this.processedCount = 0;
		System.gc();
		
		// process
		for (int index = 0; index < sourceFiles.length; index++) {		
			File sourceFile = sourceFiles[index];
			
			// Collects garbage before every third file, starting with the first.
			if (index%3 == 0)
				System.gc();
			
			// prepare
			overallProgress.setValue(index+1);
			fileProgress.setValue(0);
			currentFileLabel.setText(new StringBuilder("  ").append(sourceFiles[index].getName()).toString());
			getContent().repaint();
			
			// load source
			Dimension dimension = new Dimension();
			// Set to 1 when memory ran out during the read.
			int result = 0;
			boolean retry = false;
			BufferedImage fullSize = null;
			
			// GIF files, and systems without Windows, Mac OS or ImageMagick, are processed in Java
			if ((!FileUtils.isWindows() && !FileUtils.isMac() && !this.imageMagickAvailable) || sourceFiles[index].getAbsolutePath().endsWith(".gif") || sourceFiles[index].getAbsolutePath().endsWith(".GIF")) {
				// read
				do {
					try {
						retry = false;
						result = 0;
						// readScaledImage writes the computed output size into dimension and
						// returns the decoded image with crop, edits and rotation applied.
						fullSize = readScaledImage(sourceFiles[index], dimension);
					}
					catch (OutOfMemoryError e) {
						// Out of memory offers a retry or a jump to page 1; the third button
						// cancels.
						result = 1;
						retry = showRetryDialog(AfeloProperties.translate("err-0018"), AfeloProperties.translate("err-01-004"), new String[] {AfeloProperties.translate("img-04-0006"), AfeloProperties.translate("img-04-0011"), AfeloProperties.translate("b-0004")}, 1);
					}
					catch (IOException e) {
						// The message gets an extra line when the source file no longer exists.
						if (result==0) {
							String message = new StringBuilder("<html>").append(AfeloProperties.translate("err-0007a", new Object[] { sourceFiles[index].getName() })).toString();
							retry = showRetryDialog(new StringBuilder(message).append(sourceFiles[index] == null || !sourceFiles[index].exists() ? new StringBuilder("<br>").append(AfeloProperties.translate("err-0007b")).append("</html>").toString() : "</html>").toString(), AfeloProperties.translate("err-01-004"), new String[] {AfeloProperties.translate("img-04-0006"), AfeloProperties.translate("img-04-0008"), AfeloProperties.translate("b-0004")}, 0);
						}
					}
					catch (Exception e) {
						// ignore
					}
					// Checked after every attempt so a cancel stops the whole run without
					// finishing this file.
					if (this.cancelled){					
						return;
					}
				}
				while (retry);
			}
			else {
				// read the target dimension only
				try {
					// Tool path: only the output size is needed here; the tools read the file
					// themselves later.
					dimension = readDimension(sourceFiles[index]);
				} 
				catch (IOException | NoSuchElementException e) {
					// NoSuchElementException comes from readDimension when ImageIO has no reader
					// for the file.
					e.printStackTrace();
					this.failed = true;
				}
			}
			
			// write
			if ((!FileUtils.isWindows() && !FileUtils.isMac() && !this.imageMagickAvailable) || sourceFiles[index].getAbsolutePath().endsWith(".gif") || sourceFiles[index].getAbsolutePath().endsWith(".GIF")) {
				do {
					retry = false;
					try {
						// Builds the preview and thumbnail and applies any separate name; retry is
						// never set inside this loop, so it runs once.
						writeThumbnail(sourceFiles, targetFiles, thumbnailFiles, index, fullSize);
					}
					catch (Exception e) {
						this.failed = true;
					}
					if (this.cancelled)
						return;
				}
				while (retry);
			}
			else {
				// The tool path still asks for separate names here, before the working copy is
				// made from them.
				assignSeparateNames(targetFiles, thumbnailFiles, index);
			}
			
			// make temp file & directory
			if (FileUtils.isWindows()) {
				// Each file gets a working copy in a fixed folder on drive C, and the tools run on
				// that copy.
				this.tempDirectory = new File(new StringBuilder("C:").append(File.separator).append("afelo_tmp").toString());
				// Without a name from assignSeparateNames, the copy is named after the source;
				// fname keeps the leading backslash from the cut.
				if (!nameAssigned) {
					String fname = sourceFiles[index].toString().substring(sourceFiles[index].toString().lastIndexOf("\\"), sourceFiles[index].toString().length());
					this.tempName = new StringBuilder(String.valueOf(FileUtils.sanitizeFileName(fname, true))).append(FileUtils.getFileExtension(sourceFiles[index].toString())).toString();
				}
				File f = FileUtils.copyFileAs(sourceFiles[index], this.tempDirectory, this.tempName);
				this.tempFile = new File(f.toString());
				// Cleared so the next file derives its own name unless it is renamed again.
				nameAssigned = false;
				// the target the temp file is copied back to
				String parent = FileUtils.getParentPath(targetFiles[index].toString());
				String thumbnailFname = FileUtils.getFileNameFromPath(targetFiles[index].toString());
				thumbnailFname = FileUtils.sanitizeFileName(thumbnailFname, true);
				this.tempThumbFile = new File(new StringBuilder(String.valueOf(parent)).append(thumbnailFname).append(FileUtils.getFileExtension(targetFiles[index].toString())).toString());
			}
			
			// adjust and save the image
			if ((!FileUtils.isWindows() && !FileUtils.isMac() && !this.imageMagickAvailable) || sourceFiles[index].getAbsolutePath().endsWith(".gif") || sourceFiles[index].getAbsolutePath().endsWith(".GIF")) {
				// Scales down only when the image is larger than dimension; fitImage returns null
				// unchanged when the read failed.
				BufferedImage scaled = fitImage(fullSize, dimension);
				do {
					retry = false;
					// A failed read or thumbnail skips writing altogether.
					if (this.failed)
						break;
					try {
						if (FileUtils.isWindows()) {
							// The working copy is overwritten in place; writeImage picks the
							// format from the first file's name.
							writeImage(this.tempFile, this.tempFile, scaled);
						}
						else {
							writeImage(sourceFiles[index], targetFiles[index], scaled);
						}
					}
					catch (Exception e) {
						// The extra line depends on whether the target folder exists, separating a
						// missing folder from other write errors.
						String message = new StringBuilder("<html>").append(AfeloProperties.translate("img-04-0009")).toString();
						retry = showRetryDialog(new StringBuilder(message).append(targetFiles[index] == null || !targetFiles[index].getParentFile().exists() ? new StringBuilder("<br>").append(AfeloProperties.translate("err-0015")).append("</html>").toString() : new StringBuilder("<br>").append(AfeloProperties.translate("err-0014")).append("</html>").toString()).toString(), AfeloProperties.translate("err-01-004"), new String[] {AfeloProperties.translate("img-04-0006"), AfeloProperties.translate("img-04-0007"), AfeloProperties.translate("b-0004")}, 3);
					}
					if (this.cancelled)
						return;
				}
				while (retry);
			}
			else {
				// ImageMagickTool on Windows or when ImageMagick was found, otherwise
				// CoreImageProcessor; a constructor failure leaves filter null.
				ImageTool filter = null;
				try {
					if (FileUtils.isWindows() || this.imageMagickAvailable) {
						filter = new ImageMagickTool();
					}
					else {
						filter = new CoreImageProcessor();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} 
				
				// if original size is chosen
				int rotation = 0;

				// original_size "1" copies the file unchanged and skips edits, crop and scaling;
				// the setting is removed after the loop.
				if (AfeloProperties.getInstance().getProperty("original_size") != null && AfeloProperties.getInstance().getProperty("original_size").equals("1")) { // just copy the file
					try {
						if (FileUtils.isWindows()) {
							FileUtils.copyFile(this.tempFile, this.tempFile);
						}
						else {
							FileUtils.copyFile(sourceFiles[index], targetFiles[index]);
						}		
					} catch (IOException e) { /* ignore */ }
				}
				else { // adjust image
					// Edit state is keyed by the original source file, not by the target.
					ImageEditState editState = AfeloProperties.getInstance().getFileMap().get(sourceFiles[index]);						
					Rectangle cropRect = null;
					if (editState != null) {
						rotation = editState.getRotation();
						cropRect = editState.getCropRect();
					}
					
					// read and check image
					BufferedImage image = null;
					try {
						if (FileUtils.isWindows()) {
							image = ImageIO.read(this.tempFile);
						}
						else {
							image = ImageIO.read(sourceFiles[index]);
						}
					} 
					catch (IOException e) {
						failed = true;
					}
					if (!failed) {														
						// A crop equal to the full image size is dropped, so no crop step runs.
						if (cropRect != null && cropRect.getHeight() == image.getHeight() && cropRect.getWidth() == image.getWidth())
							cropRect = null;
						

						if (FileUtils.isWindows()) {
							// On Windows the edits are written over the working copy, so it is the
							// input either way.
							this.edited = applyEdits(this.tempFile, this.tempFile, editState);
							if (this.edited)
								this.processingFile = this.tempFile;
							else this.processingFile = this.tempFile;
							this.statusText = this.tempFile.getAbsolutePath();
						}
						else {
							// applyEdits writes to the target only when something changed;
							// otherwise the untouched source stays the input.
							this.edited = applyEdits(sourceFiles[index], targetFiles[index], editState);
							if (this.edited)
								this.processingFile = targetFiles[index];
							else this.processingFile = sourceFiles[index];
							this.statusText = targetFiles[index].getAbsolutePath();
						}
						// Builds a scratch name next to the output by cutting before the last dot
						// and one more character: "/out/photo.jpg" becomes "/out/phot_tmp_.jpg".
						String tempFilePath = "";
						int cutoffPoint = this.statusText.lastIndexOf(".");
						tempFilePath = this.statusText.substring(0, cutoffPoint-1);
						tempFilePath = new StringBuilder(tempFilePath).append("_tmp_").append(this.statusText.substring(cutoffPoint)).toString();
						File tempCrop = new File(tempFilePath);
						if (cropRect != null) {			
							if (FileUtils.isWindows()) {
								filter.crop(this.tempFile, this.tempFile, cropRect);
							}
							else {
								// Crops into the target; the copy below then gives the scale step
								// a separate input file, since the scale step writes the target.
								filter.crop(this.processingFile, targetFiles[index], cropRect);
							}
							try { 
								// copy the cropped image to the temp file
								this.inputStream = new FileInputStream(targetFiles[index]);
								this.outputStream = new FileOutputStream(tempCrop);
								// Copies the cropped target into the scratch file in 1024 byte
								// blocks.
								byte[] buffer = new byte[1024];
								int readCount;
								while( (readCount = this.inputStream.read(buffer)) > 0) {
									this.outputStream.write(buffer, 0, readCount);
								}														
								this.inputStream.close();
								this.outputStream.close();			
			
							}
							catch (IOException e1) {
								e1.printStackTrace();
							}
							// From here the scale step reads the cropped copy.
							this.processingFile = tempCrop;
						}								
						if (FileUtils.isWindows()) {
							// On Windows the working copy is read, written and used as the source
							// reference all at once.
							filter.scaleImage(this.tempFile, this.tempFile, 80, dimension, rotation, this.tempFile);
						}
						else {
							filter.scaleImage(this.processingFile, targetFiles[index], 80, dimension, rotation, sourceFiles[index]);
							// The scratch file is removed even when no crop made it; File.delete
							// then just returns false.
							tempCrop.delete();
						}
					}									
				}

				// Thumbnails are made when thumbnail_generation is "true" or the target is the
				// network, and only if nothing failed.
				if (!failed && ((AfeloProperties.getInstance().getProperty("thumbnail_generation") != null && AfeloProperties.getInstance().getProperty("thumbnail_generation").equals("true")) || (AfeloProperties.getInstance().getProperty("target").equals("network")))) {
					try {
						if (FileUtils.isWindows()) {
							// The thumbnail name keeps its leading backslash, so joining it to the
							// temp folder gives a full path such as the temp folder followed by
							// "\tn_x.jpg".
							String thumbnailName = thumbnailFiles[index].toString().substring(thumbnailFiles[index].toString().lastIndexOf("\\"), thumbnailFiles[index].toString().length());
							String tempFolder = this.tempFile.toString().substring(0, this.tempFile.toString().lastIndexOf("\\"));
							this.networkThumbFile = new File(new StringBuilder(tempFolder).append(thumbnailName).toString());
							// Resized into the 100 by 100 thumbnail box, copied to the real
							// thumbnail path, and shown in the preview.
							filter.resizeImage(this.tempFile, this.networkThumbFile, 80, new Dimension(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT), rotation, sourceFile);
							FileUtils.copyFile(this.networkThumbFile, thumbnailFiles[index]);
							previewPanel.setImage(ImageIO.read(this.networkThumbFile));
						}
						else {
							// Built from the finished target, so the thumbnail carries the crop,
							// edits and scaling.
							filter.resizeImage(targetFiles[index], thumbnailFiles[index], 80, new Dimension(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT), rotation, sourceFile);
							previewPanel.setImage(ImageIO.read(thumbnailFiles[index]));
						}																			
					} catch (Exception e) { }
					
					previewPanel.repaint();
				}		
			}
			
			// embed metadata & apply filter
			if (!failed) {				
				
				// add metadata
				ExifWriter exifWriter = null;
				// A failing ExifWriter constructor is ignored.
				try { exifWriter = new ExifWriter(); }
				catch (IOException e) {/**/}
				
				if (FileUtils.isWindows()) {
					exifWriter.addMetadata(this.tempFile);
				}
				else {
					exifWriter.addMetadata(targetFiles[index]);
				}						
		
				ImageTool watermarker = null;
				// The watermark tool choice differs from the filter choice above: Mac always gets
				// CoreImageProcessor here, even with ImageMagick present.
				if (FileUtils.isMac() || !this.imageMagickAvailable) { // if Mac OS or Image Magick not available, use normal image processor
					watermarker = new CoreImageProcessor();
				}
				else { // if imageMagickAvailable
					try {
						watermarker = new ImageMagickTool();
					} catch (IOException e) {/**/}
				}
				// "TEXT" draws the watermark string and "IMAGE" embeds the logo path; any other
				// value or none adds nothing.
				String wm = AfeloProperties.getInstance().getProperty("watermark_type");
				if (FileUtils.isWindows()) {

					// watermark the image
					if (wm != null && wm.equals("TEXT"))
						watermarker.drawText(this.tempFile, this.tempFile, AfeloProperties.getInstance().getProperty("watermark"), AfeloProperties.getInstance().getProperty("watermark_orientation"));		
					else if (wm != null && wm.equals("IMAGE"))
						watermarker.embedLogo(this.tempFile, this.tempFile, AfeloProperties.getInstance().getProperty("watermark"), AfeloProperties.getInstance().getProperty("watermark_orientation"), sourceFile);
				}
				else {
					// watermark the image
					if (wm != null && wm.equals("TEXT"))
						watermarker.drawText(targetFiles[index], targetFiles[index], AfeloProperties.getInstance().getProperty("watermark"), AfeloProperties.getInstance().getProperty("watermark_orientation"));		
					else if (wm != null && wm.equals("IMAGE"))
						watermarker.embedLogo(targetFiles[index], targetFiles[index], AfeloProperties.getInstance().getProperty("watermark"), AfeloProperties.getInstance().getProperty("watermark_orientation"), sourceFile);
				}				
				
				// write the metadata last, so that no later step rewrites the file without it
				if (FileUtils.isWindows()) {
					exifWriter.execute(this.tempFile);
				}
				else {
					exifWriter.execute(targetFiles[index]);
				}
				
				// upload if necessary
				if (AfeloProperties.getInstance().getProperty("target").equals("network")) {
					// retry is never set to true inside the loop, so each upload runs once and any
					// exception marks the file failed.
					do { 
						retry = false; // reset
						try {
							this.thumbnailMade = false;
							// dimension is the computed output size; a thumbnail is uploaded first
							// only when that size exceeds 100 in either direction.
							if ((dimension.height > THUMBNAIL_HEIGHT) || (dimension.width > THUMBNAIL_WIDTH)) {
								if (FileUtils.isWindows()) {
									uploadFile(this.networkThumbFile, true);
								}
								else {
									uploadFile(thumbnailFiles[index], true);
								}
								this.thumbnailMade = true;
							}
							if (FileUtils.isWindows()) {
								// The thumbnail flag is passed on so uploadViaAgate can decide
								// whether a stored rename applies.
								uploadFile(this.tempFile, this.thumbnailMade);
							}
							else {
								uploadFile(targetFiles[index], this.thumbnailMade);
							}
						}
						catch (Exception e) 
						{ 
							this.failed = true;  
						} 
						if (this.cancelled)
							return;
					}
					while (retry);
				}
				
				// close the ftp client if necessary
				if (this.ftpClient != null && this.ftpClient.isConnected()) {
					try {
						this.ftpClient.logout();
						this.ftpClient.disconnect();
					} 
					catch (Exception e) {
						// ignore
					}
				}
			}
			
			// status stuff
			if (thumbnailFailed) {
				if (failed && this.thumbnailFailed) { // failed and thumbnailFailed booleans are true i.e. image write failed & image creation for thumbnail failed 
					failureCount++;
					failedFileNames.add(sourceFiles[index].getName());
					skippedCount++;  // increment skipped file counter
				}
				else if ("true".equals(AfeloProperties.getInstance().getProperty("thumbnail_generation")) || this.thumbnailMade) { // if thumbnails were meant to be made and if no previous errors occured
					failureCount++;
					failedFileNames.add(new StringBuilder(sourceFiles[index].getName()).append(" ").append(AfeloProperties.translate("img-02-0028")).toString());
					skippedCount++; 
				}
			}
			else if (failed) {
				failureCount++;
				failedFileNames.add(sourceFiles[index].getName());
				skippedCount++;  // increment skipped file counter
			}
			else {
				processedCount++;
			}			
			
			// copy the temp file to its target and remove it
			if (FileUtils.isWindows()) {
				// Copies the working copy to its final path, then deletes it and its folder; the
				// folder delete only succeeds once it is empty.
				try { FileUtils.copyFile(this.tempFile, this.tempThumbFile); this.tempFile.delete(); this.tempDirectory.delete();}
				catch (Exception e) { /* ignore */ }
			}
			
			// Reset the indicators
			this.failed = false;
			this.thumbnailFailed = false;
		} 
		// reset the skipped counter
		this.skippedCount = 0;
		// Removed so the next run scales again unless original size is chosen once more.
		AfeloProperties.getInstance().remove("original_size");
	}

	/**
	 * Applies brightness, saturation, hue and contrast from the edit state and writes the result
	 * to targetFile in the format of the source extension. It returns false, writing nothing, when
	 * there is no state or all four values are neutral (100, 100, 0, 0); processFiles then keeps
	 * reading from the source.
	 */
	private boolean applyEdits(File sourceFile, File targetFile, ImageEditState editState) {
		if (editState == null) {
			return false;
		}
		float brightness = editState.getBrightness();
		float saturation = editState.getSaturation();
		float contrast = editState.getContrast();
		float hue = editState.getHue();
		
		if (brightness == 100 && saturation == 100 && contrast == 0 && hue == 0) {
			return false;
		}
		
		BufferedImage image;
		try {
			image = ImageIO.read(sourceFile);
			
			// brightness/100 goes to adjustBrightness, saturation/100 to adjustSaturation, hue/200
			// to shiftHue, and contrast unscaled to adjustContrast, in that order. A brightness of
			// 120 gives a factor of 1.2.
			if (brightness != 100)
				image = ImageUtils.adjustBrightness(image, brightness/100);

			if (saturation != 100)
				image = ImageUtils.adjustSaturation(image, saturation/100);
			
			if (hue != 0)
				image = ImageUtils.shiftHue(image, hue/200);
	
			if (contrast != 0)
				image = ImageUtils.adjustContrast(image, contrast);
			
			// JPEG and PNG go through ImageIO; an extension that matches none of the checks writes
			// nothing.
			if (sourceFile.getPath().endsWith(".jpg") || sourceFile.getPath().endsWith(".JPG") || sourceFile.getPath().endsWith(".jpeg") || sourceFile.getPath().endsWith(".JPEG"))
				ImageIO.write(image, "jpg", targetFile);
			else if (sourceFile.getPath().endsWith(".gif") || sourceFile.getPath().endsWith(".GIF")) {

				// load input stream
				GifEncoder maker;		 
				// If the encoder rejects the BufferedImage, it gets a palette-reduced AWT copy
				// from toAwtImage.
				try { maker = new GifEncoder(image); }
				catch (Exception e) { maker = new GifEncoder(toAwtImage(image)); }
				
				// save gif
				maker.getFrame(0).setInterlaced(true);
				maker.encode(new FileOutputStream(targetFile));
			}
			else if (sourceFile.getPath().endsWith(".png") || sourceFile.getPath().endsWith(".PNG"))
				ImageIO.write(image, "png", targetFile);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Shows an error dialog with three options. The first returns true for a retry. The second
	 * switches the wizard to the given page on a new thread and cancels. The third, or closing the
	 * dialog, only cancels. Callers pass three option labels.
	 */
	private boolean showRetryDialog(String message, String title, final String[] options, final int page) {

		switch (JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0])) {
			case 0:
				return true;
			case 1:
				// Pages passed by callers are 3 for connection and write errors, 1 for memory and
				// 0 for read errors.
				new Thread(new Runnable() { public void run() { owner.showPage(page); }}).start();		
				cancel();
				return false;
			default:
				cancel();
	        	return false;
		}
	}

	/**
	 * Builds the preview from the decoded image and writes it as a JPEG thumbnail; a failed
	 * preview sets thumbnailFailed, and then no separate name is asked for and no thumbnail is
	 * written.
	 */
	private void writeThumbnail(File[] sourceFiles, File[] targetFiles, File[] thumbnailFiles, int index, BufferedImage fullSize) throws Exception, IOException {
		
		// create scaled image 
		BufferedImage thumbnail = null;
		try { thumbnail = createPreview(fullSize, thumbnailFiles[index]); }
		catch (IOException | OutOfMemoryError e) { this.thumbnailFailed = true; }
		
		// write the image
		if (!thumbnailFailed) {			
			// Asked here, after the preview, so the thumbnail is written under the separate name.
			assignSeparateNames(targetFiles, thumbnailFiles, index);			
			// check target to make thumbnail files
			if (AfeloProperties.getInstance().getProperty("target").equals("local")) {
				// Locally any thumbnail_generation value counts, not just "true"; for network
				// targets the thumbnail is always written.
				if (AfeloProperties.getInstance().getProperty("thumbnail_generation") != null) {
					ImageIO.write(thumbnail, "jpg", thumbnailFiles[index]);
				}
			}					
			else {
				ImageIO.write(thumbnail, "jpg", thumbnailFiles[index]);
			}
			thumbnail.flush();
		}
	}

	/**
	 * Removes the temporary settings unless an error is pending.
	 */
	private void clearSettings() {
		// While run() has left an error for the previous page, every setting is kept.
		if (AfeloProperties.getInstance().getProperty("error") != null)
			return;
		
		AfeloProperties.getInstance().remove("ftp_passwd");
		AfeloProperties.getInstance().remove("file_name");
		AfeloProperties.getInstance().remove("separate_name");
		AfeloProperties.getInstance().remove("name_scheme");
		AfeloProperties.getInstance().remove("thumbnail_generation");
		AfeloProperties.getInstance().remove("agate_user");
		AfeloProperties.getInstance().remove("agate_pwd");
		AfeloProperties.getInstance().remove("agate_destination");
		AfeloProperties.getInstance().remove("agate_target");
		AfeloProperties.getInstance().remove("agate_port");
		AfeloProperties.getInstance().remove("agate_target");
		AfeloProperties.getInstance().remove("ftp_user");
		AfeloProperties.getInstance().remove("target");
		AfeloProperties.getInstance().remove("is_ftp_server");
		AfeloProperties.getInstance().remove("ftp_server");
	}

	/**
	 * Short form with firstHalf false, so progress runs in the 75 to 100 band.
	 */
	private void uploadFile(File file, boolean thumbnailMade) throws HttpException, IOException {
		uploadFile(file, false, thumbnailMade);
	}

	private void uploadFile(File file, boolean firstHalf, boolean thumbnailMade) throws HttpException, IOException {
		// Only an is_ftp_server value of "true", in any letter case, selects FTP.
		if (AfeloProperties.getInstance().getProperty("is_ftp_server") != null && AfeloProperties.getInstance().getProperty("is_ftp_server").equalsIgnoreCase("true")) {
			uploadViaFtp(file, firstHalf);
		}
		else {
			uploadViaAgate(file, firstHalf, thumbnailMade);
		}	
		// The local copy is deleted after upload, so network runs leave no output files behind.
		file.delete();
	}

	/**
	 * Uploads one file to ftp_target_directory over the shared client, connecting and logging in
	 * first when the client is not connected, as after run() or an earlier file.
	 */
	private void uploadViaFtp(File file, boolean firstHalf) throws IOException {
		if (this.ftpClient == null) {
			this.ftpClient = new FTPClient();
		}
		// reconnect
		if (!this.ftpClient.isConnected()) {
			String separator = "://";
			String ftpLocation = AfeloProperties.getInstance().getProperty("ftp_server");
			int sepIndex = ftpLocation.indexOf(separator) + separator.length();
			ftpLocation = ftpLocation.substring(sepIndex);
			this.ftpClient.connect(ftpLocation);
			this.ftpClient.login(AfeloProperties.getInstance().getProperty("ftp_user"), AfeloProperties.getInstance().getProperty("ftp_passwd"));			
		}
		// Passive mode, binary type and directory are set on every call because each upload may
		// use a new session.
		this.ftpClient.enterLocalPassiveMode();
		this.ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		this.ftpClient.changeWorkingDirectory(AfeloProperties.getInstance().getProperty("ftp_target_directory"));
		
		// upload
		InputStream in = new ProgressInputStream(file, firstHalf);
		// The stored name is the local file name, including any tn_ prefix.
		OutputStream out = this.ftpClient.storeFileStream(file.getName());
		Util.copyStream(in, out);
		// close
		in.close();
		out.close();	
		
		// check connection, close if not
		if (!this.ftpClient.completePendingCommand()) {
			this.ftpClient.logout();
			this.ftpClient.disconnect();
		}
	}

	/**
	 * Posts the file as a multipart form to agate_target plus agate_dir. A bad_file_name answer
	 * changes the name and posts again; bad_file_type or permission_denied shows a message and
	 * returns; any other answer ends after one pass.
	 */
	private void uploadViaAgate(File file, boolean firstHalf, boolean thumbnailMade) throws FileNotFoundException, IOException, HttpException {
		
		String target = new StringBuilder(String.valueOf(AfeloProperties.getInstance().getProperty("agate_target"))).append(AfeloProperties.getInstance().getProperty("agate_dir")).toString();
		String fileName = file.getName();
		// A name stored by an earlier rejection is used once, and only when thumbnailMade is
		// false.
		if (this.renamed && !thumbnailMade) {
			fileName = this.renamedFileName;
			this.renamed = false;
		}
			
		// repeat the upload while the server rejects it
		boolean success = false;
		// The request is rebuilt and sent again, under the new name, for as long as the server
		// answers bad_file_name. Any other response ends the loop after one pass.
		while (!success) {
			// Assumed to succeed unless a rejection line is found below.
			success = true;
			
			// build the post request
			PostMethod request = new PostMethod(target);
			// The file part streams through UploadFilePart, so reading the file for the request
			// moves fileProgress.
			Part[] parts = {
					new StringPart("mode", "afelo_upload"),
					new StringPart("username", AfeloProperties.getInstance().getProperty("agate_user")),
					new StringPart("password", AfeloProperties.getInstance().getProperty("agate_pwd")),
					new StringPart("dir", AfeloProperties.getInstance().getProperty("agate_destination")),
					new StringPart("name", fileName),
					new FilePart("file", new UploadFilePart(file, firstHalf))};
			request.setRequestHeader("enctype", "multipart/form-data");
			request.setRequestEntity(new MultipartRequestEntity(parts, request.getParams()));
			
			// run request
			new HttpClient().executeMethod(request);
			
			// The response is scanned line by line, and the first error marker found decides the
			// outcome.
			BufferedReader reader = new BufferedReader(new InputStreamReader(request.getResponseBodyAsStream()));
			String line = "";
			boolean rejected = false;
			boolean denied = false;
			
			// evaluate
			while ((line = reader.readLine()) != null) {
				// check whether a new file name is required
				if (line.indexOf("<error>bad_file_name") > -1) {
					
					// change name
					String newName = FileUtils.sanitizeFileName((fileName.startsWith("tn_")) ? fileName.substring(3, fileName.length()) : fileName, true);
					if (newName == null){						
						return;
					}
					
					// Puts back the prefix and the original extension: "tn_" plus the new name
					// plus ".jpg" for "tn_x.jpg".
					newName = (fileName.startsWith("tn_") ? "tn_" : "") + newName + fileName.substring(fileName.lastIndexOf("."));

					// store new name for future usage
					if (newName.startsWith("tn_")) { 
						// Stored without the prefix so the main image can reuse the same name.
						this.renamedFileName = newName.substring(3);
					}
					else
						this.renamedFileName = newName;
					this.renamed = true; // set renamed to true  
					fileName = newName;
					rejected = true;
					break;
				}
				else if (line.indexOf("<error>bad_file_type") > -1) {
					JOptionPane.showMessageDialog(this, new StringBuilder(String.valueOf(AfeloProperties.translate("err-0024"))).append(fileName).toString(), AfeloProperties.translate("err-01-001"), JOptionPane.ERROR_MESSAGE);
					rejected = true;
					denied = true;
					break;
				}
				
				else if (line.indexOf("<error>permission_denied") > -1) {
					JOptionPane.showMessageDialog(this, AfeloProperties.translate("err-0025"), AfeloProperties.translate("err-01-001"), JOptionPane.ERROR_MESSAGE);
					rejected = true;
					denied = true;
					break;
				}
			}
			
			// A rename sends the request again with the new name; a denial returns first, below.
			if (rejected) {
				success = false;
			}
			// On permission_denied or bad_file_type the method returns right after the message,
			// without another attempt.
			if (denied) {
				return;
			}
			
			// close stream
			request.releaseConnection();
		}
	}

	/**
	 * Scales down only when the image is wider or taller than dimension; smaller images are
	 * returned as they are.
	 */
	private BufferedImage fitImage(BufferedImage image, Dimension dimension) {
		
		if (image == null)
			return null;		

		// adjust the image
		BufferedImage result = image;
		if (dimension.width < image.getWidth() || dimension.height < image.getHeight())
			result = ImageUtils.scaleToFit(image, dimension.width, dimension.height);
		return result;
	}
	
	/**
	 * Fits width by height into a box after turning the box to match the image: when one is
	 * landscape and the other portrait, the box sides swap. Sizes strictly inside the box are
	 * kept. Example: 400x300 into 100x100 gives ratio 1.33, so height = (int)(100 / 1.33) = 75,
	 * result 100x75.
	 */
	private Dimension fitDimension(int width, int height, int maxWidth, int maxHeight) {
		
		// ratio
		double ratio = (double) width / (double) height;
		double maxRatio = (double) maxWidth / (double) maxHeight;
		if (((ratio >= 1) && (maxRatio < 1)) || ((ratio < 1) && (maxRatio >= 1))) {
			int tmp = maxWidth;
			maxWidth = maxHeight;
			maxHeight = tmp;
		}
			
		// choose largest one
		if (width < maxWidth && height < maxHeight)
			return new Dimension(width, height);
		else {
			if (ratio >= 1) maxHeight = (int) (maxWidth / ratio);
			else maxWidth = (int) (ratio * maxHeight);
		}
		return new Dimension(maxWidth, maxHeight);
	}
	
	/**
	 * Computes the output size without decoding pixels: the header size, or the crop size when the
	 * file has edits, scaled to the width and height settings. Example: 4000x3000 to 800x600 gives
	 * factor 4000 / 800 = 5, so 800x600, and fitRatio 1 leaves it. Percent mode with 50 and 50
	 * turns 2000x1000 into a 1000x500 target.
	 */
	private Dimension readDimension(File sourceFile) throws IOException {		
		// The image stream does not close the stream it reads from, so both are closed.
		FileInputStream source = new FileInputStream(sourceFile);
		ImageInputStream in = ImageIO.createImageInputStream(new BufferedInputStream(source));

		// Throws NoSuchElementException when no reader fits, which processFiles catches.
		this.imageReader = ImageIO.getImageReaders(in).next();
		this.imageReader.setInput(in);
		
		// check dimension
		int originalX = this.imageReader.getWidth(0);
		int originalY = this.imageReader.getHeight(0);
		this.imageReader.dispose();
		in.close();
		source.close();
		Dimension preparedSize = new Dimension();
		if (AfeloProperties.getInstance().getFileMap().containsKey(sourceFile))
		{
			ImageEditState state = AfeloProperties.getInstance().getFileMap().get(sourceFile);
			// A file with an edit state uses its crop size; an odd rotation count swaps the sides,
			// since each rotation step turns the image by 90 degrees.
			originalX = state.getCropRect().width;
			originalY = state.getCropRect().height;
			if (state.getRotation() % 2 != 0) {
				originalX = state.getCropRect().height;
				originalY = state.getCropRect().width;
			}
		}
		
		int targetX = Integer.parseInt(AfeloProperties.getInstance().getProperty("width"));
		int targetY = Integer.parseInt(AfeloProperties.getInstance().getProperty("height"));			
		if (AfeloProperties.getInstance().getProperty("percent") != null && AfeloProperties.getInstance().getProperty("percent").equals("TRUE")) {
			targetX = (int) (originalX * (((double) targetX) / 100));
			targetY = (int) (originalY * (((double) targetY) / 100));
		}
		
		// calculate reduction
		int requiredSizeOriginal = Math.max(originalX, originalY);
		int requiredSizeRead = Math.max(targetX, targetY);
		// Integer division, so the factor rounds down: 3000 wide to 1000 gives 3, but 2500 to 1000
		// gives 2 and 1250, which fitRatio 1.25 then brings to 1000.
		int factor = requiredSizeRead >= requiredSizeOriginal ? 1 : requiredSizeOriginal / requiredSizeRead;
		preparedSize.width = originalX / factor;
		preparedSize.height = originalY / factor;	
		double fitRatio = (double) Math.max(preparedSize.width, preparedSize.height) / (double) Math.max(targetX, targetY);
		if (fitRatio > 1) {
			preparedSize.width = (int) Math.floor(preparedSize.width / fitRatio);
			preparedSize.height = (int) Math.floor(preparedSize.height / fitRatio);
		}
		return preparedSize;
	}	
	/**
	 * Same size calculation as readDimension, written into the caller's preparedSize. It then
	 * decodes the image, limited to the crop region if one is set, applies the colour edits, and
	 * rotates in 90 degree steps. The decode reads the full resolution of that region;
	 * preparedSize only tells the caller the final size.
	 */
	private BufferedImage readScaledImage(File sourceFile, Dimension preparedSize) throws IOException {		
		FileInputStream source = new FileInputStream(sourceFile);
		ImageInputStream in = ImageIO.createImageInputStream(new BufferedInputStream(source));
		
		this.imageReader = ImageIO.getImageReaders(in).next();
		this.imageReader.setInput(in);
		
		// check dimension
		int originalX = this.imageReader.getWidth(0);
		int originalY = this.imageReader.getHeight(0);
		
		if (AfeloProperties.getInstance().getFileMap().containsKey(sourceFile)) {
			ImageEditState state = AfeloProperties.getInstance().getFileMap().get(sourceFile);
			originalX = state.getCropRect().width;
			originalY = state.getCropRect().height;
			if (state.getRotation() % 2 != 0){
				originalX = state.getCropRect().height;
				originalY = state.getCropRect().width;
			}
		}
		
		int targetX = Integer.parseInt(AfeloProperties.getInstance().getProperty("width"));
		int targetY = Integer.parseInt(AfeloProperties.getInstance().getProperty("height"));			
		if (AfeloProperties.getInstance().getProperty("percent") != null && AfeloProperties.getInstance().getProperty("percent").equals("TRUE")) {
			targetX = (int) (originalX * (((double) targetX) / 100));
			targetY = (int) (originalY * (((double) targetY) / 100));
		}
		
		// calculate reduction
		int requiredSizeOriginal = Math.max(originalX, originalY);
		int requiredSizeRead = Math.max(targetX, targetY);
		int factor = requiredSizeRead >= requiredSizeOriginal ? 1 : requiredSizeOriginal / requiredSizeRead;
		preparedSize.width = originalX / factor;
		preparedSize.height = originalY / factor;	
		double fitRatio = (double) Math.max(preparedSize.width, preparedSize.height) / (double) Math.max(targetX, targetY);
		if (fitRatio > 1) {
			preparedSize.width = (int) Math.floor(preparedSize.width / fitRatio);
			preparedSize.height = (int) Math.floor(preparedSize.height / fitRatio);
		}


		// prepare reading
		ImageReadParam imageReaderParam = this.imageReader.getDefaultReadParam();
		// The read is limited to the crop rectangle, so cropping happens during decoding.
		if (AfeloProperties.getInstance().getFileMap().containsKey(sourceFile)) imageReaderParam.setSourceRegion(AfeloProperties.getInstance().getFileMap().get(sourceFile).getCropRect());

		// read
		this.imageReader.addIIOReadProgressListener(this);
		BufferedImage originalImage = this.imageReader.read(0, imageReaderParam);
		this.imageReader.removeAllIIOReadProgressListeners();
		
		// clean and close
		this.imageReader.dispose();
		in.flush();
		in.close();
		source.close();

		// apply the edits and rotate the image
		if (AfeloProperties.getInstance().getFileMap().containsKey(sourceFile)) {
			ImageEditState state = AfeloProperties.getInstance().getFileMap().get(sourceFile);
					
			// image edits
			originalImage = ImageUtils.adjustBrightness(originalImage, state.getBrightness()/100.0f);
			originalImage = ImageUtils.adjustContrast(originalImage, state.getContrast());
			originalImage = ImageUtils.shiftHue(originalImage, state.getHue()/200.0f);
			originalImage = ImageUtils.adjustSaturation(originalImage, state.getSaturation()/100.0f);  
			
			int counter = 0;
			// One counter-clockwise quarter turn per rotation step.
			while (counter++ < state.getRotation()) {
					AffineTransform  tx = AffineTransform.getRotateInstance(Math.toRadians(-90), (double) originalImage.getWidth()/2,  (double) originalImage.getHeight()/2);
					AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
					Rectangle2D rect = op.getBounds2D(originalImage);
					// The transform is rebuilt after shifting by the rotated bounds so the result
					// is drawn inside the new image.
					tx.translate(-rect.getX(), rect.getY());
					op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
					BufferedImage fixed = op.filter(originalImage, null);
					// Each turn is redrawn onto an opaque RGB image, so any alpha channel is
					// dropped.
					BufferedImage rotated = new BufferedImage(fixed.getWidth(), fixed.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = rotated.createGraphics();
					g.drawImage(fixed, 0, 0, null);
					originalImage = rotated;
			}
			return originalImage;
		}
		return originalImage;
	}
	
	/**
	 * GIFs go through GifEncoder with a comment and interlacing. Every other format is written by
	 * the ImageWriter that matches the source's reader, so the output keeps the source format
	 * whatever the target name says.
	 */
	private void writeImage(File sourceFile, File target, BufferedImage image) throws IOException {

		if (sourceFile.getName().endsWith(".gif") || sourceFile.getName().endsWith(".GIF")) {
			
			// load input stream
			GifEncoder maker;		 
			try { maker = new GifEncoder(image); }
			catch (Exception e) { maker = new GifEncoder(toAwtImage(image)); }			
			// save gif
			maker.setComment("Created with Olefa Paint");
			maker.getFrame(0).setInterlaced(true);
			maker.encode(new FileOutputStream(target));
			return;		
		} 

		// prepare writing
		ImageReader reader = ImageIO.getImageReaders(ImageIO.createImageInputStream(sourceFile)).next();
		ImageOutputStream outputStream = ImageIO.createImageOutputStream(target);
		ImageWriter imageWriter = ImageIO.getImageWriter(reader);
		// Write progress goes to fileProgress through imageProgress(ImageWriter, float).
		imageWriter.addIIOWriteProgressListener(this);
		imageWriter.setOutput(outputStream);

		// write the image and clean
		imageWriter.write(image);
		imageWriter.dispose();
		outputStream.close();
	}
	/**
	 * Converts the image into an AWT image with a reduced color palette,
	 * used when the GIF encoder does not accept the buffered image.
	 */
	public static Image toAwtImage(BufferedImage rendered) throws IOException {       
		// Create an ImageFilter which reduces the number
		// of colors in the image.
		ImageFilter idx = new ImageFilter(rendered, rendered.getWidth(), rendered.getHeight());
		// The palette is built from the whole image before any pixel is mapped to it.
		idx.buildPalette();

		// Get the image as a one dimensional array of RGB values.
		int width = rendered.getWidth();
		int height = rendered.getHeight();
		int[] rgb = new int[width*height];
		PixelGrabber grabber = new PixelGrabber(
				rendered, 0, 0, width, height, rgb, 0, width);
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {}
		// Only an abort flag throws; an interrupted grab is ignored and the pixels read so far are
		// used.
		if ( (grabber.getStatus() & ImageObserver.ABORT) != 0 ) {
			throw new IOException("Image pixel grab aborted or errored");
		}

		// Use the ImageFilter.mapColor() method to reduce the
		// image to the reduced color representation.
		for (int ii=0; ii<width*height; ii++) {
			rgb[ii] = idx.mapColor(rgb[ii]);
		}

		// Construct an AWT Image from the one dimensional
		// array of reduced RGB values.
		Component comp = new Component() {};
		Image image =
			comp.createImage( new MemoryImageSource(
					width, height, rgb, 0, width));
		return image;
	}
	
	/**
	 * Scales the decoded image into the 100 by 100 box when both sides exceed 100, otherwise uses
	 * it as it is, and shows the result in the preview panel. Opaque images go through
	 * ImageUtils.scaleImage with separate x and y factors, such as 0.25 and 0.25 for 400x300 to
	 * 100x75; others are drawn onto an RGB image.
	 */
	private BufferedImage createPreview(BufferedImage fullSize, File thumbnail) throws Exception {
		BufferedImage preview = fullSize;
		if (fullSize.getWidth() > THUMBNAIL_WIDTH && fullSize.getHeight() > THUMBNAIL_HEIGHT) {

			Dimension previewDimension = fitDimension(fullSize.getWidth(), fullSize.getHeight(), THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
			double height = previewDimension.getHeight();
			double width = previewDimension.getWidth();		

			// scale
			if (fullSize.getColorModel().getTransparency() == Transparency.OPAQUE) {
				try {
					preview = ImageUtils.scaleImage(fullSize, width / fullSize.getWidth(), height / fullSize.getHeight());
				}
				catch (Exception e) {
					this.thumbnailFailed = true;
					return null;
				}
			}
			else {
				preview = new BufferedImage(previewDimension.width, previewDimension.height, BufferedImage.TYPE_INT_RGB);
				preview.getGraphics().setColor(Color.WHITE);
				preview.getGraphics().fillRect(0, 0, preview.getWidth(), preview.getHeight());
				preview.getGraphics().drawImage(fullSize, 0, 0, preview.getWidth(), preview.getHeight(), 0, 0, fullSize.getWidth(), fullSize.getHeight(), null);
			}
		}
		
		// set preview image
		previewPanel.setImage(preview);
		previewPanel.repaint();
		return preview;
	}
	
	/**
	 * Derives one thumbnail path per target: the target folder plus "tn_" plus the base name plus
	 * ".jpg". Off Windows "/out/a.png" gives "/out/tn_a.jpg"; on Windows the name from FileUtils
	 * loses its first character and is sanitized.
	 */
	private File[] buildThumbnailFiles(File[] targetFiles) {
		
		// check	
		if (targetFiles == null) return new File[0];

		// build thumbnail file names
		File[] thumbnailFiles = new File[targetFiles.length];
		for (int i = 0; i < thumbnailFiles.length; i++) {	
			String imageName = "";
			if (FileUtils.isWindows()) { // image name for windows
				int fileNameLength = FileUtils.getFileNameFromPath(targetFiles[i].toString()).length();
				imageName = FileUtils.getFileNameFromPath(targetFiles[i].toString()).substring(1, fileNameLength);
				imageName = FileUtils.sanitizeFileName(imageName, true);
			}
			else {// image name for other operating systems 
				imageName = targetFiles[i].getName().substring(0, targetFiles[i].getName().lastIndexOf("."));
			}				
			thumbnailFiles[i] = new File(new StringBuilder(targetFiles[i].getParentFile().getAbsolutePath()).append(System.getProperty("file.separator")).append("tn_").append(imageName).append(".jpg").toString());			
		}
		return thumbnailFiles;		
	}
	
	/**
	 * Chooses the output folder and one target file per source. Local targets with a folder use
	 * it, creating one level if needed; all others get a temp folder from FileUtils. The extension
	 * is lowercased, and for network targets spaces and dots in the base name become underscores:
	 * "My Photo.v2.JPG" gives "My_Photo_v2.jpg".
	 */
	private File[] buildOutputFiles(File[] sourceFiles) throws IOException {
		
		// check
		if (sourceFiles.length <= 0) 
			return new File[0];
		
		// get or create target directory
		File targetDirectory = null; 
		if (AfeloProperties.getInstance().getProperty("target").equals("local") && AfeloProperties.getInstance().getProperty("target directory") != null) {
			targetDirectory = new File(AfeloProperties.getInstance().getProperty("target directory"));
			targetDirectory.mkdir();
		}
		else
			targetDirectory = FileUtils.createTempDirectory();
		
		// build target file names
		File[] targetFiles = new File[sourceFiles.length];
		for (int i = 0; i < targetFiles.length; i++) {	
			String filesName = sourceFiles[i].getName().substring(0, sourceFiles[i].getName().lastIndexOf("."));
			String filesExtension = sourceFiles[i].getName().substring(sourceFiles[i].getName().lastIndexOf(".")).toLowerCase();		
			
			if (AfeloProperties.getInstance().getProperty("target").equals("network"))  {				
				filesName = filesName.replace(" ", "_").replace(".", "_");
			}
			
			String idSuffix = "";
			if (i < 9) idSuffix += "0";
			if (i < 99) idSuffix += "0";
			idSuffix = new StringBuilder(idSuffix).append(i+1).toString();
			
			// build target
			if (AfeloProperties.getInstance().getProperty("file_name") == null)
				targetFiles[i] = new File(targetDirectory, new StringBuilder(filesName).append(filesExtension).toString());
			else
				targetFiles[i] = new File(targetDirectory, new StringBuilder(buildFileName(i)).append(filesExtension).toString());
		}
		return targetFiles;		
	}
	
	/**
	 * Builds a name from the file_name setting, today's date as YYYYMMDD and a three-digit number
	 * from index+1: index 0 gives "001", 9 gives "010", 99 gives "100". name_scheme "dn" gives
	 * date_number, "dnn" date_name_number, "ndn" name_date_number, and anything else name_number.
	 */
	private String buildFileName(int index) {
		// build the id suffix
		String idSuffix = "";
		if (index < 9) idSuffix += "0";
		if (index < 99) idSuffix += "0";
		idSuffix = new StringBuilder(idSuffix).append(index+1).toString();
		
		// get current date and build it's suffix
		Calendar cal = new GregorianCalendar();
		StringBuffer dateSuffixBuffer = new StringBuffer();
		dateSuffixBuffer.append(cal.get(Calendar.YEAR));
		// Month and day are padded to two digits so names sort by date.
		if ((cal.get(Calendar.MONTH) + 1) < 10)		
			dateSuffixBuffer.append(new StringBuilder("0").append(cal.get(Calendar.MONTH) + 1).toString());
		else
			dateSuffixBuffer.append(cal.get(Calendar.MONTH) + 1);
		
		if (cal.get(Calendar.DAY_OF_MONTH) < 10)
			dateSuffixBuffer.append(new StringBuilder("0").append(cal.get(Calendar.DAY_OF_MONTH)).toString());
		else
			dateSuffixBuffer.append(cal.get(Calendar.DAY_OF_MONTH));

		String dateSuffix = dateSuffixBuffer.toString();
		String name = AfeloProperties.getInstance().getProperty("file_name");
		
		if (AfeloProperties.getInstance().getProperty("target").equals("network"))  {				
			name.replaceAll(" ", "_").replaceAll(".", "_");
		}
		
		// construct the name
		if (AfeloProperties.getInstance().getProperty("name_scheme") != null && AfeloProperties.getInstance().getProperty("name_scheme").equals("dn"))
			return new StringBuilder(dateSuffix).append("_").append(idSuffix).toString();
		else if (AfeloProperties.getInstance().getProperty("name_scheme") != null && AfeloProperties.getInstance().getProperty("name_scheme").equals("dnn"))
			return new StringBuilder(dateSuffix).append("_").append(name).append("_").append(idSuffix).toString();
		else if (AfeloProperties.getInstance().getProperty("name_scheme") != null && AfeloProperties.getInstance().getProperty("name_scheme").equals("ndn"))
			return new StringBuilder(name).append("_").append(dateSuffix).append("_").append(idSuffix).toString();
		else
			return new StringBuilder(name).append("_").append(idSuffix).toString();
	}
	
	/* ## Swing Build Methods ##################################### */
	
	private JPanel buildPanel() {
		
		// initiate components
		this.currentFileLabel = new JLabel("", JLabel.LEFT);
		this.overallProgress = new JProgressBar(0, 100);
		this.fileProgress = new JProgressBar(0, 100);
		this.overallProgress.setValue(0);
		this.fileProgress.setValue(0);
		this.renamePanel = new RenamePanel();
		this.previewPanel = new PreviewPanel();
		
		// build the layout
		JPanel panel = new JPanel();
		panel.setOpaque(false);			
		JLabel overallTitle = new JLabel(AfeloProperties.translate("img-04-0001"), JLabel.RIGHT);
		JLabel fileTitle = new JLabel(AfeloProperties.translate("img-04-0002"), JLabel.RIGHT);
		JLabel currentFileTitle = new JLabel(AfeloProperties.translate("img-04-0003"), JLabel.RIGHT);
		
		// Seven columns and ten rows; column 4 and row 9 are 100 pixels, which fits the preview
		// panel at (4,9).
		FormLayout layout = new FormLayout(
				new StringBuilder("FILL:20PX:NONE,").append("FILL:DEFAULT:NONE,").append("FILL:10PX:NONE,").append("FILL:100PX:NONE,").append("FILL:DEFAULT:NONE,").append("CENTER:DEFAULT:GROW(1.0),").append("FILL:20PX:NONE").toString(),
				new StringBuilder("CENTER:DEFAULT:NONE,").append("CENTER:DEFAULT:GROW(1.0),").append("CENTER:20PX:NONE,").append("CENTER:DEFAULT:NONE,").append("CENTER:10PX:NONE,").append("CENTER:DEFAULT:NONE,").append("CENTER:20PX:NONE,").append("CENTER:DEFAULT:NONE,").append("CENTER:100PX:NONE,").append("CENTER:20PX:NONE").toString());
		CellConstraints constraints = new CellConstraints();
		panel.setLayout(layout);
		panel.add(overallTitle, constraints.xy(2,4));
		panel.add(fileTitle, constraints.xy(2,6));
		panel.add(currentFileTitle, new CellConstraints(2,8,1,1,CellConstraints.DEFAULT,CellConstraints.TOP));
		panel.add(currentFileLabel, constraints.xywh(5,8,2,1));
		panel.add(fileProgress, constraints.xywh(4,6,3,1));
		panel.add(overallProgress, constraints.xywh(4,4,3,1));
		panel.add(previewPanel, constraints.xy(4,9));	
		// The rename panel shares row 9 with the preview and stays hidden until a name is asked
		// for.
		panel.add(renamePanel, constraints.xy(6,9));
		return panel;
	}
	
	/**
	 * Lets the processing thread ask for a file name inline. showRename blocks that thread until
	 * one of the listeners, which run on the Swing event thread, clears waiting.
	 */
	private class RenamePanel extends JPanel {

		/* ## Fields ############################################## */
		
		private volatile boolean waiting;
		private JTextField nameField;
		/**
		 * Once set, later requests return the last entered name without showing the panel.
		 */
		private boolean applyAll;
		
		/* ## Public Methods ###################################### */
		
		public RenamePanel() {
			this.nameField = new JTextField();
			this.waiting = false;
			this.applyAll = false;
			buildLayout();
			setVisible(false);
		}
		
		/* ## Swing Build Methods ################################## */
		
		private void buildLayout() {
			setOpaque(false);
			JPanel panel = new JPanel(new BorderLayout());
			panel.setOpaque(false);
			panel.add(BorderLayout.WEST, new JLabel(AfeloProperties.translate("img-04-0004"), JLabel.RIGHT));
			nameField.setColumns(30);
			nameField.addActionListener(new ActionListener() {
				// Pressing Enter in the field accepts the name, as the first button does.
				public void actionPerformed(ActionEvent e) { waiting = false; }
			});
			panel.add(BorderLayout.CENTER, nameField);
			JPanel buttons = new JPanel();
			buttons.setOpaque(false);
			buttons.add(new JButton(new AbstractAction(AfeloProperties.translate("b-0003")) { public void actionPerformed(ActionEvent e) { waiting = false; }}));
			// Accepts the name and makes it apply to all later files.
			buttons.add(new JButton(new AbstractAction(AfeloProperties.translate("img-04-0005")) { public void actionPerformed(ActionEvent e) { waiting = false; applyAll = true; }}));
			panel.add(BorderLayout.SOUTH, buttons);
			add(panel);
		}
		
		/* ## Public Methods ###################################### */
		
		/**
		 * Requests a new name.
		 * 
		 * @param name the original name
		 *  
		 * @return the entered name, or the previously entered one once it applies to all files
		 */
		public String showRename(String name) {
			if (applyAll) {
			 	// On Windows the stored name is sanitized; the first entry is returned
			 	// unsanitized.
			 	return (FileUtils.isWindows()) ? FileUtils.sanitizeFileName(nameField.getText(), false) : nameField.getText();
			}
			setVisible(true);
			this.nameField.setText(name);
			this.nameField.setSelectionStart(0);
			// The whole suggested name is selected so typing replaces it.
			this.nameField.setSelectionEnd(name.length());
			this.nameField.grabFocus();
			this.waiting = true;
			// Spins until a listener clears the flag; setVisible and the text read follow only
			// after that.
			while (this.waiting) { /* waiting, waiting, ... */ }
			setVisible(false);
			return this.nameField.getText();
		}

	}

	
	/**
	 * Paints one image at its own size from the top-left corner, with no scaling.
	 */
	private class PreviewPanel extends JPanel {
	
		/* ## Fields ############################################## */
		
		// the image for display
		private Image image;
		
		/* ## Public Methods ###################################### */
		
		public PreviewPanel() {
			setOpaque(false);
			setPreferredSize(new Dimension(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
		}
		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (image != null)
				g.drawImage(image, 0, 0, null);
		}
		
		public void setImage(Image image) {
			// The old BufferedImage is flushed only after the new one is in place, so paint never
			// sees a flushed image.
			if (this.image instanceof BufferedImage) {
				BufferedImage buffered = (BufferedImage) this.image;
				this.image = image;
				buffered.flush();
			}
			else
				this.image = image;
		}
	
	}

	/* ## Swing File Upload Methods ############################## */

	private class UploadFilePart extends FilePartSource {

		/* ## Fields ############################################## */
		
		private File file;
		private boolean firstHalf;

		/* ## Public Methods ###################################### */
		
		public UploadFilePart(File file, boolean firstHalf) throws FileNotFoundException {
			super(file);
			this.file = file;
			this.firstHalf = firstHalf;
		}
		
		@Override
		public InputStream createInputStream() throws IOException {
			// A new counting stream each time the part asks for one.
			return new ProgressInputStream(this.file, this.firstHalf);
		}
	}
	
	/**
	 * FileInputStream that adds each read's count and reports the share of the file length read so
	 * far.
	 */
	private class ProgressInputStream extends FileInputStream {

		/* ## Fields ############################################## */
		
		private long totalLength;
		private int bytesRead = 0;
		private boolean firstHalf;
				
		/* ## Public Methods ###################################### */
		
		public ProgressInputStream(File file, boolean firstHalf) throws FileNotFoundException {
			super(file);
			// Length taken when opened; the progress fraction is measured against it.
			this.totalLength = file.length();
			this.firstHalf = firstHalf;
		}
		
		@Override
		public int read() throws IOException {
			int count = super.read();
			bytesRead += count;
			reportProgress((float) bytesRead / (float) totalLength);
			return count;
		}
		
		@Override
		public int read(byte[] data, int start, int length) throws IOException {
			int count = super.read(data, start, length);
			bytesRead += count;
			reportProgress((float) bytesRead / (float) totalLength);
			return count;
		}
		
		@Override
		public int read(byte[] data) throws IOException {
			int count = super.read(data);
			bytesRead += count;
			reportProgress((float) bytesRead / (float) totalLength);
			return count;
		}
		
		/**
		 * firstHalf maps the fraction to 50..75, otherwise to 75..100. Example: half read with
		 * firstHalf false gives 75 + round(12.5) = 88.
		 */
		public void reportProgress(float progress) {
			if (this.firstHalf) {
				fileProgress.setValue(50 + Math.round((100 * progress)/4));
			}
			else fileProgress.setValue(75 + Math.round((100 * progress)/4));
			fileProgress.repaint();
		}
	}
	
	/* ## Progress Methods ####################################### */

	/**
	 * Reports the progress of writing the image
	 * 
	 * @see javax.imageio.event.IIOWriteProgressListener#imageProgress(javax.imageio.ImageWriter, float)
	 */
	public void imageProgress(ImageWriter writer, float progress) {
		if (AfeloProperties.getInstance().getProperty("target") != null && AfeloProperties.getInstance().getProperty("target").equals("network")) {
			fileProgress.setValue(25+Math.round(progress/4));
			fileProgress.repaint();
		}
		else {
			fileProgress.setValue(50+Math.round(progress/2));
			fileProgress.repaint();
		}
	}

	public void imageStarted(ImageWriter writer, int imageIndex) { }
	
	public void imageComplete(ImageWriter writer) { }
	
	public void thumbnailStarted(ImageWriter writer, int imageIndex, int thumbnailIndex) { }
	
	public void thumbnailProgress(ImageWriter writer, float progress) { }
	
	public void thumbnailComplete(ImageWriter writer) { }
	
	public void writeAborted(ImageWriter writer) { }

	/**
	 * Reports the progress of reading the image. 
	 * 
	 * @see javax.imageio.event.IIOReadProgressListener#imageProgress(javax.imageio.ImageReader, float)
	 */
	public void imageProgress(ImageReader source, float progress) {
		if (AfeloProperties.getInstance().getProperty("target") != null && AfeloProperties.getInstance().getProperty("target").equals("network")) {
			fileProgress.setValue(Math.round(progress/4));
			fileProgress.repaint();
		}
		else {
			fileProgress.setValue(Math.round(progress/2));
			fileProgress.repaint();
		}
	}
	
	public void sequenceStarted(ImageReader source, int minIndex) { }
	
	public void sequenceComplete(ImageReader source) { }

	
	public void imageStarted(ImageReader source, int imageIndex) { }
	
	public void imageComplete(ImageReader source) { }
	
	public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) { }
	
	public void thumbnailProgress(ImageReader source, float progress) { }
	
	public void thumbnailComplete(ImageReader source) { }
	
	public void readAborted(ImageReader source) { }

	
	/* ## Misc ################################################### */
	
	/**
	 * Cancels the processing thread
	 */
	public void cancel() {
		this.cancelled = true;
		owner.setTitle(AfeloProperties.translate("err-0013"));
		new Thread(new Runnable() { public void run() {
			if (processingThread != null && processingThread.isAlive())
				processingThread.stop();		
		}}).start();
		setHelpText("");
		for (int i = 0; i < getContent().getComponentCount(); i++)
			 if (!(getContent().getComponent(i) instanceof ClickableLabel))
				getContent().getComponent(i).setVisible(false);
		setButtons(new JButton[] { retryButton, exitButton });
	}
	
	/**
	 * Asks for a new name only when separate_name is "true" in any case, and makes it unique in
	 * the target folder by adding _1, _2 and so on: "beach.jpg" existing gives "beach_1.jpg". The
	 * thumbnail path is rebuilt from the final name.
	 */
	private void assignSeparateNames(File[] targetFiles, File[] thumbnailFiles, int index) {
		// check whether special names are wished...
		if (AfeloProperties.getInstance().getProperty("separate_name") != null && AfeloProperties.getInstance().getProperty("separate_name").equalsIgnoreCase("true")) {
			
			if (FileUtils.isWindows()) {
				String targetName = targetFiles[index].getName();
				String extension = targetName.substring(targetName.lastIndexOf("."));
				String imageName = renamePanel.showRename(targetName.substring(0, targetName.lastIndexOf(".")));					
				targetFiles[index] = new File(targetFiles[index].getParentFile(), new StringBuilder(String.valueOf(imageName)).append(extension).toString());
				int num = 1;
				while (targetFiles[index].exists()) { // check if name already exists & make it unique if necessary
					targetFiles[index] = new File(targetFiles[index].getParentFile(), new StringBuilder(String.valueOf(imageName)).append("_").append(num++).append(extension).toString());					
				}

				String targetName2 = targetFiles[index].getName();
				// Tells processFiles to use tempName for the working copy instead of deriving one
				// from the source.
				this.nameAssigned = true;
				this.tempName = new StringBuilder(String.valueOf(FileUtils.sanitizeFileName(targetName2, true))).append(extension).toString(); 
				
				// The Windows thumbnail name is built from the sanitized tempName, which still
				// contains the extension.
				thumbnailFiles[index] = new File(targetFiles[index].getParentFile(), new StringBuilder("tn_").append(FileUtils.sanitizeFileName(this.tempName, true)).append(".jpg").toString());				
			}
			else { // other operating systems				
				String targetName = targetFiles[index].getName();
				String extension = targetName.substring(targetName.lastIndexOf("."));
				String imageName = renamePanel.showRename(targetName.substring(0, targetName.lastIndexOf(".")));			
				
				targetFiles[index] = new File(targetFiles[index].getParentFile(), new StringBuilder(String.valueOf(imageName)).append(extension).toString());
				int num = 1;
				while (targetFiles[index].exists()) { // check if name already exists & make it unique if necessary
					targetFiles[index] = new File(targetFiles[index].getParentFile(), new StringBuilder(String.valueOf(imageName)).append("_").append(num++).append(extension).toString());					
				}
		
				String targetName2 = targetFiles[index].getName();
				// Off Windows the thumbnail uses the final base name without its extension.
				thumbnailFiles[index] = new File(targetFiles[index].getParentFile(), new StringBuilder("tn_").append(targetName2.substring(0, targetName2.lastIndexOf("."))).append(".jpg").toString());				
			}		
		}
	}

}
