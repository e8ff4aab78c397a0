/*
 * A Swing panel for browsing folders and picking gif, jpg, jpeg or png files. It shows a row of
 * place shortcuts with a folder-chooser link, a path field, a wrapping list of image files, and a
 * one-row strip of subfolders. Typing a path, clicking a place, opening a subfolder or using the
 * chooser all end in openDirectory. That method sets currentDir, reloads both listings and list
 * models, and rewrites the path field. updateView then marks the matching place and sets the file
 * list border from fileMode and the file count.
 */
package lu.lorvavio.afelo.imaging;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.CellConstraints;
import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.files.FileUtils;
import lu.lorvavio.files.ImageUtils;

public class FileBrowserPanel extends JPanel {
    /**
     * Only files with these extensions are loaded into the file list, through
     * FileUtils.listFilesWithExtensions.
     */
    public static final String[] IMAGE_EXTENSIONS = new String[] {
        "gif", "jpg", "jpeg", "png"
    };

    /**
     * The folder both lists show. Within this class only openDirectory and setCurrentDir assign
     * it, and updateView compares it with each place's folder.
     */
    private File currentDir;
    /**
     * Both arrays are loaded together in openDirectory, and the list models are rebuilt from them.
     * Changing an array alone does not change what is on screen.
     */
    private File[] files, subDirs;
    private DefaultListModel fileListModel, dirListModel;
    private JTextField pathField = new JTextField("");
    private JList fileList, dirList;
    private JComponent dirPanel;
    private FileCellRenderer fileRenderer;
    /**
     * Filled by initPlaces with PlaceButton instances in a platform-specific order, which
     * openDefaultPlace follows.
     */
    private ClickableLabel[] places;

    /**
     * When true, the selection is painted and selecting a file writes its path into the path
     * field. When false, the selection is painted in the plain list background.
     */
    private boolean fileMode;

    /**
     * Created in createFileListPanel, so it stays null until buildLayout runs.
     */
    private JScrollPane fileScroll;

    /**
     * With a null name, new File throws NullPointerException, which the other constructor catches
     * by opening a default place.
     */
    public FileBrowserPanel() {
        this(null);
    }

    /**
     * fn may name a folder or a file. For a file, openDirectory shows its parent folder.
     */
    public FileBrowserPanel(String fn) {

        // Enter in the path field resolves the typed text to a folder.
        pathField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigateToPathField();
            }
        });

        // initLists creates the models that openDirectory fills. initPlaces must run before
        // openDefaultPlace reads places.
        initLists();
        initPlaces();

        try {
            File f = new File(fn);

            // A missing path, or one under the temp directory, falls back to a default place.
            if(f == null || !f.exists() || FileUtils.isInTempDirectory(f))
                openDefaultPlace();
            else
                openDirectory(f);

        } catch (Exception e) {
            // Also reached when fn is null, because new File(null) throws.
            openDefaultPlace();
        }


        // Must come before buildLayout, because createFileListPanel adds dirPanel.
        createDirectoryPanel();
        buildLayout();
        updateView();
    }

    /**
     * Both modes force single selection. True uses the look-and-feel focus border and selection
     * colour, so the chosen file is visible. False makes the selection colour equal to the list
     * background and re-resolves the path field.
     */
    public void applyFileMode(boolean mode) {

        this.fileMode = mode;
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        if(mode) {
            UIDefaults def = UIManager.getLookAndFeel().getDefaults();
            fileRenderer.setFocusBorder(def.getBorder("List.focusCellHighlightBorder"));
            fileRenderer.setSelectionBackground(def.getColor("List.selectionBackground"));

            this.repaint();
        }
        else {

            UIDefaults def = UIManager.getLookAndFeel().getDefaults();
            fileRenderer.setFocusBorder(null);
            fileRenderer.setSelectionBackground(def.getColor("List.background"));

            // Replaces a file path left in the field by the selection listener with the folder it
            // resolves to, since openDirectory rewrites the field.
            navigateToPathField();
        }

        // Wrapped because initLists calls this before places and fileScroll exist, when updateView
        // throws.
        try {
            updateView();
        } catch (Exception e) {
        }
    }

    /**
     * Tries the text first as given, then relative to the default folder. A folder opens itself,
     * and an existing file opens its parent folder. Text that matches neither reopens currentDir,
     * which resets the field. E.g. with default folder /home/u, typing pics/a.png opens
     * /home/u/pics when that file exists.
     */
    private void navigateToPathField() {
        File newPath = new File(pathField.getText());

        if(newPath.exists() && newPath.isDirectory())
            openDirectory(newPath);
        else if(newPath.exists() && !newPath.isDirectory())
            openDirectory(newPath.getParentFile());
        else {
            newPath = new File(FileUtils.getDefaultFolder().getAbsolutePath() + System.getProperty("file.separator") + pathField.getText());

            if (newPath.exists() && newPath.isDirectory())
                openDirectory(newPath);
            else if (newPath.exists() && !newPath.isDirectory())
                openDirectory(newPath.getParentFile());
            else
                openDirectory(currentDir);
        }
    }

    /**
     * Opens the first place whose folder has at least one subfolder, or the last place if none has
     * any. E.g. on Windows, with no subfolders in Pictures but some on the Desktop, the Desktop
     * opens.
     */
    private void openDefaultPlace() {
        DirectoryFilter filter = new DirectoryFilter();

        for(int i = 0; i < places.length; i++) {
            // listFiles returns null for a place that is no longer a folder or cannot be read; it
            // counts as one without subfolders.
            File[] dirs = ((PlaceButton)places[i]).getFile().listFiles(filter);
            if ((dirs != null && dirs.length > 0) || i == places.length - 1) {
                openDirectory(((PlaceButton)places[i]).getFile());

                return;
            }
        }
    }

    /**
     * Accepts a folder or a file, and shows the parent folder for a file. In file mode that file
     * is then selected by matching its absolute path against the model entries. The wait cursor
     * stays up while both listings are read.
     */
    private void openDirectory(File f) {

        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        currentDir = f.isDirectory() ? f : f.getParentFile();

        files = FileUtils.listFilesWithExtensions(currentDir, IMAGE_EXTENSIONS);
        subDirs = FileUtils.listSubdirectories(currentDir);

        refreshFileList();
        refreshDirList();
        updatePathField();

        // Skipped while the panel is not yet displayable, as in the call made from the constructor
        // before the layout exists.
        if (this.isDisplayable())
            updateView();

        if(fileMode && !f.isDirectory()) {
            for (int i = 0; i < fileListModel.size(); i++) {
                File cmp = (File)fileListModel.get(i);

                if (cmp.getAbsolutePath().equals(f.getAbsolutePath())) {
                    fileList.setSelectedValue(cmp, true);

                    break;
                }
            }
        }

        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Writes the absolute path first, then shortens it in place when it lies under the default
     * folder.
     */
    private void updatePathField() {
        pathField.setText(currentDir.getAbsolutePath());

        // Shows paths under the default folder relative to it; +1 drops the separator. E.g.
        // /home/u/pics becomes "pics", while /home/u itself and a sibling such as /home/u-old stay
        // absolute.
        if(pathField.getText().startsWith(FileUtils.getDefaultFolder().getAbsolutePath() + System.getProperty("file.separator")) && !currentDir.equals(FileUtils.getDefaultFolder()))
            pathField.setText(currentDir.getAbsolutePath().substring(FileUtils.getDefaultFolder().getAbsolutePath().length() + 1));
    }

    /**
     * Clearing and each addElement fire the model listener, so updateView runs once per change.
     */
    private void refreshFileList() {
        fileListModel.clear();

        for(int i = 0; i < files.length; i++)
            fileListModel.addElement(files[i]);
    }

    /**
     * Lists ".." for the parent when there is one, then the folders. Folders with subfolders are
     * inserted at c, so they keep their relative order ahead of leaf folders. E.g. subDirs A
     * (leaf), B and C (with subfolders) under /x give .., B, C, A.
     */
    private void refreshDirList() {
        dirListModel.clear();

        int c = 0;
        if(currentDir.getParentFile() != null) {
            dirListModel.addElement(new NamedFile(currentDir.getParentFile(), ".."));
            c = 1;
        }

        // folders that contain subfolders are listed first
        for(int i = 0; i <subDirs.length; i++)
            try {
                if(subDirs[i].listFiles(new DirectoryFilter()).length > 0)
                    dirListModel.add(c++, new NamedFile(subDirs[i], subDirs[i].getName()));
                else
                    dirListModel.addElement(new NamedFile(subDirs[i], subDirs[i].getName()));
            } catch (Exception e) {
                // listFiles returns null for an unreadable folder. The resulting
                // NullPointerException files it with the leaf folders.
                dirListModel.addElement(new NamedFile(subDirs[i], subDirs[i].getName()));
            }
    }

    /**
     * The place equal to currentDir turns black and every other place turns gray. The condition
     * below reduces to fileMode or an empty list. So the focus border appears only outside file
     * mode when at least one file is listed.
     */
    private void updateView() {
        for(int i = 0; i < places.length; i++) {
            if(currentDir.equals(((PlaceButton)places[i]).getFile()))
                places[i].setNormalColor(Color.BLACK);
            else
                places[i].setNormalColor(Color.GRAY);

            places[i].repaint();
        }

        if(fileMode || (!fileMode && fileListModel.size() <= 0))
            fileScroll.setBorder(null);
        else
            fileScroll.setBorder(UIManager.getLookAndFeel().getDefaults().getBorder("List.focusCellHighlightBorder"));

        this.repaint();
    }

    private void buildLayout() {
        this.setOpaque(false);

        // Four columns: 20px margins on each side, a label column, and a growing content column.
        // Rows: places in row 2, path field in row 4, and the growing file area in row 6, with
        // fixed gaps between.
        FormLayout layout = new FormLayout("FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(1.0),FILL:20PX:NONE",
                                                     "CENTER:10PX:NONE,CENTER:DEFAULT:NONE,CENTER:5PX:NONE,CENTER:DEFAULT:NONE,CENTER:10PX:NONE,TOP:DEFAULT:GROW(1.0),CENTER:10PX:NONE");
        CellConstraints ct = new CellConstraints();
        this.setLayout(layout);

        this.add(pathField,                                                                 ct.xy(3, 4));
        this.add(createFileListPanel(),                                                       new CellConstraints(3, 6, 1, 1, CellConstraints.FILL, CellConstraints.FILL));

        this.add(new JLabel(AfeloProperties.translate("img-01-0003"), SwingConstants.RIGHT),   ct.xy(2, 4));

        JLabel changeFolderLabel = new JLabel(AfeloProperties.translate("img-01-0004"), SwingConstants.RIGHT);
        changeFolderLabel.setVerticalAlignment(SwingConstants.TOP);
        this.add(changeFolderLabel,                                                            ct.xy(2, 6));

        this.add(createPlacesPanel(),                                                    ct.xy(3, 2));
    }

    /**
     * Borrows the path field's border so the files and folders read as one box. Row 1 grows for
     * the file list, and row 2 is a fixed 100px strip for dirPanel.
     */
    private JPanel createFileListPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setBorder(pathField.getBorder());

        panel.setLayout(new FormLayout("FILL:DEFAULT:GROW(1.0)",
                                       "FILL:DEFAULT:GROW(1.0),TOP:100PX:NONE"));

        fileScroll = new JScrollPane();
        fileScroll.setBorder(null);
        fileScroll.setViewportView(fileList);
        fileScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        fileScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panel.add(fileScroll,                        new CellConstraints(1, 1, 1, 1, CellConstraints.FILL, CellConstraints.FILL));

        panel.add(dirPanel,                          new CellConstraints(1, 2, 1, 1, CellConstraints.FILL, CellConstraints.FILL));

        return panel;
    }

    /**
     * With HORIZONTAL_WRAP, a visible row count of -1 lets the file list wrap into as many rows as
     * the width needs. The folder list keeps one visible row and scrolls sideways.
     */
    private void initLists() {

        fileListModel = new DefaultListModel();
        // Any change to the file model refreshes places and the border. Exceptions are swallowed
        // because the constructor fills the model before fileScroll exists.
        fileListModel.addListDataListener(new ListDataListener() {

            @Override
            public void intervalAdded(ListDataEvent arg0) {
                try {
                    updateView();
                } catch (Exception e) {
                }
            }

            @Override
            public void intervalRemoved(ListDataEvent arg0) {
                try {
                    updateView();
                } catch (Exception e) {
                }
            }

            @Override
            public void contentsChanged(ListDataEvent arg0) {
                try {
                    updateView();
                } catch (Exception e) {
                }
            }
        });

        dirListModel = new DefaultListModel();

        fileList = new JList(fileListModel);
        fileRenderer = new FileCellRenderer(true, false);
        fileList.setCellRenderer(fileRenderer);
        fileList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        fileList.setVisibleRowCount(-1);
        applyFileMode(true);

        fileList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {

                // Uses the same shortening as updatePathField, then appends the file name. E.g.
                // with default folder /home/u, selecting a.png in /home/u/pics writes pics/a.png,
                // using the platform separator.
                if(fileMode && fileList.getSelectedValue() != null) {
                    String path = currentDir.getAbsolutePath();

                    if(path.startsWith(FileUtils.getDefaultFolder().getAbsolutePath() + System.getProperty("file.separator")) && !currentDir.equals(FileUtils.getDefaultFolder()))
                        path = path.substring(FileUtils.getDefaultFolder().getAbsolutePath().length() + 1);

                    pathField.setText(path + System.getProperty("file.separator") + ((File)fileList.getSelectedValue()).getName());
                }
            }
        });

        dirList = new JList(dirListModel);
        dirList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        FileCellRenderer renderer = new FileCellRenderer(true, true);
        renderer.setFont( new Font("Arial", Font.PLAIN, 10));
        this.dirList.setCellRenderer(renderer);
        dirList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        dirList.setVisibleRowCount(1);
        // A double-click opens the selected entry, and ".." goes to the parent folder.
        dirList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() > 1 && dirList.getSelectedValue() != null)
                    openDirectory((File)dirList.getSelectedValue());
            }
        });
        // Enter does the same as a double-click.
        dirList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent arg0) {
                if(arg0.getKeyCode() == KeyEvent.VK_ENTER && dirList.getSelectedValue() != null)
                    openDirectory((File)dirList.getSelectedValue());
            }
        });
    }

    /**
     * The order decides which place openDefaultPlace tries first: Pictures on Windows, Desktop on
     * Mac, home elsewhere. addPlace skips null folders, so the array can be shorter than the
     * number of calls.
     */
    private void initPlaces() {

        ArrayList<PlaceButton> list = new ArrayList<PlaceButton>();

        if (FileUtils.isWindows()) {
            addPlace(list, FileUtils.getPicturesFolder(), ImageUtils.getIcon("/images/image_small.png"));
            addPlace(list, FileUtils.getDesktopFolder(), ImageUtils.getIcon("/images/desktop.png"));
            addPlace(list, FileUtils.getDefaultFolder(), ImageUtils.getIcon("/images/home.png"));
        } else if (FileUtils.isMac()) {
            addPlace(list, FileUtils.getDesktopFolder(), ImageUtils.getIcon("/images/desktop.png"));
            addPlace(list, FileUtils.getDocumentsFolder(), ImageUtils.getIcon("/images/documents.png"));
            addPlace(list, FileUtils.getPicturesFolder(), ImageUtils.getIcon("/images/image_small.png"));
            addPlace(list, FileUtils.getDefaultFolder(), ImageUtils.getIcon("/images/home.png"));
        } else {
            addPlace(list, FileUtils.getDefaultFolder(), ImageUtils.getIcon("/images/home.png"));
            addPlace(list, FileUtils.getDesktopFolder(), ImageUtils.getIcon("/images/desktop.png"));
            addPlace(list, FileUtils.getDocumentsFolder(), ImageUtils.getIcon("/images/documents.png"));
        }

        places = new PlaceButton[list.size()];

        for(int i = 0; i < places.length; i++)
            places[i] = list.get(i);
    }

    /**
     * Each place label is followed by a two-space spacer, then the search link comes last.
     * BorderLayout.WEST keeps the row at its preferred width on the left.
     */
    private JComponent createPlacesPanel() {
        JPanel outer = new JPanel(new BorderLayout());
        outer.setOpaque(false);
        JPanel panel = new JPanel();
        panel.setOpaque(false);

        for(int i = 0; i < places.length; i++) {
            panel.add(places[i]);

            if(i < places.length)
                panel.add(new JLabel("  "));
        }

        panel.add(createSearchButton());
        outer.add(BorderLayout.WEST, panel);

        return outer;
    }

    /**
     * A folder strip made of a 10px painted header above a borderless scroll of dirList. Its
     * preferred height of 100 matches the fixed row in createFileListPanel.
     */
    private void createDirectoryPanel() {
        dirPanel = new JPanel(new BorderLayout());
        dirPanel.setOpaque(false);

        dirPanel.setPreferredSize(new Dimension(dirPanel.getPreferredSize().width, 100));

        JScrollPane scroll = new JScrollPane(dirList);
        scroll.setBorder(null);

        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics arg0) {
                arg0.setColor(Color.WHITE);
                arg0.fillRect(0, 0, this.getWidth(), this.getHeight());

                // The gray divider, inset 20px on each side, appears under the same condition that
                // removes the file list border in updateView, so only one of the two separators
                // shows.
                if(fileMode || (!fileMode && fileListModel.size() <= 0)) {
                    arg0.setColor(Color.GRAY);
                    arg0.drawLine(20, 3, this.getWidth() - 20, 3);
                }
            }
        };

        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, 10));

        dirPanel.add(BorderLayout.CENTER, scroll);
        dirPanel.add(BorderLayout.NORTH, panel);

    }

    /**
     * The label text is the folder's system display name. The black and gray passed here are the
     * colours updateView switches between.
     */
    private void addPlace(ArrayList<PlaceButton> places, File f, Icon i) {
        if(f == null)
            return;

        places.add(new PlaceButton(f, i, FileSystemView.getFileSystemView().getSystemDisplayName(f), Color.BLACK, Color.GRAY, new JLabel().getFont()));
    }

    /**
     * The dialog starts at currentDir and filters with DirectoryFilter(true). Files are selectable
     * too, so choosing a file opens its parent folder and, in file mode, selects the file.
     */
    private ClickableLabel createSearchButton() {
        return new ClickableLabel(ImageUtils.getIcon("/images/folder_search.png"), AfeloProperties.translate("img-01-0006"), Color.BLACK, Color.GRAY, new JLabel().getFont()) {

            @Override
            public void onClick() {
                JFileChooser chooser = new JFileChooser(currentDir);
                if(!FileUtils.isMac())
                    chooser.setFileView(FileUtils.createFileView());
                chooser.setFileFilter(new DirectoryFilter(true));
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

                if (chooser.showOpenDialog(this.getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION)
                    openDirectory(chooser.getSelectedFile());
            }
        };
    }

    // Inner classes


    private class PlaceButton extends ClickableLabel {

        /**
         * The folder opened on click and compared with currentDir in updateView.
         */
        private File file;

        public PlaceButton(File file, Icon icon, String desc, Color c1, Color c2, Font font) {
            super(icon, desc, c1, c2, font);

            this.file = file;
        }

        @Override
        public void onClick() {
            openDirectory(file);
        }

        public File getFile() {
            return file;
        }
    }

    // Getters/Setters

    public File getCurrentDir() {
        return currentDir;
    }

    /**
     * Only assigns the field. The lists, path field and place colours are not reloaded.
     */
    public void setCurrentDir(File currentDir) {
        this.currentDir = currentDir;
    }

    /**
     * The cast holds because initPlaces creates a PlaceButton[] array.
     */
    public PlaceButton[] getPlaces() {
        return (PlaceButton[]) places;
    }

    public void setPlaces(PlaceButton[] places) {
        this.places = places;
    }

    public DefaultListModel getDirListModel() {
        return dirListModel;
    }

    /**
     * Replaces the field only, while dirList keeps the model it was built with.
     */
    public void setDirListModel(DefaultListModel dirListModel) {
        this.dirListModel = dirListModel;
    }

    public JComponent getDirPanel() {
        return dirPanel;
    }

    public void setDirPanel(JComponent dirPanel) {
        this.dirPanel = dirPanel;
    }

    public File[] getFiles() {
        return files;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    public JList getFileList() {
        return fileList;
    }

    /**
     * The panel keeps showing the list already placed in fileScroll.
     */
    public void setFileList(JList fileList) {
        this.fileList = fileList;
    }

    public DefaultListModel getFileListModel() {
        return fileListModel;
    }

    /**
     * fileList and the listener added in initLists stay on the previous model.
     */
    public void setFileListModel(DefaultListModel fileListModel) {
        this.fileListModel = fileListModel;
    }

    public JTextField getPathField() {
        return pathField;
    }

    /**
     * The field already laid out, with its Enter listener, stays on screen.
     */
    public void setPathField(JTextField pathField) {
        this.pathField = pathField;
    }

    public File[] getSubDirs() {
        return subDirs;
    }

    public void setSubDirs(File[] subDirs) {
        this.subDirs = subDirs;
    }

    public JList getDirList() {
        return dirList;
    }

    public void setDirList(JList dirList) {
        this.dirList = dirList;
    }

    public boolean getFileMode() {
        return this.fileMode;
    }

    /**
     * Unlike applyFileMode, this sets only the flag. Selection mode, renderer colours and the path
     * field are left unchanged.
     */
    public void setFileMode(boolean fileMode) {
        this.fileMode = fileMode;
    }
}
