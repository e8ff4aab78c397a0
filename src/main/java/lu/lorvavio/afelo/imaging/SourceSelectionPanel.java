/*
 * Builds the wizard step where the user picks where processed images go: a new timestamped desktop
 * folder, a local folder, or a saved FTP or HTTP gateway server. A combo box holds one panel per
 * choice. The saved server panels always sit ahead of the fixed local, server-list and entry-list
 * panels, so the entry list stays last. itemStateChanged swaps the selected panel into the content
 * area, clears the per-destination keys on the shared properties and lets the new panel write them
 * again. The upload button is enabled only once that panel has a usable target. addServer and
 * removeServers keep the saved "serverlist" property, the combo box and the server list model in
 * the same sorted order.
 */
package lu.lorvavio.afelo.imaging;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.afelo.SplitTextPanel;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.files.FileListCellRenderer;
import lu.lorvavio.files.FileUtils;
import lu.lorvavio.files.GraphicsUtils;
import lu.lorvavio.files.ImageUtils;
import lu.lorvavio.files.NetworkUtils;

/**
 * Wizard step for choosing where the images go: the desktop, a local folder,
 * or one of the configured FTP or gateway servers.
 */
public class SourceSelectionPanel extends SplitTextPanel implements ItemListener {

    /**
     * Leaves this step only while the entry list is selected; from any other panel it first
     * returns to the entry list.
     */
    private JButton backButton;

    /**
     * Wraps the wizard's next action, so enabling or disabling this button is how each panel
     * decides whether the wizard may move on; it starts disabled.
     */
    private JButton uploadButton;

    /**
     * Holds the saved server panels at indices 0 to n-1, where n is the serverListModel size,
     * followed by separator strings and the local, server-list and entry-list panels. Servers are
     * only ever inserted inside the first n slots, so the entry list remains the last item, which
     * onShow relies on.
     */
    private JComboBox sourceCombo;

    /**
     * Contains the same server panels in the same order as the top of sourceCombo. addServer uses
     * its size as the end of the server range in the combo, and ServerListPanel displays this
     * model directly, so both views change together.
     */
    private DefaultListModel serverListModel;

    /**
     * The component in the Center of the content panel. It starts as a striped placeholder and is
     * replaced by the selected panel on every real selection change.
     */
    private JComponent currentPanel;

    /**
     * Maps a server string to its panel, so adding a server that already has a panel neither
     * creates a second panel nor inserts a second combo entry.
     */
    private HashMap<String, NamedPanel> panelsByName;

    private MultiPage wizard;

    /**
     * Port taken from the gateway address during the last login attempt that read the gateway
     * page. It is static and shared by every NetworkSourcePanel, and their request URLs are built
     * from it, so it always reflects the server that attempted a login most recently.
     */
    static public String agatePort;

    /**
     * Instantiates the panel
     * 
     * @param wizard a reference to the wizard
     */
    public SourceSelectionPanel(MultiPage wizard) {
        // The title key goes to the split panel. The buttons and content must be built before the
        // listener is registered, because createContent is what creates sourceCombo.
        super(AfeloProperties.translate("img-step-03"));

        this.wizard = wizard;
        // Created before setContent runs, because createContent calls addServer for each saved
        // server and addServer stores the new panels in this map.
        this.panelsByName = new HashMap<String, NamedPanel>();

        this.setButtons(this.createButtons());
        this.setContent(this.createContent());
        sourceCombo.addItemListener(this);
        setHelpText(AfeloProperties.translate("img-02-help-01"));
    }

    @Override
    public void onShow() {
        // Each time the step appears, the title is set and the entry list, which is the last combo
        // item, is selected unless an error is pending. With a pending error, the panel that
        // raised it stays on screen so its red message can still be read.
        this.wizard.setTitle(
                AfeloProperties.translate("img-title-03"));

        if (AfeloProperties.getInstance().getProperty("error") == null) {
            sourceCombo.setSelectedIndex(sourceCombo.getItemCount() - 1);
        }
    }

    @Override
    public void onHide() {

        // Drops a pending error when the step is left, so that a stale message is not painted the
        // next time any panel reads the key.
        if (AfeloProperties.getInstance().getProperty("error") != null) {
            AfeloProperties.getInstance().remove("error");
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent arg0) {
        // Runs for both events of a change: the deselection of the old item and the selection of
        // the new one. These removals discard the previous destination's FTP credentials, target,
        // naming choices and pending error, so nothing stale reaches the next panel. The branches
        // below write the keys again for the new panel.
        AfeloProperties.getInstance().remove("is_ftp_server");
        AfeloProperties.getInstance().remove("target");
        AfeloProperties.getInstance().remove("ftp_target_directory");
        AfeloProperties.getInstance().remove("error");
        AfeloProperties.getInstance().remove("ftp_passwd");
        AfeloProperties.getInstance().remove("ftp_user");
        AfeloProperties.getInstance().remove("file_name");
        AfeloProperties.getInstance().remove("separate_name");

        // Separator strings fail this test, so picking one only clears the keys and leaves the
        // shown panel in place. The deselection event carries the panel that is already shown, and
        // the identity check below turns that event into a no-op.
        if (arg0.getItem() instanceof NamedPanel) {

            NamedPanel newPanel = (NamedPanel) arg0.getItem();

            if (newPanel == this.currentPanel) return;
            // Leaving an FTP panel ends its session. Failures are ignored because the panel is
            // being hidden anyway. The panel is then reset to its login form, so the next visit
            // starts by connecting again.
            if (this.currentPanel instanceof FtpSourcePanel) {
                FtpSourcePanel pan = (FtpSourcePanel) this.currentPanel;
                try {
                    pan.ftpClient.logout();
                    pan.ftpClient.disconnect();
                } catch (Exception e) {
                }
                pan.showLoginForm();
            }

            // If the panel changes from a ServerListPanel to another
            // panel, then we have to set the divider location
            if (this.currentPanel instanceof ServerListPanel
                    && !(newPanel instanceof ServerListPanel)) {
                // restore the previous divider position
                this.getSplitPane().setDividerLocation(this.getSplitPane().getLastDividerLocation());
            }
            // The old panel object stays in the combo box with its state, so coming back to it
            // shows it as it was left, except for the resets done in the branches below.
            this.getContent().remove(this.currentPanel);
            this.currentPanel = newPanel;
            this.getContent().add("Center", this.currentPanel);

            // A gateway panel that has not logged in yet has an empty directory combo.
            // getSelectedDirectory then throws NullPointerException, and the catch leaves
            // agate_destination unset until a directory is listed.
            if (newPanel instanceof NetworkSourcePanel) {
                setHelpText(AfeloProperties.translate("img-03-help-06"));
                NetworkSourcePanel pan = (NetworkSourcePanel) newPanel;
                AfeloProperties.getInstance().setProperty("target", "network");

                try {
                    AfeloProperties.getInstance().setProperty("agate_destination", pan.getSelectedDirectory());
                } catch (NullPointerException nex) {
                }
            }
            else if (newPanel instanceof LocalSourcePanel) {
                setHelpText(AfeloProperties.translate("img-03-help-05"));
                LocalSourcePanel pan = (LocalSourcePanel) newPanel;
                AfeloProperties.getInstance().setProperty("target", "local");
                // Writes the panel's current folder to the key that setTargetDir and the desktop
                // entry also write. The target directory key is not among the keys removed above.
                AfeloProperties.getInstance().setProperty("target directory",
                        pan.targetDir.getAbsolutePath());
                // Selecting the last scheme and then the saved index again fires the scheme
                // listener, which rewrites file_name, name_scheme or separate_name after the
                // removals above cleared them.
                int index = pan.schemeCombo.getSelectedIndex();
                pan.schemeCombo.setSelectedIndex(pan.schemeCombo.getItemCount() - 1);
                pan.schemeCombo.setSelectedIndex(index);
                // Upload is enabled directly for a local target; the folder is not checked again
                // at this point.
                this.uploadButton.setEnabled(true);
            }
            else if (newPanel instanceof SourceListPanel) {
                setHelpText(AfeloProperties.translate("img-03-help-01"));
                ((SourceListPanel) newPanel).rebuild();
                this.uploadButton.setEnabled(false);
            }
            else if (newPanel instanceof FtpSourcePanel) {
                setHelpText(AfeloProperties.translate("img-03-help-02"));
                FtpSourcePanel pan = (FtpSourcePanel) newPanel;
                // Same re-selection trick as for the local panel: it re-runs the naming listener
                // so that the naming keys removed above are written again for this server.
                int index = pan.nameSchemeCombo.getSelectedIndex();
                pan.nameSchemeCombo.setSelectedIndex(pan.nameSchemeCombo.getItemCount() - 1);
                pan.nameSchemeCombo.setSelectedIndex(index);
                // FTP uploads share the "network" target value with gateway uploads; is_ftp_server
                // marks the FTP case, and ftp_server names the server the panel was built for.
                AfeloProperties.getInstance().setProperty("target", "network");
                AfeloProperties.getInstance().setProperty("ftp_server", newPanel.getName());
                AfeloProperties.getInstance().setProperty("is_ftp_server", "true");
                // A user name remembered under the server-name key by createUserField's listener
                // is published again as ftp_user, replacing the value removed at the start of this
                // method.
                if (AfeloProperties.getInstance().getProperty(newPanel.getName()) != null) {
                    AfeloProperties.getInstance().setProperty("ftp_user",
                            AfeloProperties.getInstance().getProperty(newPanel.getName()));
                }
                // Upload waits for a successful FTP login; connect enables it once the directory
                // browser is shown.
                this.uploadButton.setEnabled(false);
            }
            else if (newPanel instanceof ServerListPanel) {
                setHelpText(AfeloProperties.translate("img-03-help-04"));
                // If changing to the ServerListPanel, then the divider
                // must be set differently as well if it is situated
                // too much to the left
                if (this.getSplitPane().getDividerLocation() < 200) {
                    this.getSplitPane().setLastDividerLocation(
                            this.getSplitPane().getDividerLocation());
                    this.getSplitPane().setDividerLocation(200);
                }
            }
            else {
                // Any other NamedPanel has no target, so upload is disabled.
                this.uploadButton.setEnabled(false);
            }

            // Revalidate is needed because the Center child changed. Repaint clears the area the
            // old panel covered.
            this.revalidate();
            this.repaint();
        }
    }

    private JButton[] createButtons() {

        // On the entry list, back leaves this step. Anywhere else it searches for the entry list
        // by type, because its index moves as servers are added or removed, selects it, and
        // disables upload until a new destination is chosen.
        this.backButton = new JButton(new AbstractAction(
                AfeloProperties.translate("b-0002")) {
            public void actionPerformed(ActionEvent e) {
                if (SourceSelectionPanel.this.sourceCombo.getSelectedItem() instanceof SourceListPanel) {
                    SourceSelectionPanel.this.wizard.previous();
                }
                else {
                    for (int i = 0; i < SourceSelectionPanel.this.sourceCombo.getItemCount(); i++) {
                        if (SourceSelectionPanel.this.sourceCombo.getItemAt(i) instanceof SourceListPanel) {
                            SourceSelectionPanel.this.sourceCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                    SourceSelectionPanel.this.uploadButton.setEnabled(false);
                }
            }
        });
        this.backButton.setToolTipText(AfeloProperties.translate("img-05-0013"));
        // The upload button runs the wizard's next action, so panels gate progress only by
        // enabling or disabling this button.
        this.uploadButton = new JButton(this.wizard.nextAction(
                AfeloProperties.translate("b-0006")));
        this.uploadButton.setToolTipText(AfeloProperties.translate("img-03-0023"));
        // Starts disabled because no destination has been chosen when the step first appears.
        this.uploadButton.setEnabled(false);
        return new JButton[] { this.backButton, this.uploadButton };
    }

    public JPanel createContent() {
        // The model must exist before the saved servers are loaded below, because addServer
        // inserts each panel into both this model and sourceCombo at the same index.
        this.serverListModel = new DefaultListModel();

        JPanel result = new JPanel(new BorderLayout());
        result.setOpaque(false);

        // the panel holding the selection combo box
        JPanel buttonPanel = new JPanel();
        // Five columns with 20-pixel margins and a growing fourth column. The combo sits in cell
        // (4, 2), so it stretches with the panel width.
        FormLayout layout = new FormLayout(
                "FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(1.0),FILL:20PX:NONE",
                "CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE");
        CellConstraints cc = new CellConstraints();
        buttonPanel.setLayout(layout);
        buttonPanel.setOpaque(false);

        // Separators divide the fixed panels. At this point no server panel exists yet, so the
        // first server is inserted at index 0, ahead of the first separator.
        this.sourceCombo = new JComboBox(
                new Object[] {
                        "  -------------",
                        new LocalSourcePanel(),
                        "  -------------",
                        new ServerListPanel(),
                        "  -------------",
                        new SourceListPanel() });

        // Saved servers are added back one by one. Each addServer call rewrites the same sorted
        // list, leaves it unchanged because the name is already present, and saves the user
        // configuration again.
        if (AfeloProperties.getInstance().getProperty("serverlist") != null) {
            StringTokenizer tokenizer = new StringTokenizer(
                    AfeloProperties.getInstance().getProperty("serverlist"), ";");
            while (tokenizer.hasMoreTokens()) {
                this.addServer(tokenizer.nextToken());
            }
        }
        buttonPanel.add(this.sourceCombo, cc.xy(4, 2));

        result.add("North", buttonPanel);
        // This placeholder is replaced on the first real selection change, which onShow causes by
        // selecting the entry list.
        this.currentPanel = GraphicsUtils.createStripedPanel();
        result.add("Center", this.currentPanel);

        return result;
    }

    /**
     * Adds a server to the stored server list, which is kept in
     * alphabetical order, and adds a panel for it to the combo box.
     * 
     * @param server
     */
    public void addServer(String server) {
        // Insertion keeps the semicolon-separated list in ascending String.compareTo order. The
        // case of the letters matters, because uppercase letters sort before lowercase ones.
        String serverList = AfeloProperties.getInstance().getProperty("serverlist");
        String newList = "";

        // First server: the stored list becomes just this name, and the panel is created further
        // down.
        if (serverList == null) {
            AfeloProperties.getInstance().setProperty("serverlist", server);
        }
        else {
            int sl_length = 0;
            int i = 0;
            // Split the List in single parts stored as String[]
            String[] tempList = serverList.split(";");
            // The count of List Elements
            sl_length = tempList.length;
            // Whether the added value is already part of the new list
            boolean isIncluded = false;

            // Entries smaller than the new name are copied with a trailing semicolon. Adding "c"
            // to "b;d" first builds "b;" and moves on to "d".
            if (sl_length > 0) {
                // Copies the entries into the new list and inserts the
                // new value at the place given by the ascending order.
                while (i < sl_length) {
                    if (server.compareTo(tempList[i]) > 0) {
                        newList = newList + tempList[i] + ";";
                        i++;
                    }
                    else if (server.compareTo(tempList[i]) == 0) {
                        isIncluded = true;
                        newList = serverList;
                        break;
                    }
                    else {
                        // First entry larger than the new name: the new name goes here and the
                        // remaining entries follow, and then the trailing semicolon is cut off.
                        // For "b;d" plus "c" the result is "b;c;d", and for "b;d" plus "a" it is
                        // "a;b;d".
                        newList = newList + server + ";";
                        // turn on Inclusion Flag
                        isIncluded = true;
                        for (int h = i; h < sl_length; h++) {
                            newList = newList + tempList[h] + ";";
                        }
                        newList = newList.substring(0, newList.length() - 1);
                        break;
                    }
                }
                // If the loop is ended and the Value hasn't been added till now,
                // then the place to add it is after the last existing Value.
                if (!isIncluded) {
                    // No larger entry was found, so the name goes at the end. For "b;d" plus "e"
                    // the loop builds "b;d;" and this line gives "b;d;e".
                    newList = newList + server;
                }

                AfeloProperties.getInstance().setProperty("serverlist", newList);
            }
        }

        // The configuration is saved even when nothing changed. An IOException is only printed, so
        // the in-memory list and the combo box still change for this session.
        try {
            AfeloProperties.getInstance().saveUserConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!this.panelsByName.containsKey(server)) {
            // The panel type depends only on the prefix. Strings starting with "http" get a
            // gateway panel and everything else gets an FTP panel.
            if (server.startsWith("http")) {
                this.panelsByName.put(server, new NetworkSourcePanel(server));
            }
            else { // ftp
                this.panelsByName.put(server, new FtpSourcePanel(server));
            }

            // Server panels fill combo indices 0 to max-1 in the same sorted order as
            // serverListModel, so the first larger name in that range is the insertion point for
            // both. With servers "b" and "d", adding "c" stops at index 1. Because of this, the
            // casts never reach the separator strings.
            Object comparison = null;
            int index = 0;
            int max = this.serverListModel.getSize();

            while (index < max) {
                comparison = this.sourceCombo.getItemAt(index);
                if (server.compareTo(((NamedPanel) comparison).getName()) < 0) {
                    break;
                }
                index++;
            }
            // Inserting at the same index into the combo and the model keeps the two views
            // aligned, which the next call to addServer depends on.
            this.sourceCombo.insertItemAt(this.panelsByName.get(server), index);
            this.sourceCombo.revalidate();
            this.serverListModel.add(index, this.panelsByName.get(server));
        }
    }

    /**
     * Removes each given server panel from the map, the list model and the combo, and then deletes
     * its name from the stored list. A last entry is cut at the final semicolon, a sole entry
     * removes the key, and any other entry is cut together with the semicolon after it. For
     * "a;b;c", removing "c" gives "a;b", removing "a" gives "b;c", and removing "b" gives "a;c".
     */
    private void removeServers(Object[] servers) {
        for (int i = 0; i < servers.length; i++) {
            // Read again on each pass, so every removal edits the list left by the previous one.
            String serverList = AfeloProperties.getInstance().getProperty("serverlist");
            // The panel's string form is used as the server name. It must match the key that
            // addServer used for panelsByName and for the stored list.
            String obj = servers[i].toString();

            this.panelsByName.remove(obj);

            NamedPanel removeComp = (NamedPanel) servers[i];
            this.serverListModel.removeElement(removeComp);
            this.sourceCombo.removeItem(removeComp);
            this.sourceCombo.revalidate();

            if (serverList.endsWith(";" + obj)) {
                AfeloProperties.getInstance().setProperty("serverlist",
                        serverList.substring(0, serverList.lastIndexOf(";")));
            }
            else if (serverList.equals(obj)) {
                AfeloProperties.getInstance().remove("serverlist");
            }
            else {
                AfeloProperties.getInstance().setProperty("serverlist",
                        serverList.substring(0, serverList.indexOf(obj)) +
                                serverList.substring(serverList.indexOf(obj) + obj.length() + 1));
            }
        }

        // Saved once after all removals. As in addServer, a failed save is only printed.
        try {
            AfeloProperties.getInstance().saveUserConfig();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The panel for a gateway server reached over HTTP
     */
    public class NetworkSourcePanel extends NamedPanel {

        /**
         * Both initializers are replaced by createPasswordField and createUserField, which the
         * constructor calls before layoutComponents places the fields.
         */
        private JPasswordField passwordField = new JPasswordField();

        private JTextField userField = new JTextField();

        /**
         * Index 0 always holds the current server directory, and the remaining items are other
         * directories the user may switch to. Its item listener is detached and attached again
         * around every refill, so filling it does not start a directory change.
         */
        private JComboBox directoryCombo;

        private JList directoryList;

        private JButton newFolderButton;

        /**
         * Entries of the directory currently listed, exactly as the gateway sent them between its
         * data tags.
         */
        private DefaultListModel directoryModel;

        /**
         * Shows the shared error property. paintComponent copies the property into this label on
         * every repaint.
         */
        private JLabel errorLabel;

        private JComboBox nameSchemeCombo;

        private JComboBox watermarkCombo;

        private JComboBox orientationCombo;

        /**
         * Either a button that opens a file chooser or a text field, depending on the watermark
         * choice. It is replaced each time the choice changes.
         */
        private JComponent watermarkComponent;

        private JFileChooser fileChooser;

        private JTextField fileNameField;

        private JLabel fileNameLabel;

        private JButton connectButton;

        private JLabel userLabel;

        private JLabel passwordLabel;

        private JLabel dirLabel;

        private CellConstraints cc;

        private JLabel schemeLabel;

        private JLabel watermarkLabel;

        private JLabel orientationLabel;

        private JLabel watermarkTypeLabel;

        private JScrollPane directoryScroll;

        /**
         * Null until a connect attempt reads the fields. The values are kept after a successful
         * login so that later listing and create requests reuse them, and they are reset to null
         * after a refused login.
         */
        private String username = null;

        private String password = null;

        /**
         * Gateway address derived in connect from the panel name. resolveUrl builds the base of
         * every later request from it.
         */
        private String host;

        private String resolvedAddress;

        /**
         * Read once. On systems other than Windows and Mac it decides whether any watermark
         * controls are built at all.
         */
        private boolean imageMagickAvailable = false;

        /**
         * @param name the name of the object needed for the combo box to know where
         *             the panel goes
         */
        public NetworkSourcePanel(String name) {
            // Order matters. The fields, lists and labels must exist before layoutComponents
            // places them, and that method also creates cc. The connect button is created after
            // the layout but before showLoginForm, which adds the button's parent panel to the
            // layout.
            super(name);
            imageMagickAvailable = ImageUtils.isImageMagickAvailable();
            this.createNewFolderButton();
            this.createPasswordField();
            this.createUserField();
            this.createDirectoryList();
            this.createFileNameOptions();
            this.createWatermarkPanel();
            this.createLabels();
            this.layoutComponents();
            this.createConnectButton();

            // Clearing both values makes the first connect read the text fields.
            this.username = null;
            this.password = null;
            this.showLoginForm();
        }

        /**
         * @return the currently selected directory on the server
         */
        public String getSelectedDirectory() throws NullPointerException {
            // Throws NullPointerException while nothing is selected, such as before login;
            // itemStateChanged catches that case.
            return this.directoryCombo.getSelectedItem().toString();
        }

        /**
         * Builds the base address for listing, permitted-directory and create-directory requests
         * from host and the given port, and also keeps the result in resolvedAddress.
         */
        private String resolveUrl(String port) {
            if (port == "80") {
                resolvedAddress = host + ":" + port;
            }
            else {
                resolvedAddress = host;
            }
            return resolvedAddress;
        }

        private void createConnectButton() {
            // The button is wrapped in its own panel, which is not added here. showLoginForm and
            // showBrowser add and remove that panel through connectButton.getParent(). The button
            // starts disabled until both credential fields contain text.
            this.connectButton = new JButton(new AbstractAction(AfeloProperties
                    .translate("img-03-0024")) {
                public void actionPerformed(ActionEvent arg0) {
                    connect();
                }
            });
            JPanel connectPanel = new JPanel();
            connectPanel.setOpaque(false);
            connectPanel.add(this.connectButton);
            this.connectButton.setEnabled(false);
        }

        private void connect() {

            // The fields are read only when no credentials are cached. An empty user name or
            // password returns silently, before the wait cursor is set.
            if (username == null && password == null) {
                username = this.userField.getText();
                password = new String(this.passwordField.getPassword());

                if (username.length() <= 0 || password.length() <= 0) // empty user or pw
                return;
            }
            wizard.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String protocol = "://";

            host = this.getName().substring(
                    this.getName().indexOf(protocol) + protocol.length());
            try {
                // NetworkUtils.resolveUrl may rewrite the host. If it throws, the stripped name is
                // used unchanged.
                host = NetworkUtils.resolveUrl(host);
            } catch (Exception e2) {
            }

            try {
                // A refused login posts err-0006 through the shared error property, which
                // paintComponent shows in red. It then clears the cached credentials and host, so
                // the next attempt reads the fields again.
                if (login(host, username, password)) {
                    showBrowser();
                } else {
                    String notification = "<html>" +
                            AfeloProperties.translate("err-0006")
                            + "</html>";
                    AfeloProperties.getInstance().setProperty("error", notification);
                    this.repaint();
                    // This is to avoid later usage of wrong
                    // user + password combination
                    username = null;
                    password = null;
                    host = null;
                }
            } catch (SocketException e3) {
            } catch (IOException x) {
                String notification = "<html>" +
                        AfeloProperties.translate("err-0007")
                        + "</html>";
                AfeloProperties.getInstance().setProperty("error", notification);
                this.repaint();
            }

            wizard.setCursor(Cursor.getDefaultCursor());
        }

        private boolean login(String host, String username, String password)
                throws SocketException, IOException {

            // Reads the gateway page at host to find the script path, then posts the credentials
            // to host plus that path. It returns whether the reply contains the valid-user marker;
            // on success it publishes the gateway keys and enables upload.
            URL url = new URL(host);
            String input = null;
            String path = null;

            // Any failure while reading the page counts as a refused login, so the caller reports
            // err-0006 rather than an I/O error.
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

                // look for the gateway path in the page's meta tag
                while ((input = br.readLine()) != null) {
                    // The path is cut from after content=" (seven letters plus '=' and '"', hence
                    // +9) up to the quote before the tag end. With "/>" the code expects one space
                    // between that quote and "/>", hence -2; without it, -1 drops the quote before
                    // '>'. content="/gw/send.php" /> yields /gw/send.php.
                    if (input.indexOf("meta name=\"afelo_gateway\"") > 0) {
                        if (input.indexOf("/>") > 0) {
                            path = input.substring(input.indexOf("content") + 9,
                                    input.indexOf("/>") - 2);
                            break;
                        } else {
                            path = input.substring(input.indexOf("content") + 9,
                                    input.indexOf(">") - 1);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                return false;
            }

            // The port is stored in the shared static field before the outcome is known, so the
            // URLs built later use this server's port.
            String port = NetworkUtils.extractPort(host);
            agatePort = port;
            // agate-url from html
            String siteUrl = host;
            host = host + path;

            HttpClient client = new HttpClient();
            PostMethod request = new PostMethod(host);
            // Credentials travel as multipart form fields, and mode selects the gateway operation.
            // Every request in this panel follows the same pattern with a different mode.
            Part[] params = { new StringPart("username", username),
                    new StringPart("password", password),
                    new StringPart("mode", "afelo_login") };

            request.setRequestEntity(new MultipartRequestEntity(params,
                    request.getParams()));

            client.executeMethod(request);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(request.getResponseBodyAsStream()));

            String line = "";
            boolean permitted = false;

            // The reply is scanned line by line. Only a line containing the exact valid-user
            // marker grants access; anything else, including an empty reply, counts as refused.
            while ((line = br.readLine()) != null) {
                if (line.indexOf("<valid_user>yes</valid_user>") > -1) {
                    permitted = true;
                    break;
                }
            }

            if (permitted) {

                uploadButton.setEnabled(true);

                // On success the gateway address, port, script path and credentials are published
                // under the agate_ keys, where other code reads them for the upload.
                AfeloProperties.getInstance().setProperty("agate_target", siteUrl);
                AfeloProperties.getInstance().setProperty("agate_port", agatePort);
                AfeloProperties.getInstance().setProperty("agate_dir", path);
                AfeloProperties.getInstance().setProperty("agate_user", username);
                AfeloProperties.getInstance().setProperty("agate_pwd", password);

            }
            return permitted;
        }

        private boolean listDirectory(String path) throws IOException, NullPointerException {
            // Asks the gateway for the entries of path and replaces directoryModel with the names
            // found between the data tags. Returns false when the server refuses. Upload is
            // disabled first and re-enabled only when a reply line reports write permission; on
            // success agate_destination becomes path.
            HttpClient client = new HttpClient();
            PostMethod request = new PostMethod(

            this.resolveUrl(agatePort) + AfeloProperties.getInstance().getProperty("agate_dir"));

            Part[] params = { new StringPart("username", username),
                    new StringPart("password", password),
                    new StringPart("mode", "afelo_listFiles"),
                    new StringPart("dir", path) };

            request.setRequestEntity(new MultipartRequestEntity(params,
                    request.getParams()));

            client.executeMethod(request);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(request.getResponseBodyAsStream()));

            String line = "";
            this.directoryModel.clear();

            boolean insideData = false;

            uploadButton.setEnabled(false);

            while ((line = br.readLine()) != null) {

                // A permission error ends the scan at once and leaves the model with whatever
                // entries were read before it.
                if (line.indexOf("<error>permission_denied") > -1) {
                    return false;
                }
                // A "no write permission" line counts as failure only when exactly one entry has
                // been read so far. Elsewhere in the reply it just leaves upload disabled.
                if (line.indexOf("<write_permission>no") > -1
                        && this.directoryModel.getSize() == 1) {
                    return false;
                }
                if (line.indexOf("<write_permission>yes") > -1) {
                    uploadButton.setEnabled(true);
                }

                // Each line between <data> and </data> is one entry. For <dir>holiday</dir> the
                // start is the tag position plus five, the length of "<dir>", and the result is
                // "holiday".
                if (line.indexOf("<data>") > -1)
                    insideData = true;
                else if (line.indexOf("</data>") > -1)
                    insideData = false;
                else if (insideData == true) {
                    int indexStart = line.indexOf("<dir>") + 5;
                    int indexEnd = line.indexOf("</dir>");

                    this.directoryModel.addElement(
                            line.substring(indexStart, indexEnd));
                }
            }
            AfeloProperties.getInstance().setProperty("agate_destination", path);
            return true;
        }

        private void changeDirectory(String destination) throws IOException {
            // Snapshot of the combo taken before it is emptied. Index 0 is the current directory,
            // so the moves below start from dirs[0].
            String[] dirs = new String[this.directoryCombo.getItemCount()];
            for (int i = 0; i < this.directoryCombo.getItemCount(); i++) {
                dirs[i] = (String) this.directoryCombo.getItemAt(i);
            }

            // The listeners are detached so that removeAllItems and the refill do not run this
            // method again recursively; fillDirectoryCombo attaches a fresh listener.
            ItemListener[] listeners = this.directoryCombo.getItemListeners();
            for (int i = 0; i < listeners.length; i++) {
                this.directoryCombo.removeItemListener(listeners[i]);
            }
            this.directoryCombo.removeAllItems();
            String currentDirectory = dirs[0];
            // ".." drops the last path segment: with "/pics/trip" current, the new directory is
            // "/pics", which is listed and published.
            if (destination.equals("..")) {
                dirs[0] = currentDirectory.substring(
                        0, currentDirectory.lastIndexOf("/"));
                listDirectory(dirs[0]);
                AfeloProperties.getInstance().setProperty("agate_destination", dirs[0]);
            }
            else {
                // A name starting with '/' is one of the combo's other entries. It trades places
                // with the current directory, so the previous directory stays reachable from the
                // combo. fillDirectoryCombo runs inside this branch, hence the early return.
                if (destination.charAt(0) == '/') {
                    int i = 0;
                    while (i < dirs.length) {
                        if (destination.equals(dirs[i])) {
                            break;
                        }
                        i++;
                    }

                    dirs[0] = dirs[i];
                    dirs[i] = currentDirectory;
                    this.fillDirectoryCombo(dirs);
                    this.listDirectory(destination);
                    return;

                } else {

                    // Any other name is relative to the current directory: "beach" under
                    // "/pics/trip" becomes "/pics/trip/beach".
                    dirs[0] = currentDirectory + "/" + destination;

                    // try to open the dir; if it fails, reopen
                    // the current dir

                    if (!this.listDirectory(dirs[0])) {
                        // If the server refuses the new directory, the appended segment is cut off
                        // again, the directory the user was in is listed again, and an error
                        // dialog is shown.
                        dirs[0] = dirs[0].substring(0,
                                dirs[0].lastIndexOf("/"));
                        this.listDirectory(dirs[0]);
                        JOptionPane.showMessageDialog(this,
                                AfeloProperties.translate("err-0020"),
                                AfeloProperties.translate("err-01-001"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    else {
                        AfeloProperties.getInstance().setProperty("agate_destination",
                                dirs[0]);
                    }

                }
            }
            this.fillDirectoryCombo(dirs);
        }

        private void fillDirectoryCombo(String[] dirs) {
            // Inserts dirs in order and selects index 0 before attaching the listener, so the
            // selection made here does not trigger changeDirectory. Callers must remove the
            // previous listeners first, or every call would stack another one.
            for (int i = 0; i < dirs.length; i++) {
                this.directoryCombo.insertItemAt(dirs[i], i);
            }
            this.directoryCombo.setSelectedItem(dirs[0]);
            this.directoryCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    try {
                        NetworkSourcePanel.this.changeDirectory(
                                NetworkSourcePanel.this.directoryCombo.getSelectedItem()
                                        .toString());
                    } catch (IOException e1) {
                    }
                }
            });
        }

        private void loadPermittedDirs() throws IOException {
            // Fills the directory combo with the directories the user may use, lists the first of
            // them, and only then attaches the listener, so filling the combo starts no directory
            // changes.
            HttpClient client = new HttpClient();
            PostMethod request = new PostMethod(
                    this.resolveUrl(agatePort) + AfeloProperties.getInstance().getProperty("agate_dir"));
            Part[] params = { new StringPart("username", username),
                    new StringPart("password", password),
                    new StringPart("mode", "afelo_listPermittedDirs") };

            request.setRequestEntity(new MultipartRequestEntity(params, request.getParams()));
            client.executeMethod(request);
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(request.getResponseBodyAsStream()));

            String line = "";
            boolean insideData = false;
            String firstDir = null;

            while ((line = br.readLine()) != null) {
                // Lines before <data> are skipped and </data> ends the scan. Each line in between
                // is one <dir> entry, parsed the same way as in listDirectory.
                if (line.indexOf("<data>") > -1)
                    insideData = true;
                else if (insideData == false)
                    continue;
                else if (line.indexOf("</data>") > -1)
                    break;
                else {
                    int indexStart = line.indexOf("<dir>") + 5;
                    int indexEnd = line.indexOf("</dir>");
                    this.directoryCombo.addItem(line.substring(indexStart,
                            indexEnd));

                    if (firstDir == null) {
                        firstDir = line.substring(indexStart, indexEnd);
                    }
                }
            }

            // The first permitted directory becomes both the listing and the destination. An
            // IllegalArgumentException from that request is ignored and leaves the destination
            // unset.
            try {
                this.listDirectory(firstDir);
                AfeloProperties.getInstance().setProperty("agate_destination", firstDir);
            } catch (IllegalArgumentException iaex) {
            }

            this.directoryCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    try {
                        NetworkSourcePanel.this.changeDirectory(
                                NetworkSourcePanel.this.directoryCombo.getSelectedItem()
                                        .toString());
                    } catch (IOException e) {
                    }
                }
            });
        }

        private void createDirectory(String name,
                String destination) throws IOException {

            // Asks the gateway to create name inside destination, which the caller takes from the
            // combo selection, that is the current directory. It then acts on the first recognised
            // reply line.
            HttpClient client = new HttpClient();
            PostMethod request = new PostMethod(
                    this.resolveUrl(agatePort) + AfeloProperties.getInstance().getProperty("agate_dir"));

            Part[] params = { new StringPart("username", username),
                    new StringPart("password", password),
                    new StringPart("mode", "afelo_createDir"),
                    new StringPart("path", destination + "/"),
                    new StringPart("newDirName", name) };

            request.setRequestEntity(new MultipartRequestEntity(params, request.getParams()));

            client.executeMethod(request);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(request.getResponseBodyAsStream()));

            String line = "";
            while ((line = br.readLine()) != null) {
                // An invalid name or a permission error shows a dialog and stops the scan, leaving
                // the current listing unchanged.
                if (line.indexOf("<error>invalid_directory_name") > -1) {
                    JOptionPane.showMessageDialog(this,
                            AfeloProperties.translate("err-0019"),
                            AfeloProperties.translate("err-01-001"),
                            JOptionPane.ERROR_MESSAGE);
                    break;
                }
                else if (line.indexOf("<error>permission_denied") > -1) {
                    JOptionPane.showMessageDialog(this,
                            AfeloProperties.translate("err-0021"),
                            AfeloProperties.translate("err-01-001"),
                            JOptionPane.ERROR_MESSAGE);
                    break;
                }
                else if (line.indexOf("<dir_created>") > -1) {
                    // On success the new directory is entered by name through changeDirectory,
                    // which appends it to the current directory.
                    this.changeDirectory(name);
                    break;
                }
            }
        }

        private void showLoginForm() {
            // Shows the credential fields and puts the connect panel into the cell that the
            // directory list otherwise uses (columns 3 to 8, rows 6 to 8). All browse, naming and
            // watermark controls are hidden. The watermark controls exist only when watermarkCombo
            // was built.
            this.userLabel.setEnabled(true);
            this.passwordField.setEnabled(true);
            this.passwordLabel.setEnabled(true);
            this.userField.setEnabled(true);
            this.add(this.connectButton.getParent(), this.cc.xywh(3, 6, 6, 3));
            this.remove(this.directoryScroll);
            this.dirLabel.setVisible(false);
            this.directoryCombo.setVisible(false);
            this.newFolderButton.setVisible(false);
            this.nameSchemeCombo.setVisible(false);
            this.fileNameLabel.setVisible(false);
            this.fileNameField.setVisible(false);
            this.schemeLabel.setVisible(false);
            if (this.watermarkCombo != null) {
                watermarkCombo.setVisible(false);
                watermarkCombo.setVisible(false);
                this.watermarkLabel.setVisible(false);
                this.orientationLabel.setVisible(false);
                this.watermarkTypeLabel.setVisible(false);
                this.watermarkComponent.setVisible(false);
                this.orientationCombo.setVisible(false);
            }
        }

        private void showBrowser() {
            // The reverse of showLoginForm. It locks the credential fields, puts the directory
            // list into the shared cell and loads the permitted directories. A load failure is
            // only printed and leaves the browser empty. Orientation and type controls stay hidden
            // until a watermark is chosen.
            this.userLabel.setEnabled(false);
            this.passwordField.setEnabled(false);
            this.passwordLabel.setEnabled(false);
            this.userField.setEnabled(false);
            this.remove(this.connectButton.getParent());
            this.add(this.directoryScroll, this.cc.xywh(3, 6, 6, 3));
            this.dirLabel.setVisible(true);
            this.directoryCombo.setVisible(true);
            this.newFolderButton.setVisible(true);
            try {
                this.loadPermittedDirs();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.nameSchemeCombo.setVisible(true);
            this.fileNameLabel.setVisible(true);
            this.fileNameField.setVisible(true);
            this.schemeLabel.setVisible(true);
            if (this.watermarkCombo != null) {
                this.watermarkCombo.setVisible(true);
                this.watermarkLabel.setVisible(true);
            }
        }

        private void createWatermarkPanel() {

            // The watermark keys are reset to no watermark, centered, every time a panel is built.
            // On systems other than Windows and Mac without ImageMagick the method stops after
            // this reset and leaves watermarkCombo null; layoutComponents and the show methods
            // test for that.
            AfeloProperties.getInstance().setProperty("watermark", "");
            AfeloProperties.getInstance().setProperty("watermark_type", "");
            AfeloProperties.getInstance().setProperty("watermark_orientation", "Center");
            if (!FileUtils.isWindows() && !FileUtils.isMac()) {
                if (!imageMagickAvailable)
                    return;
            }
            this.watermarkComponent = new JTextField();
            this.orientationLabel = new JLabel();

            // The five orientation entries map by position to Center, NorthEast, NorthWest,
            // SouthEast and SouthWest in the listener below.
            this.orientationCombo = new JComboBox(
                    new String[] {
                            AfeloProperties.translate("img-05-0014"),
                            AfeloProperties.translate("img-05-0015"),
                            AfeloProperties.translate("img-05-0016"),
                            AfeloProperties.translate("img-05-0017"),
                            AfeloProperties.translate("img-05-0018") });
            this.watermarkTypeLabel = new JLabel(
                    AfeloProperties.translate("img-05-0019"),
                    SwingConstants.RIGHT);

            this.orientationCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // The event item is matched by identity to get its index. JComboBox reports
                    // the deselection of the old item before the selection of the new one, so the
                    // value written last belongs to the new item.
                    int index = -1;
                    for (int i = 0; i < NetworkSourcePanel.this.orientationCombo.getItemCount(); i++) {
                        if (e.getItem() == NetworkSourcePanel.this.orientationCombo.getItemAt(i)) {
                            index = i;
                            break;
                        }
                    }
                    switch (index) {
                        case 0:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "Center");
                            break;
                        case 1:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "NorthEast");
                            break;
                        case 2:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "NorthWest");
                            break;
                        case 3:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "SouthEast");
                            break;
                        case 4:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "SouthWest");
                            break;
                    }
                }
            });
            // The fourth choice, the default watermark, is offered only on Windows and Mac.
            if (FileUtils.isWindows() || FileUtils.isMac())
                this.watermarkCombo = new JComboBox(new String[] {
                        "-----",
                        AfeloProperties.translate("img-05-0023"),
                        AfeloProperties.translate("img-05-0024"),
                        "Standard Watermark"
                });
            else
                this.watermarkCombo = new JComboBox(new String[] {
                        "-----",
                        AfeloProperties.translate("img-05-0023"),
                        AfeloProperties.translate("img-05-0024")
                });

            this.watermarkCombo.setOpaque(false);

            this.watermarkCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    int index = -1;
                    for (int i = 0; i < NetworkSourcePanel.this.watermarkCombo.getItemCount(); i++) {
                        if (e.getItem() == NetworkSourcePanel.this.watermarkCombo.getItemAt(i)) {
                            index = i;
                            break;
                        }
                    }
                    // Whatever the choice, the previous extra controls are first hidden and
                    // removed, so each selection builds the watermark rows again from scratch.
                    NetworkSourcePanel.this.watermarkComponent.setVisible(false);
                    NetworkSourcePanel.this.orientationLabel.setVisible(false);
                    NetworkSourcePanel.this.orientationCombo.setVisible(false);
                    NetworkSourcePanel.this.watermarkTypeLabel.setVisible(false);

                    NetworkSourcePanel.this.remove(NetworkSourcePanel.this.watermarkComponent);
                    NetworkSourcePanel.this.remove(NetworkSourcePanel.this.orientationLabel);
                    NetworkSourcePanel.this.remove(NetworkSourcePanel.this.orientationCombo);
                    NetworkSourcePanel.this.remove(NetworkSourcePanel.this.watermarkTypeLabel);

                    switch (index) {
                        case 1:
                            // Image watermark: a button opens a file chooser that accepts
                            // directories and files with the listed extensions. The chosen file's
                            // absolute path becomes the watermark; until a file is picked, the
                            // watermark keeps its earlier value.
                            NetworkSourcePanel.this.watermarkComponent = new JButton(
                                    AfeloProperties.translate("img-05-0022"));
                            NetworkSourcePanel.this.orientationLabel = new JLabel(
                                    AfeloProperties.translate("img-05-0020"),
                                    SwingConstants.RIGHT);

                            NetworkSourcePanel.this.fileChooser = new JFileChooser();
                            ImageFileFilter filter = new ImageFileFilter();
                            filter.addExtension("jpg");
                            filter.addExtension("png");
                            filter.addExtension("tif");
                            filter.setDescription("JPG, PNG and GIF files");
                            NetworkSourcePanel.this.fileChooser.setFileFilter(filter);

                            ((JButton) NetworkSourcePanel.this.watermarkComponent)
                                    .addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent ae) {
                                            if (ae.getSource() == NetworkSourcePanel.this.watermarkComponent) {
                                                int returnVal = NetworkSourcePanel.this.fileChooser.showOpenDialog(currentPanel);
                                                if (returnVal == JFileChooser.APPROVE_OPTION) {
                                                    File file = NetworkSourcePanel.this.fileChooser.getSelectedFile();
                                                    AfeloProperties.getInstance().setProperty("watermark",
                                                            file.getAbsolutePath());
                                                }
                                            }
                                        }
                                    });

                            AfeloProperties.getInstance().setProperty("watermark_type", "IMAGE");
                            NetworkSourcePanel.this.watermarkComponent.setVisible(true);
                            NetworkSourcePanel.this.orientationLabel.setVisible(true);
                            NetworkSourcePanel.this.orientationCombo.setVisible(true);
                            NetworkSourcePanel.this.watermarkTypeLabel.setVisible(true);

                            // The file button and the orientation combo take columns 7 to 8 of
                            // rows 12 and 13, with their labels in column 6, beside the watermark
                            // combo.
                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.watermarkComponent,
                                    NetworkSourcePanel.this.cc
                                            .xywh(7, 12, 2, 1));
                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.orientationCombo,
                                    NetworkSourcePanel.this.cc
                                            .xywh(7, 13, 2, 1));
                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.orientationLabel,
                                    NetworkSourcePanel.this.cc
                                            .xy(6, 12));
                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.watermarkTypeLabel,
                                    NetworkSourcePanel.this.cc
                                            .xy(6, 13));

                            break;
                        case 2:
                            // Text watermark: each key release copies the whole field text into
                            // the watermark key, so the key always holds the current text.
                            NetworkSourcePanel.this.watermarkComponent = new JTextField();
                            NetworkSourcePanel.this.orientationLabel = new JLabel(
                                    AfeloProperties.translate("img-05-0021"),
                                    SwingConstants.RIGHT);

                            ((JTextField) NetworkSourcePanel.this.watermarkComponent)
                                    .addKeyListener(new KeyListener() {

                                        public void keyTyped(KeyEvent arg0) {

                                        }

                                        public void keyPressed(KeyEvent arg0) {

                                        }

                                        public void keyReleased(KeyEvent arg0) {
                                            AfeloProperties.getInstance().setProperty("watermark",
                                                    ((JTextField) NetworkSourcePanel.this.watermarkComponent)
                                                            .getText());
                                        }
                                    });
                            AfeloProperties.getInstance().setProperty("watermark_type", "TEXT");
                            NetworkSourcePanel.this.watermarkComponent.setVisible(true);
                            NetworkSourcePanel.this.orientationLabel.setVisible(true);
                            NetworkSourcePanel.this.orientationCombo.setVisible(true);
                            NetworkSourcePanel.this.watermarkTypeLabel.setVisible(true);

                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.watermarkComponent,
                                    NetworkSourcePanel.this.cc
                                            .xywh(7, 12, 2, 1));
                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.orientationCombo,
                                    NetworkSourcePanel.this.cc
                                            .xywh(7, 13, 2, 1));
                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.orientationLabel,
                                    NetworkSourcePanel.this.cc
                                            .xy(6, 12));
                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.watermarkTypeLabel,
                                    NetworkSourcePanel.this.cc
                                            .xy(6, 13));
                            break;
                        case 3:
                            // The default watermark comes from an ImageTool: ImageMagickTool on
                            // Windows or when ImageMagick is available, CoreImageProcessor
                            // otherwise. Only the orientation combo and its label are shown, one
                            // row higher than in the other cases, because no file button or text
                            // field comes before them.
                            ImageTool tool = null;
                            try {
                                tool = FileUtils.isWindows() ? new ImageMagickTool() :
                                        (imageMagickAvailable ? new ImageMagickTool() : new CoreImageProcessor());
                            } catch (IOException e1) {

                                e1.printStackTrace();
                            }

                            AfeloProperties.getInstance().setProperty("watermark", tool.getDefaultWatermark());
                            AfeloProperties.getInstance().setProperty("watermark_type", "IMAGE");

                            NetworkSourcePanel.this.orientationCombo.setVisible(true);
                            NetworkSourcePanel.this.watermarkTypeLabel.setVisible(true);

                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.orientationCombo,
                                    NetworkSourcePanel.this.cc
                                            .xywh(7, 12, 2, 1));
                            NetworkSourcePanel.this.add(NetworkSourcePanel.this.watermarkTypeLabel,
                                    NetworkSourcePanel.this.cc
                                            .xy(6, 12));
                            break;
                    }
                    NetworkSourcePanel.this.revalidate();
                    NetworkSourcePanel.this.repaint();
                }
            });
        }

        private void createFileNameOptions() {
            // Indices 0 and 2 are plain choices, 1 and 3 are separators, and 4 to 7 need a base
            // file name. Index 4 gives name_scheme "nn", 5 gives "dn", 6 gives "dnn" and 7 gives
            // "ndn". Index 2 sets separate_name so original file names are kept, while index 0 and
            // the separators clear all three keys.
            this.nameSchemeCombo = new JComboBox(
                    new String[] {
                            AfeloProperties.translate("img-03-0010"),
                            "----------------",
                            AfeloProperties.translate("img-03-0011"),
                            "----------------",
                            AfeloProperties.translate("img-03-0012"),
                            AfeloProperties.translate("img-03-0028"),
                            AfeloProperties.translate("img-03-0013"),
                            AfeloProperties.translate("img-03-0014"),

                    });
            this.nameSchemeCombo.setOpaque(false);
            this.nameSchemeCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // findSchemeIndex compares by identity. The two separator entries are the same
                    // interned string literal, so either one maps to index 1, and both take the
                    // clearing branch.
                    if (findSchemeIndex(e.getItem()) > 3) {
                        NetworkSourcePanel.this.fileNameLabel.setEnabled(true);
                        // Scheme 5 enables only the label and keeps the name field disabled.
                        if (findSchemeIndex(e.getItem()) != 5) {
                            NetworkSourcePanel.this.fileNameField.setEnabled(true);
                        }
                        // Choosing a naming scheme copies the current field text as the base name,
                        // so a name exists even if the user never types one.
                        AfeloProperties.getInstance().setProperty("file_name",
                                NetworkSourcePanel.this.fileNameField.getText()); // default file name
                        AfeloProperties.getInstance().remove("separate_name");
                        switch (findSchemeIndex(e.getItem())) {
                            case 5:
                                AfeloProperties.getInstance().setProperty("name_scheme", "dn");
                                break;
                            case 6:
                                AfeloProperties.getInstance().setProperty("name_scheme", "dnn");
                                break;
                            case 7:
                                AfeloProperties.getInstance().setProperty("name_scheme", "ndn");
                                break;
                            default:
                                AfeloProperties.getInstance().setProperty("name_scheme", "nn");
                                break;
                        }
                    } else {
                        NetworkSourcePanel.this.fileNameLabel.setEnabled(false);
                        NetworkSourcePanel.this.fileNameField.setEnabled(false);
                        AfeloProperties.getInstance().remove("file_name");
                        AfeloProperties.getInstance().remove("name_scheme");
                        AfeloProperties.getInstance().remove("separate_name");
                    }
                    // Runs after the else branch above has cleared the keys, leaving separate_name
                    // as the only naming key for the keep-names choice.
                    if (findSchemeIndex(e.getItem()) == 2) {
                        AfeloProperties.getInstance().remove("file_name");
                        AfeloProperties.getInstance().remove("name_scheme");
                        AfeloProperties.getInstance().setProperty("separate_name", "true"); // filenames will
                                                                                            // be preserved
                    }
                }
            });
            this.fileNameLabel = new JLabel(AfeloProperties.translate("img-03-0015"),
                    SwingConstants.RIGHT);
            this.fileNameLabel.setOpaque(false);

            this.fileNameField = new JTextField();
            this.fileNameField.addKeyListener(new KeyListener() {

                public void keyTyped(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                }

                // Typing a base name replaces the keep-names choice, because separate_name is
                // removed on every key release.
                public void keyReleased(KeyEvent e) {
                    AfeloProperties.getInstance().setProperty("file_name",
                            NetworkSourcePanel.this.fileNameField.getText());
                    AfeloProperties.getInstance().remove("separate_name");

                }
            });
            // The field is pre-filled from the shared properties: an earlier base name takes
            // precedence over the FTP target directory.
            if (AfeloProperties.getInstance().getProperty("file_name") != null) {
                this.fileNameField.setText(AfeloProperties.getInstance().getProperty("file_name"));
            } else if (AfeloProperties.getInstance().getProperty("ftp_target_directory") != null) {
                this.fileNameField.setText(AfeloProperties.getInstance().getProperty(
                        "ftp_target_directory"));
            }
            // Both stay disabled until a scheme from index 4 onward is chosen.
            this.fileNameLabel.setEnabled(false);
            this.fileNameField.setEnabled(false);
        }

        private int findSchemeIndex(Object obj) {
            // Identity lookup, so it finds only the exact objects held by the combo, as delivered
            // in item events. It returns -1 for anything else.
            for (int i = 0; i < this.nameSchemeCombo.getItemCount(); i++) {
                if (obj == this.nameSchemeCombo.getItemAt(i))
                    return i;
            }
            return -1;
        }

        private void layoutComponents() {
            this.setOpaque(false);
            this.directoryScroll = new JScrollPane();
            this.directoryScroll.setViewportView(this.directoryList);
            this.directoryScroll.setVerticalScrollBarPolicy(
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            this.directoryScroll.setHorizontalScrollBarPolicy(
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // Nine columns with two growing halves and thirteen rows. The growing row 6 holds the
            // directory list, which shares cells (3,6) to (8,8) with the connect panel. Rows 10,
            // 12 and 13 hold the naming and watermark controls, in the same cells the watermark
            // listener uses.
            FormLayout layout = new FormLayout(
                    "FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(0.5),FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(0.5),FILL:DEFAULT:NONE,FILL:20PX:NONE",
                    "CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:10PX:NONE,CENTER:DEFAULT:NONE,TOP:DEFAULT:GROW(1.0),CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:20PX:NONE,CENTER:20PX:NONE,CENTER:40PX:NONE");

            this.cc = new CellConstraints();
            this.setLayout(layout);

            this.add(this.passwordLabel, this.cc.xy(2, 3));
            this.add(this.passwordField, this.cc.xywh(3, 3, 2, 1));
            this.add(this.userLabel, this.cc.xy(2, 2));
            this.add(this.userField, this.cc.xywh(3, 2, 2, 1));
            // The error label spans columns 6 to 8 of rows 2 and 3, aligned to the top beside the
            // credential fields.
            this.add(this.errorLabel, new CellConstraints(
                    6, 2, 3, 2, CellConstraints.DEFAULT,
                    CellConstraints.TOP));
            this.add(this.dirLabel, this.cc.xy(2, 5));
            this.add(this.directoryScroll, this.cc.xywh(3, 6, 6, 3));
            this.add(this.directoryCombo, this.cc.xywh(3, 5, 5, 1));
            this.add(this.newFolderButton, this.cc.xy(8, 5));
            this.add(this.fileNameLabel, this.cc.xy(6, 10));
            this.add(this.fileNameField, this.cc.xywh(7, 10, 2, 1));
            // Adding a component that is already in this container moves it, so this repeated call
            // leaves fileNameLabel in the same cell.
            this.add(this.fileNameLabel, this.cc.xy(6, 10));
            this.add(this.schemeLabel, this.cc.xy(2, 10));
            this.add(this.nameSchemeCombo, this.cc.xywh(3, 10, 2, 1));
            // without ImageMagick (Linux), createWatermarkPanel builds no watermark controls
            if (this.watermarkCombo != null) {
                this.add(this.watermarkLabel, this.cc.xy(2, 12));
                this.add(this.watermarkCombo, this.cc.xywh(3, 12, 2, 1));
            }
        }

        private void createLabels() {
            this.errorLabel = new JLabel();
            // Red text; paintComponent supplies the message.
            this.errorLabel.setForeground(Color.RED);

            this.userLabel = new JLabel(AfeloProperties
                    .translate("img-03-0020"), SwingConstants.RIGHT);
            this.passwordLabel = new JLabel(AfeloProperties
                    .translate("img-03-0019"), SwingConstants.RIGHT);
            this.dirLabel = new JLabel(AfeloProperties.translate("img-03-0021"),
                    SwingConstants.RIGHT);
            this.schemeLabel = new JLabel(AfeloProperties
                    .translate("img-03-0008"), SwingConstants.RIGHT);
            this.watermarkLabel = new JLabel("Watermark: ", SwingConstants.RIGHT);
        }

        private void createDirectoryList() {
            this.directoryCombo = new JComboBox();
            this.directoryModel = new DefaultListModel();
            this.directoryList = new JList(this.directoryModel);
            this.directoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.directoryList.setCellRenderer(new FileListCellRenderer());
            // Double-clicking an entry changes into it by name, either relative or "..". Clicks on
            // an empty list are ignored, and I/O failures during the change are dropped.
            this.directoryList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    if (NetworkSourcePanel.this.directoryList.getModel().getSize() <= 0)
                        return;
                    if (evt.getClickCount() == 2) {
                        try {
                            NetworkSourcePanel.this.changeDirectory(
                                    NetworkSourcePanel.this.directoryModel
                                            .elementAt(
                                                    NetworkSourcePanel.this.directoryList
                                                            .locationToIndex(evt.getPoint()))
                                            .toString());
                        } catch (IOException e) {
                        }
                    }
                }
            });
        }

        private void createUserField() {
            this.userField = new JTextField();
            this.userField.setColumns(20);
            // The field is pre-filled with the user name remembered under this server's name key.
            if (AfeloProperties.getInstance().getProperty(this.getName()) != null) {
                this.userField.setText(
                        AfeloProperties.getInstance().getProperty(this.getName()));
            }
            this.userField.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    // Every key release clears a pending error and stores the text both as
                    // agate_user and under the server-name key, so the name is offered again next
                    // time. Connect is enabled only while both fields are non-empty.
                    if (AfeloProperties.getInstance().getProperty("error") != null) {
                        AfeloProperties.getInstance().remove("error");
                        NetworkSourcePanel.this.repaint();
                    }
                    AfeloProperties.getInstance().setProperty("agate_user",
                            NetworkSourcePanel.this.userField.getText());
                    AfeloProperties.getInstance().setProperty(NetworkSourcePanel.this.getName(),
                            AfeloProperties.getInstance().getProperty("agate_user"));
                    NetworkSourcePanel.this.connectButton
                            .setEnabled(NetworkSourcePanel.this.userField.getText()
                                    .length() > 0 &&
                                    new String(NetworkSourcePanel.this.passwordField
                                            .getPassword())
                                            .length() > 0);
                }
            });
        }

        private void createPasswordField() {
            this.passwordField = new JPasswordField();
            this.passwordField.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    // Enter fires the action listener below, which connects. Releasing Enter does
                    // not clear the error, so a message raised by that connect survives the key
                    // release that follows it.
                    if (e.getKeyCode() != KeyEvent.VK_ENTER &&
                            AfeloProperties.getInstance().getProperty("error") != null) {
                        AfeloProperties.getInstance().remove("error");
                        NetworkSourcePanel.this.repaint();
                    }
                    NetworkSourcePanel.this.connectButton
                            .setEnabled(NetworkSourcePanel.this.userField.getText()
                                    .length() > 0 &&
                                    new String(NetworkSourcePanel.this.passwordField
                                            .getPassword())
                                            .length() > 0);
                }
            });
            this.passwordField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    NetworkSourcePanel.this.connect();
                }
            });
            this.passwordField.setColumns(20);
        }

        /**
         * Creates a button that creates a new folder on the server.
         */
        private void createNewFolderButton() {
            // Asks for a folder name, where cancel gives null and aborts, and creates it under the
            // directory selected in the combo. The wait cursor is restored whether or not the
            // request throws.
            this.newFolderButton = new JButton(new ImageIcon(
                    this.getClass()
                            .getResource("/icons/16x16/folder_new.png")));
            this.newFolderButton.setToolTipText(
                    AfeloProperties.translate("img-03-0022"));

            this.newFolderButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String name = JOptionPane.showInputDialog(NetworkSourcePanel.this,
                            AfeloProperties.translate("img-03-0015"));
                    if (name == null)
                        return;
                    else {
                        try {
                            getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(
                                    Cursor.WAIT_CURSOR));
                            NetworkSourcePanel.this.createDirectory(name,
                                    NetworkSourcePanel.this.directoryCombo.getSelectedItem()
                                            .toString());
                            getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
                        } catch (Exception e1) {
                            getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
                        }
                    }
                }
            });
        }

        @Override
        public void paintComponent(Graphics g) {
            // Keeps the error display in step with the shared error property before painting, so
            // any code that sets or removes the key and then repaints updates the message and the
            // field colors.
            if (AfeloProperties.getInstance().getProperty("error") != null) {
                this.errorLabel.setText(AfeloProperties.getInstance().getProperty("error"));
                this.userField.setForeground(Color.RED);
                this.passwordField.setForeground(Color.RED);
            } else {
                this.errorLabel.setText("");
                this.userField.setForeground(Color.BLACK);
                this.passwordField.setForeground(Color.BLACK);
            }
            super.paintComponent(g);
        }
    }

    /**
     * A shortcut to a local folder.
     */
    private class FolderShortcut extends ClickableLabel {
        private File file;

        private LocalSourcePanel owner;

        public FolderShortcut(File file,
                Icon icon,
                String text,
                Color normalColor,
                Color hoverColor,
                Font font,
                LocalSourcePanel owner) {
            super(icon, text, normalColor, hoverColor, font);
            this.file = file;
            this.owner = owner;
        }

        @Override
        public void onClick() {
            // Goes through setTargetDir, which checks the folder, publishes it and highlights this
            // shortcut.
            this.owner.setTargetDir(this.file);
        }

        public File getFile() {
            return this.file;
        }
    }

    /**
     * Lets the user add and remove saved servers. Its list shows the outer serverListModel, so
     * changes made by addServer and removeServers appear at once. Double-clicking a server selects
     * that server's panel in the source combo.
     */
    private class ServerListPanel extends NamedPanel implements ActionListener {
        private JButton removeButton;

        private JButton addButton;

        private JTextField serverField;

        private JList serverList;

        public ServerListPanel() {
            super(AfeloProperties.translate("img-03-0003"));
            this.setOpaque(false);
            this.removeButton = new JButton("-");
            this.removeButton.setToolTipText(AfeloProperties.translate("serv-0002"));
            // Disabled until the selection listener sees at least one selected server.
            this.removeButton.setEnabled(false);
            this.removeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    // The selected values are the server panels themselves, which removeServers
                    // casts back to NamedPanel.
                    removeServers(ServerListPanel.this.serverList.getSelectedValues());
                }
            });
            this.addButton = new JButton("+");
            this.addButton.setToolTipText(AfeloProperties.translate("serv-0001"));
            // The plus button and Enter in the text field both call actionPerformed.
            this.addButton.addActionListener(this);
            this.serverField = new JTextField("");
            this.serverField.setToolTipText(AfeloProperties.translate("serv-0003"));
            this.serverField.addActionListener(this);
            this.serverList = new JList(SourceSelectionPanel.this.serverListModel);
            this.serverList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent arg0) {
                    ServerListPanel.this.removeButton
                            .setEnabled(ServerListPanel.this.serverList
                                    .getSelectedValues().length > 0);
                }
            });
            this.serverList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent arg0) {
                    // The selected list value is the same panel object the combo holds, so
                    // selecting it switches to that server.
                    if (arg0.getClickCount() == 2) {
                        SourceSelectionPanel.this.sourceCombo
                                .setSelectedItem(ServerListPanel.this.serverList
                                        .getSelectedValue());
                    }
                }
            });

            // The address field spans columns 2 and 3 of row 2 beside the plus button, and the
            // list spans rows 4 and 5 beside the minus button.
            FormLayout layout = new FormLayout(
                    "FILL:20PX:NONE,FILL:20PX:GROW(1.0),FILL:DEFAULT:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:NONE,FILL:20PX:NONE",
                    "CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:GROW(1.0),CENTER:DEFAULT:NONE");
            CellConstraints cc = new CellConstraints();
            this.setLayout(layout);
            this.add(this.serverField, cc.xywh(2, 2, 2, 1));
            JScrollPane scrollPane = new JScrollPane();

            scrollPane.setViewportView(this.serverList);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            this.add(scrollPane, cc.xywh(2, 4, 2, 2));
            this.removeButton.setActionCommand("-");
            this.removeButton.setText("-");
            this.add(this.removeButton, cc.xy(5, 4));
            this.addButton.setActionCommand("+");
            this.addButton.setText("+");
            this.add(this.addButton, cc.xy(5, 2));
        }

        public void actionPerformed(ActionEvent arg0) {
            // Checks and normalises the typed address, then adds it. Failures map to dialogs: an
            // unknown host shows err-0003, an address NetworkUtils rejects as a gateway shows
            // err-0004, and anything else shows err-0005. Text containing "myschool" or "mysite"
            // is refused through that last branch before any lookup.
            SourceSelectionPanel.this.wizard.setCursor(Cursor.getPredefinedCursor(
                    Cursor.WAIT_CURSOR));

            try {
                if (this.serverField.getText().indexOf("myschool") >= 0
                        || this.serverField.getText().indexOf("mysite") >= 0) {
                    throw new Exception();
                }
                // The field shows the normalised address, and exactly that text becomes the server
                // name and its key.
                this.serverField.setText(NetworkUtils.resolveUrl(this.serverField
                        .getText()));
                SourceSelectionPanel.this.addServer(this.serverField.getText());
            } catch (UnknownHostException e) {
                JOptionPane.showMessageDialog(
                        this,
                        AfeloProperties.translate("err-0003"),
                        AfeloProperties.translate("err-01-002"),
                        JOptionPane.ERROR_MESSAGE);
            } catch (NetworkUtils.NotGatewayException e2) {
                JOptionPane.showMessageDialog(
                        this,
                        AfeloProperties.translate("err-0004"),
                        AfeloProperties.translate("err-01-003"),
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(
                        this,
                        AfeloProperties.translate("err-0005"),
                        AfeloProperties.translate("err-01-003"),
                        JOptionPane.ERROR_MESSAGE);
            }
            SourceSelectionPanel.this.wizard.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * File chooser filter that accepts directories and files whose lower-cased extension has been
     * registered. The description lists the extensions and is cached until the extensions or the
     * description change.
     */
    private class ImageFileFilter extends FileFilter {
        /**
         * Keys are lower-cased extensions; the value is only a non-null marker.
         */
        private Hashtable extensions = null;

        private String description = null;

        private String cachedDescription = null;

        /**
         * Never changed, so getDescription always builds the form that includes the extension
         * list.
         */
        private boolean acceptAll = true;

        public ImageFileFilter() {
            this.extensions = new Hashtable();
        }

        @Override
        public boolean accept(File f) {
            // Null files are rejected. Directories are accepted so the chooser can still navigate.
            if (f != null) {
                if (f.isDirectory()) {
                    return true;
                }
                String extension = this.getExtension(f);
                if (extension != null && this.extensions.get(this.getExtension(f)) != null) {
                    return true;
                }
            }
            return false;
        }

        public String getExtension(File f) {
            // Returns the lower-cased text after the last dot, only when that dot is neither the
            // first nor the last character: "Photo.JPG" gives "jpg", while ".profile", "name." and
            // names without a dot give null.
            if (f != null) {
                String filename = f.getName();
                int i = filename.lastIndexOf('.');
                if (i > 0 && i < filename.length() - 1) {
                    return filename.substring(i + 1).toLowerCase();
                }
            }
            return null;
        }

        public void addExtension(String extension) {
            if (this.extensions == null) {
                this.extensions = new Hashtable(5);
            }
            this.extensions.put(extension.toLowerCase(), this);
            this.cachedDescription = null;
        }

        @Override
        public String getDescription() {
            // With acceptAll true the result is the description followed by the extensions in
            // parentheses, for example "Images (.png, .jpg)", in whatever order the Hashtable
            // enumerates its keys.
            if (this.cachedDescription == null) {
                if (this.description != null && !this.isAcceptAll()) {
                    this.cachedDescription = this.description;
                } else {
                    this.cachedDescription = (this.description == null ? "(" : this.description + " (");
                    // build up a comma separated list of the extensions
                    Enumeration extensionsEnumeration = this.extensions.keys();
                    if (extensionsEnumeration != null) {
                        this.cachedDescription += "." + (String) extensionsEnumeration.nextElement();
                        while (extensionsEnumeration.hasMoreElements()) {
                            this.cachedDescription += ", ." + (String) extensionsEnumeration.nextElement();
                        }
                    }
                    this.cachedDescription += ")";
                }
            }
            return this.cachedDescription;
        }

        public void setDescription(String description) {
            this.description = description;
            this.cachedDescription = null;
        }

        public boolean isAcceptAll() {
            return acceptAll;
        }
    }

    /**
     * Panel for one FTP server. A login form turns into a directory browser driven by a single
     * FTPClient session, with naming and watermark options like those of the gateway panel. The
     * current server directory is published as ftp_target_directory after every move. The outer
     * itemStateChanged logs out and resets the form when another panel is selected.
     */
    private class FtpSourcePanel extends NamedPanel {
        private JPasswordField passwordField = new JPasswordField();

        private JTextField userField = new JTextField();

        private JComboBox directoryCombo;

        private JList directoryList;

        private JButton connectButton;

        private JButton newFolderButton;

        private DefaultListModel directoryModel;

        /**
         * The error label is only used when the username/password combination is invalid.
         */
        private JLabel errorLabel;

        private JComboBox nameSchemeCombo;

        private JTextField fileNameField;

        private JLabel fileNameLabel;

        /**
         * One session per panel, reused across connects. The outer class logs it out and
         * disconnects it when the panel is left.
         */
        private FTPClient ftpClient;

        private JLabel userLabel;

        private JLabel passwordLabel;

        private JLabel dirLabel;

        private CellConstraints cc;

        private JLabel schemeLabel;

        private JScrollPane directoryScroll;

        /**
         * Null when createWatermarkPanel built no watermark controls; showLoginForm, showBrowser
         * and layoutComponents test for this.
         */
        private JComboBox watermarkCombo;

        private JComboBox orientationCombo;

        private JComponent watermarkComponent;

        private JFileChooser fileChooser;

        private JLabel watermarkLabel;

        private JLabel orientationLabel;

        private JLabel watermarkTypeLabel;

        private boolean imageMagickAvailable = false;

        /**
         * Creates the panel for the given FTP server.
         * 
         * @param name the name of the object needed
         * for the combo box to know where the panel goes
         */
        public FtpSourcePanel(String name) {
            // Same construction order as the gateway panel: controls first, then layout (which
            // creates cc), then the connect button, and showLoginForm last, because it needs both
            // cc and the button's parent panel.
            super(name);
            this.imageMagickAvailable = ImageUtils.isImageMagickAvailable();
            this.ftpClient = new FTPClient();
            this.createNewFolderButton();
            this.createPasswordField();
            this.createUserField();
            this.createDirectoryList();
            this.createFileNameOptions();
            this.createWatermarkPanel();
            this.createLabels();
            this.layoutComponents();
            this.createConnectButton();
            this.showLoginForm();

        }

        private void createConnectButton() {
            // As in the gateway panel, the button lives in a wrapper panel that the show methods
            // add and remove. It starts disabled until both fields have text.
            this.connectButton = new JButton(new AbstractAction(AfeloProperties
                    .translate("img-03-0024")) {
                public void actionPerformed(ActionEvent arg0) {
                    onConnectClicked();
                }
            });
            JPanel connectPanel = new JPanel();
            connectPanel.setOpaque(false);
            connectPanel.add(this.connectButton);
            this.connectButton.setEnabled(false);
        }

        /**
         * 
         * @param host
         * @throws SocketException
         * @throws IOException
         */
        private void connect(String host) throws SocketException, IOException {
            // Connects and logs in, turning a refused login into an IOException, then switches to
            // passive mode. The directory combo and the list are loaded before the directory is
            // published and the browser shown. The name field, which refreshDirectoryList fills
            // with the last path segment, is cleared afterwards, and upload is enabled.
            this.ftpClient.connect(host);
            if (!this.ftpClient.login(this.userField.getText(),
                    new String(this.passwordField.getPassword()))) throw new IOException();
            this.ftpClient.enterLocalPassiveMode();

            // load the current directory
            this.refreshDirectoryList();
            // load the subdirectories of the current directory
            this.loadDirectories();
            AfeloProperties.getInstance().setProperty("ftp_target_directory",
                    this.getCurrentDirectory());
            this.showBrowser();
            this.fileNameField.setText("");
            SourceSelectionPanel.this.uploadButton.setEnabled(true);
        }

        /**
         * 
         * @param msg
         */
        private void showError(String msg) {
            // Logs out quietly, posts msg as the shared error when one is given, and returns to
            // the login form.
            try {
                this.ftpClient.logout();
            } catch (IOException e) {
            }

            if (msg != null) {
                AfeloProperties.getInstance().setProperty("error", msg);
                this.repaint();
            }
            this.showLoginForm();
        }

        /**
         * 
         * @throws IOException
         */
        private void loadDirectories() throws IOException {
            // The list always starts with "..", so the parent can be reached; the directories of
            // the working directory follow, except the "." and ".." entries.
            this.directoryModel.clear();
            this.directoryModel.addElement("..");

            FTPFile[] files = this.ftpClient.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory() && !files[i].getName().equals(".")
                        && !files[i].getName().equals("..")) {
                    this.directoryModel.addElement(files[i].getName());
                }
            }
        }

        /**
         * 
         * @param dir
         * @throws IOException
         */
        private void openDirectory(String dir) throws IOException {

            // ".." uses the parent-directory command. Any other name goes to
            // changeWorkingDirectory as given, so it may be relative (from the list) or absolute
            // (from the combo). Afterwards the combo, the list and ftp_target_directory are
            // refreshed.
            if (dir.equals("..")) {
                this.ftpClient.changeToParentDirectory();
            }
            else {
                this.ftpClient.changeWorkingDirectory(dir);
            }
            this.refreshDirectoryList();

            this.loadDirectories();
            AfeloProperties.getInstance().setProperty("ftp_target_directory",
                    this.getCurrentDirectory());
        }

        /**
         * 
         * refreshes all current directories
         * 
         */
        private void refreshDirectoryList() throws IOException {
            // Refills the combo with the working directory and all its parents. For "/pics/trip"
            // that is "/pics/trip", "/pics" and "/", and the name field becomes "trip". For "/"
            // the field becomes empty.
            String[] dirs = this.splitParentPaths(this.getCurrentDirectory());
            this.fileNameField.setText((dirs[0].substring(dirs[0].lastIndexOf("/") + 1)));
            // The listeners are detached so that emptying and refilling the combo does not open
            // directories; a fresh listener is attached at the end.
            ItemListener[] listeners = this.directoryCombo.getItemListeners();
            for (int i = 0; i < listeners.length; i++) {
                this.directoryCombo.removeItemListener(listeners[i]);
            }
            this.directoryCombo.removeAllItems();
            for (int i = 0; i < dirs.length; i++) {
                this.directoryCombo.addItem(dirs[i]);
            }

            // Selecting any combo entry opens that absolute path. A failure shows err-0003 and
            // returns to the login form.
            this.directoryCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    try {
                        FtpSourcePanel.this.openDirectory(
                                FtpSourcePanel.this.directoryCombo.getSelectedItem()
                                        .toString());
                    } catch (IOException e1) {
                        FtpSourcePanel.this.showError(
                                AfeloProperties.translate("err-0003"));
                    }
                }
            });
        }

        /**
         * 
         * @param currentDirectory
         * @return the directory and all of its parents
         */
        private String[] splitParentPaths(String currentDirectory) {
            // Collects the path and then each parent by cutting at the last '/'. "/pics/trip"
            // gives "/pics/trip", then "/pics", then the empty string, which ends the loop. "/" is
            // appended when missing, so the root is offered.
            ArrayList matches = new ArrayList();

            // add all parents of the directory to the list
            while (currentDirectory.indexOf("/") >= 0) {
                matches.add(currentDirectory);
                currentDirectory = currentDirectory.substring(0, currentDirectory.lastIndexOf("/"));
            }

            if (!matches.contains("/")) {
                // the root is always offered
                matches.add("/");
            }

            String[] tokens = new String[matches.size()];

            for (int i = 0; i < tokens.length; i++) {
                tokens[i] = matches.get(i).toString();
            }
            return tokens;
        }

        /**
         * 
         * @param name
         * @throws IOException
         */
        private void createDirectory(String name) throws IOException {
            // Creates name relative to the working directory and enters it through openDirectory,
            // which refreshes the combo, the list and the published directory.
            this.ftpClient.makeDirectory(name);
            this.openDirectory(name);
        }

        /**
         * Gets the current directory as a string representation
         * 
         * @return
         * @throws IOException
         */
        private String getCurrentDirectory() throws IOException {
            // Takes the path from the quoted part of the reply to the working-directory command:
            // 257 "/pics" is current gives /pics. A reply without a quote raises IOException.
            this.ftpClient.printWorkingDirectory();
            String s = this.ftpClient.getReplyString();
            if (s.indexOf("\"") < 0)
                throw new IOException();
            else
                s = s.substring(s.indexOf("\"") + 1, s.lastIndexOf("\""));
            return s;
        }

        private void showLoginForm() {
            // Same swap as in the gateway panel: the connect panel takes the directory list's
            // cell, and every browse, naming and watermark control is hidden.
            this.userLabel.setEnabled(true);
            this.passwordField.setEnabled(true);
            this.passwordLabel.setEnabled(true);
            this.userField.setEnabled(true);
            this.add(this.connectButton.getParent(), this.cc.xywh(3, 6, 6, 3));
            this.remove(this.directoryScroll);
            this.dirLabel.setVisible(false);
            this.directoryCombo.setVisible(false);
            this.newFolderButton.setVisible(false);
            this.nameSchemeCombo.setVisible(false);
            this.fileNameLabel.setVisible(false);
            this.fileNameField.setVisible(false);
            this.schemeLabel.setVisible(false);
            if (this.watermarkCombo != null) {
                this.watermarkCombo.setVisible(false);
                this.watermarkLabel.setVisible(false);
                this.orientationLabel.setVisible(false);
                this.watermarkTypeLabel.setVisible(false);
                this.watermarkComponent.setVisible(false);
                this.orientationCombo.setVisible(false);
            }
        }

        private void showBrowser() {
            // Unlike the gateway panel, it loads nothing itself, because connect has already
            // filled the list and the combo before calling it.
            this.userLabel.setEnabled(false);
            this.passwordField.setEnabled(false);
            this.passwordLabel.setEnabled(false);
            this.userField.setEnabled(false);
            this.remove(this.connectButton.getParent());
            this.add(this.directoryScroll, this.cc.xywh(3, 6, 6, 3));
            this.dirLabel.setVisible(true);
            this.directoryCombo.setVisible(true);
            this.newFolderButton.setVisible(true);
            this.nameSchemeCombo.setVisible(true);
            this.fileNameLabel.setVisible(true);
            this.fileNameField.setVisible(true);
            this.schemeLabel.setVisible(true);
            if (this.watermarkCombo != null) {
                this.watermarkCombo.setVisible(true);

                this.watermarkLabel.setVisible(true);
            }

        }

        private void createWatermarkPanel() {
            // Same reset and platform gate as the gateway panel. Without controls, watermarkCombo
            // stays null.
            AfeloProperties.getInstance().setProperty("watermark", "");
            AfeloProperties.getInstance().setProperty("watermark_type", "");
            AfeloProperties.getInstance().setProperty("watermark_orientation", "Center");
            if (!FileUtils.isWindows() && !FileUtils.isMac()) {
                if (!imageMagickAvailable)
                    return;
            }
            this.watermarkComponent = new JTextField();
            this.orientationLabel = new JLabel();

            this.orientationCombo = new JComboBox(
                    new String[] {
                            AfeloProperties.translate("img-05-0014"),
                            AfeloProperties.translate("img-05-0015"),
                            AfeloProperties.translate("img-05-0016"),
                            AfeloProperties.translate("img-05-0017"),
                            AfeloProperties.translate("img-05-0018") });
            this.watermarkTypeLabel = new JLabel(
                    AfeloProperties.translate("img-05-0019"),
                    SwingConstants.RIGHT);

            this.orientationCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Same identity lookup and index-to-orientation mapping as in the gateway
                    // panel.
                    int index = -1;
                    for (int i = 0; i < FtpSourcePanel.this.orientationCombo.getItemCount(); i++) {
                        if (e.getItem() == FtpSourcePanel.this.orientationCombo.getItemAt(i)) {
                            index = i;
                            break;
                        }
                    }
                    switch (index) {
                        case 0:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "Center");
                            break;
                        case 1:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "NorthEast");
                            break;
                        case 2:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "NorthWest");
                            break;
                        case 3:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "SouthEast");
                            break;
                        case 4:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "SouthWest");
                            break;
                    }
                }
            });
            if (FileUtils.isWindows() || FileUtils.isMac())
                this.watermarkCombo = new JComboBox(new String[] {
                        "-----",
                        AfeloProperties.translate("img-05-0023"),
                        AfeloProperties.translate("img-05-0024"),
                        "Standard Watermark"
                });
            else
                this.watermarkCombo = new JComboBox(new String[] {
                        "-----",
                        AfeloProperties.translate("img-05-0023"),
                        AfeloProperties.translate("img-05-0024") });

            this.watermarkCombo.setOpaque(false);

            this.watermarkCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // As in the gateway panel, each choice first removes the previous extra
                    // controls, then builds either the image file button, the text field, or only
                    // the orientation row for the default watermark.
                    int index = -1;
                    for (int i = 0; i < FtpSourcePanel.this.watermarkCombo.getItemCount(); i++) {
                        if (e.getItem() == FtpSourcePanel.this.watermarkCombo.getItemAt(i)) {
                            index = i;
                            break;
                        }
                    }
                    FtpSourcePanel.this.watermarkComponent.setVisible(false);
                    FtpSourcePanel.this.orientationLabel.setVisible(false);
                    FtpSourcePanel.this.orientationCombo.setVisible(false);
                    FtpSourcePanel.this.watermarkTypeLabel.setVisible(false);

                    FtpSourcePanel.this.remove(FtpSourcePanel.this.watermarkComponent);
                    FtpSourcePanel.this.remove(FtpSourcePanel.this.orientationLabel);
                    FtpSourcePanel.this.remove(FtpSourcePanel.this.orientationCombo);
                    FtpSourcePanel.this.remove(FtpSourcePanel.this.watermarkTypeLabel);

                    switch (index) {
                        case 1:
                            FtpSourcePanel.this.watermarkComponent = new JButton(
                                    AfeloProperties.translate("img-05-0022"));
                            FtpSourcePanel.this.orientationLabel = new JLabel(
                                    AfeloProperties.translate("img-05-0020"),
                                    SwingConstants.RIGHT);

                            // Create a file chooser
                            FtpSourcePanel.this.fileChooser = new JFileChooser();
                            ImageFileFilter filter = new ImageFileFilter();
                            filter.addExtension("jpg");
                            filter.addExtension("png");
                            filter.addExtension("tif");
                            filter.setDescription("JPG, PNG and GIF files");
                            FtpSourcePanel.this.fileChooser.setFileFilter(filter);

                            ((JButton) FtpSourcePanel.this.watermarkComponent)
                                    .addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent ae) {
                                            if (ae.getSource() == FtpSourcePanel.this.watermarkComponent) {
                                                int returnVal = FtpSourcePanel.this.fileChooser.showOpenDialog(currentPanel);
                                                if (returnVal == JFileChooser.APPROVE_OPTION) {
                                                    File file = FtpSourcePanel.this.fileChooser.getSelectedFile();
                                                    AfeloProperties.getInstance().setProperty("watermark",
                                                            file.getAbsolutePath());
                                                }
                                            }
                                        }
                                    });
                            AfeloProperties.getInstance().setProperty("watermark_type", "IMAGE");
                            FtpSourcePanel.this.watermarkComponent.setVisible(true);
                            FtpSourcePanel.this.orientationLabel.setVisible(true);
                            FtpSourcePanel.this.orientationCombo.setVisible(true);
                            FtpSourcePanel.this.watermarkTypeLabel.setVisible(true);

                            FtpSourcePanel.this.add(FtpSourcePanel.this.watermarkComponent,
                                    FtpSourcePanel.this.cc
                                            .xywh(7, 12, 2, 1));
                            FtpSourcePanel.this.add(FtpSourcePanel.this.orientationCombo,
                                    FtpSourcePanel.this.cc
                                            .xywh(7, 13, 2, 1));
                            FtpSourcePanel.this.add(FtpSourcePanel.this.orientationLabel,
                                    FtpSourcePanel.this.cc
                                            .xy(6, 12));
                            FtpSourcePanel.this.add(FtpSourcePanel.this.watermarkTypeLabel,
                                    FtpSourcePanel.this.cc
                                            .xy(6, 13));
                            break;
                        case 2:

                            FtpSourcePanel.this.watermarkComponent = new JTextField();
                            FtpSourcePanel.this.orientationLabel = new JLabel(
                                    AfeloProperties.translate("img-05-0021"),
                                    SwingConstants.RIGHT);

                            ((JTextField) FtpSourcePanel.this.watermarkComponent)
                                    .addKeyListener(new KeyListener() {

                                        public void keyTyped(KeyEvent arg0) {

                                        }

                                        public void keyPressed(KeyEvent arg0) {

                                        }

                                        public void keyReleased(KeyEvent arg0) {
                                            AfeloProperties.getInstance().setProperty("watermark",
                                                    ((JTextField) FtpSourcePanel.this.watermarkComponent)
                                                            .getText());
                                        }
                                    });

                            AfeloProperties.getInstance().setProperty("watermark_type", "TEXT");
                            FtpSourcePanel.this.watermarkComponent.setVisible(true);
                            FtpSourcePanel.this.orientationLabel.setVisible(true);
                            FtpSourcePanel.this.orientationCombo.setVisible(true);
                            FtpSourcePanel.this.watermarkTypeLabel.setVisible(true);

                            FtpSourcePanel.this.add(FtpSourcePanel.this.watermarkComponent,
                                    FtpSourcePanel.this.cc
                                            .xywh(7, 12, 2, 1));
                            FtpSourcePanel.this.add(FtpSourcePanel.this.orientationCombo,
                                    FtpSourcePanel.this.cc
                                            .xywh(7, 13, 2, 1));
                            FtpSourcePanel.this.add(FtpSourcePanel.this.orientationLabel,
                                    FtpSourcePanel.this.cc
                                            .xy(6, 12));
                            FtpSourcePanel.this.add(FtpSourcePanel.this.watermarkTypeLabel,
                                    FtpSourcePanel.this.cc
                                            .xy(6, 13));
                            break;
                        case 3:
                            // The default watermark comes from ImageMagickTool on Windows or when
                            // ImageMagick is available, otherwise from CoreImageProcessor, and the
                            // orientation row moves up to row 12.
                            ImageTool tool = null;
                            try {
                                tool = FileUtils.isWindows() ? new ImageMagickTool() :
                                        (imageMagickAvailable ? new ImageMagickTool() : new CoreImageProcessor());
                            } catch (IOException e1) {

                                e1.printStackTrace();
                            }

                            AfeloProperties.getInstance().setProperty("watermark", tool.getDefaultWatermark());
                            AfeloProperties.getInstance().setProperty("watermark_type", "IMAGE");

                            FtpSourcePanel.this.orientationCombo.setVisible(true);
                            FtpSourcePanel.this.watermarkTypeLabel.setVisible(true);

                            FtpSourcePanel.this.add(FtpSourcePanel.this.orientationCombo,
                                    FtpSourcePanel.this.cc
                                            .xywh(7, 12, 2, 1));
                            FtpSourcePanel.this.add(FtpSourcePanel.this.watermarkTypeLabel,
                                    FtpSourcePanel.this.cc
                                            .xy(6, 12));
                            break;
                    }
                    FtpSourcePanel.this.revalidate();
                    FtpSourcePanel.this.repaint();
                }
            });
        }

        private void createFileNameOptions() {
            // Same scheme layout as the gateway panel: indices 4 to 7 map to "nn", "dn", "dnn" and
            // "ndn", index 2 keeps the original names, and index 0 and the separators clear the
            // naming keys.
            this.nameSchemeCombo = new JComboBox(
                    new String[] {
                            AfeloProperties.translate("img-03-0010"),
                            "----------------",
                            AfeloProperties.translate("img-03-0011"),
                            "----------------",
                            AfeloProperties.translate("img-03-0012"),
                            AfeloProperties.translate("img-03-0028"),
                            AfeloProperties.translate("img-03-0013"),
                            AfeloProperties.translate("img-03-0014"),

                    });
            this.nameSchemeCombo.setOpaque(false);
            this.nameSchemeCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Identity comparison; both separators are the same interned literal and
                    // resolve to index 1.
                    if (findSchemeIndex(e.getItem()) > 3) {
                        FtpSourcePanel.this.fileNameLabel.setEnabled(true);
                        if (findSchemeIndex(e.getItem()) != 5) {
                            FtpSourcePanel.this.fileNameField.setEnabled(true);
                        }
                        AfeloProperties.getInstance().setProperty("file_name",
                                FtpSourcePanel.this.fileNameField.getText()); // default file name
                        AfeloProperties.getInstance().remove("separate_name");
                        switch (findSchemeIndex(e.getItem())) {
                            case 5:
                                AfeloProperties.getInstance().setProperty("name_scheme", "dn");
                                break;
                            case 6:
                                AfeloProperties.getInstance().setProperty("name_scheme", "dnn");
                                break;
                            case 7:
                                AfeloProperties.getInstance().setProperty("name_scheme", "ndn");
                                break;
                            default:
                                AfeloProperties.getInstance().setProperty("name_scheme", "nn");
                                break;
                        }
                    } else {
                        FtpSourcePanel.this.fileNameLabel.setEnabled(false);
                        FtpSourcePanel.this.fileNameField.setEnabled(false);
                        AfeloProperties.getInstance().remove("file_name");
                        AfeloProperties.getInstance().remove("name_scheme");
                        AfeloProperties.getInstance().remove("separate_name");
                    }
                    if (findSchemeIndex(e.getItem()) == 2) {
                        AfeloProperties.getInstance().remove("file_name");
                        AfeloProperties.getInstance().remove("name_scheme");
                        AfeloProperties.getInstance().setProperty("separate_name", "true"); // filenames will
                                                                                            // be preserved
                    }
                }
            });
            this.fileNameLabel = new JLabel(AfeloProperties.translate("img-03-0015"),
                    SwingConstants.RIGHT);
            this.fileNameLabel.setOpaque(false);

            this.fileNameField = new JTextField();
            this.fileNameField.addKeyListener(new KeyListener() {

                public void keyTyped(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    AfeloProperties.getInstance().setProperty("file_name",
                            FtpSourcePanel.this.fileNameField.getText());
                    AfeloProperties.getInstance().remove("separate_name");

                }
            });
            // Pre-filled from an earlier base name, or failing that from the published FTP
            // directory path.
            if (AfeloProperties.getInstance().getProperty("file_name") != null) {
                this.fileNameField.setText(AfeloProperties.getInstance().getProperty("file_name"));
            } else if (AfeloProperties.getInstance().getProperty("ftp_target_directory") != null) {
                this.fileNameField.setText(AfeloProperties.getInstance().getProperty(
                        "ftp_target_directory"));
            }
            this.fileNameLabel.setEnabled(false);
            this.fileNameField.setEnabled(false);
        }

        /**
         * 
         * @param obj
         * @return the index of the item in the name scheme combo box, or -1
         */
        private int findSchemeIndex(Object obj) {
            // Identity lookup over the scheme combo; returns -1 when the object is not one of its
            // items.
            for (int i = 0; i < this.nameSchemeCombo.getItemCount(); i++) {
                if (obj == this.nameSchemeCombo.getItemAt(i))
                    return i;
            }
            return -1;
        }

        private void layoutComponents() {
            this.setOpaque(false);
            this.directoryScroll = new JScrollPane();
            this.directoryScroll.setViewportView(this.directoryList);
            this.directoryScroll.setVerticalScrollBarPolicy(
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            this.directoryScroll.setHorizontalScrollBarPolicy(
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // Same grid as the gateway panel, so the connect panel and the directory list trade
            // the same cell and the watermark listener's cells line up.
            FormLayout layout = new FormLayout(
                    "FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(0.5),FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(0.5),FILL:DEFAULT:NONE,FILL:20PX:NONE",
                    "CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:10PX:NONE,CENTER:DEFAULT:NONE,TOP:DEFAULT:GROW(1.0),CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:20PX:NONE,CENTER:20PX:NONE,CENTER:40PX:NONE");

            this.cc = new CellConstraints();
            this.setLayout(layout);

            this.add(this.passwordLabel, this.cc.xy(2, 3));
            this.add(this.passwordField, this.cc.xywh(3, 3, 2, 1));
            this.add(this.userLabel, this.cc.xy(2, 2));
            this.add(this.userField, this.cc.xywh(3, 2, 2, 1));
            this.add(this.errorLabel, new CellConstraints(
                    6, 2, 3, 2, CellConstraints.DEFAULT,
                    CellConstraints.TOP));
            this.add(this.dirLabel, this.cc.xy(2, 5));
            this.add(this.directoryScroll, this.cc.xywh(3, 6, 6, 3));
            this.add(this.directoryCombo, this.cc.xywh(3, 5, 5, 1));
            this.add(this.newFolderButton, this.cc.xy(8, 5));
            // nameSchemeCombo, fileNameLabel and fileNameField are added more than once. Each add
            // moves the component, so the last cells apply: the combo ends up at column 3 of row
            // 10, spanning two columns.
            this.add(this.nameSchemeCombo, this.cc.xy(4, 10));
            this.add(this.fileNameLabel, this.cc.xy(6, 10));
            this.add(this.fileNameField, this.cc.xywh(7, 10, 2, 1));
            this.add(this.fileNameLabel, this.cc.xy(6, 10));
            this.add(this.fileNameField, this.cc.xywh(7, 10, 2, 1));
            this.add(this.schemeLabel, this.cc.xy(2, 10));
            this.add(this.nameSchemeCombo, this.cc.xywh(3, 10, 2, 1));
            // without ImageMagick (Linux), createWatermarkPanel builds no watermark controls
            if (this.watermarkCombo != null) {
                this.add(this.watermarkLabel, this.cc.xy(2, 12));
                this.add(this.watermarkCombo, this.cc.xywh(3, 12, 2, 1));
            }
        }

        private void createLabels() {
            this.errorLabel = new JLabel();
            this.errorLabel.setForeground(Color.RED);

            this.userLabel = new JLabel(AfeloProperties
                    .translate("img-03-0020"), SwingConstants.RIGHT);
            this.passwordLabel = new JLabel(AfeloProperties
                    .translate("img-03-0019"), SwingConstants.RIGHT);
            this.dirLabel = new JLabel(AfeloProperties.translate("img-03-0021"),
                    SwingConstants.RIGHT);
            this.schemeLabel = new JLabel(AfeloProperties
                    .translate("img-03-0008"), SwingConstants.RIGHT);
            this.watermarkLabel = new JLabel("Watermark: ", SwingConstants.RIGHT);
        }

        private void createDirectoryList() {
            this.directoryCombo = new JComboBox();
            this.directoryModel = new DefaultListModel();
            this.directoryList = new JList(this.directoryModel);
            this.directoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.directoryList.setCellRenderer(new FileListCellRenderer());
            this.directoryList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    if (FtpSourcePanel.this.directoryList.getModel().getSize() <= 0)
                        return;
                    if (evt.getClickCount() == 2) {
                        try {
                            FtpSourcePanel.this.openDirectory(
                                    FtpSourcePanel.this.directoryModel
                                            .elementAt(
                                                    FtpSourcePanel.this.directoryList
                                                            .locationToIndex(evt.getPoint()))
                                            .toString());
                        } catch (IOException e) {
                            FtpSourcePanel.this.showError(
                                    AfeloProperties.translate("err-0003"));
                        }
                    }
                }
            });
        }

        private void createUserField() {
            this.userField = new JTextField();
            this.userField.setColumns(20);
            // The user name remembered under the server-name key is offered again; outer
            // itemStateChanged also republishes it as ftp_user.
            if (AfeloProperties.getInstance().getProperty(this.getName()) != null) {
                this.userField.setText(
                        AfeloProperties.getInstance().getProperty(this.getName()));
            }
            this.userField.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent arg0) {
                }

                public void keyPressed(KeyEvent arg0) {
                }

                public void keyReleased(KeyEvent arg0) {
                    // Each key release clears a pending error, stores the text as ftp_user and
                    // under the server-name key, and enables connect only while both fields are
                    // non-empty.
                    if (AfeloProperties.getInstance().getProperty("error") != null) {
                        AfeloProperties.getInstance().remove("error");
                        FtpSourcePanel.this.repaint();
                    }

                    AfeloProperties.getInstance().setProperty("ftp_user",
                            FtpSourcePanel.this.userField.getText());
                    AfeloProperties.getInstance().setProperty(FtpSourcePanel.this.getName(),
                            AfeloProperties.getInstance().getProperty("ftp_user"));
                    FtpSourcePanel.this.connectButton.setEnabled(FtpSourcePanel.this.userField
                            .getText().length() > 0 &&
                            new String(FtpSourcePanel.this.passwordField.getPassword()).length() > 0);
                }
            });
        }

        private void createPasswordField() {
            this.passwordField = new JPasswordField();
            this.passwordField.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent arg0) {
                }

                public void keyPressed(KeyEvent arg0) {
                }

                public void keyReleased(KeyEvent e) {
                    // Enter connects through the action listener; releasing Enter does not clear
                    // the error that the connect may have just posted. Each release also stores
                    // the password as ftp_passwd.
                    if (e.getKeyCode() != KeyEvent.VK_ENTER &&
                            AfeloProperties.getInstance().getProperty("error") != null) {
                        AfeloProperties.getInstance().remove("error");
                        FtpSourcePanel.this.repaint();
                    }
                    AfeloProperties.getInstance().setProperty("ftp_passwd",
                            new String(FtpSourcePanel.this.passwordField.getPassword()));
                    FtpSourcePanel.this.connectButton
                            .setEnabled(FtpSourcePanel.this.userField.getText()
                                    .length() > 0 &&
                                    new String(FtpSourcePanel.this.passwordField
                                            .getPassword())
                                            .length() > 0);
                }
            });
            this.passwordField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onConnectClicked();
                }
            });
            this.passwordField.setColumns(20);
        }

        /**
         * Creates a button that creates a new folder on the FTP server.
         */
        private void createNewFolderButton() {
            this.newFolderButton = new JButton(new ImageIcon(
                    this.getClass()
                            .getResource("/icons/16x16/folder_new.png")));
            this.newFolderButton.setToolTipText(
                    AfeloProperties.translate("img-03-0022"));

            // Asks for a folder name and creates it in the working directory. Any failure restores
            // the cursor, posts err-0003 and returns to the login form.
            this.newFolderButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String name = JOptionPane.showInputDialog(FtpSourcePanel.this,
                            AfeloProperties.translate("img-03-0015"));
                    if (name == null)
                        return;
                    else {
                        try {
                            getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(
                                    Cursor.WAIT_CURSOR));
                            FtpSourcePanel.this.createDirectory(name);
                            getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
                        } catch (Exception e1) {
                            getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
                            FtpSourcePanel.this.showError(
                                    AfeloProperties.translate("err-0003"));
                        }
                    }
                }
            });
        }

        /**
         * Connects with the entered user name and password and shows an error if that fails.
         */
        private void onConnectClicked() {
            // Acts only when both fields have text. The host is the part of the panel name after
            // "://". A SocketException posts err-0003, and any other IOException, including a
            // refused login, posts err-0006.
            if (this.userField.getText().length() > 0
                    && new String(this.passwordField.getPassword()).length() > 0) {
                SourceSelectionPanel.this.wizard.setCursor(Cursor.getPredefinedCursor(
                        Cursor.WAIT_CURSOR));
                String protocol = "://";
                String host = this.getName().substring(
                        this.getName().indexOf(protocol) + protocol.length());
                try {
                    this.connect(host);
                } catch (SocketException e3) {
                    this.showError(AfeloProperties.translate("err-0003"));
                } catch (IOException x) {
                    this.showError(
                            "<html>" +
                                    AfeloProperties.translate("err-0006") +
                                    "</html>");
                }
                this.repaint();

                SourceSelectionPanel.this.wizard.setCursor(Cursor.getDefaultCursor());
            }
        }

        @Override
        public void paintComponent(Graphics g) {
            // Same error synchronisation as the gateway panel: the shared error key decides the
            // label text and the red or black field colors on each repaint.
            if (AfeloProperties.getInstance().getProperty("error") != null) {
                this.errorLabel.setText(AfeloProperties.getInstance().getProperty("error"));
                this.userField.setForeground(Color.RED);
                this.passwordField.setForeground(Color.RED);
            } else {
                this.errorLabel.setText("");
                this.userField.setForeground(Color.BLACK);
                this.passwordField.setForeground(Color.BLACK);
            }
            super.paintComponent(g);
        }
    }

    /**
     * A panel for choosing the local target directory. Default locations and a custom location option are provided.
     */
    private class LocalSourcePanel extends NamedPanel {
        /**
         * Replaced in the constructor before any listener is attached.
         */
        private JTextField pathField = new JTextField();

        private JCheckBox thumbnailCheck;

        private JComboBox schemeCombo;

        private JLabel fileNameLabel;

        private JTextField fileNameField;

        /**
         * The folder last accepted. setTargetDir stores only folders that exist, while the
         * constructor may take a shortcut folder as a fallback.
         */
        private File targetDir;

        /**
         * Built once by createShortcuts. The first entry is the fallback target, and setTargetDir
         * uses all entries for highlighting.
         */
        private ClickableLabel[] shortcuts;

        private CellConstraints cc;

        private JComboBox watermarkCombo;

        private JLabel watermarkLabel;

        private JComboBox orientationCombo;

        private JLabel watermarkTypeLabel;

        private JComponent watermarkComponent;

        private JLabel orientationLabel;

        private JFileChooser fileChooser;

        private boolean imageMagickAvailable = false;

        /**
         * Creates a new panel for selecting the local target directory.
         */
        public LocalSourcePanel() {
            // The shortcuts are built before targetDir because both fallbacks use the first
            // shortcut. When the target directory key is missing, new File(null) throws
            // NullPointerException, which the catch turns into that fallback.
            super(AfeloProperties.translate("img-03-0002"));
            this.imageMagickAvailable = ImageUtils.isImageMagickAvailable();

            this.createShortcuts();
            try {
                this.targetDir = new File(
                        AfeloProperties.getInstance().getProperty("target directory"));
            } catch (Exception e) {
                this.targetDir = ((FolderShortcut) this.shortcuts[0]).getFile();
            }

            // A stored folder that no longer exists also falls back to the first shortcut.
            if (this.targetDir == null || !this.targetDir.exists()) {
                this.targetDir = ((FolderShortcut) this.shortcuts[0]).getFile();
            }

            this.pathField = new JTextField();
            // Enter in the path field resolves the typed text and passes it to setTargetDir.
            this.pathField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    LocalSourcePanel.this.setTargetDir(LocalSourcePanel.this.resolveTargetDir());
                }
            });
            this.updatePathField();

            this.createThumbnailCheck();
            this.createSchemeOptions();
            this.createWatermarkPanel();

            this.layoutComponents();

        }

        private File resolveTargetDir() {
            // Turns the typed text into a folder. An existing file yields its parent. On systems
            // other than Windows, a relative path is retried under the default folder, so
            // "Pictures/out" becomes that folder plus "/Pictures/out". A folder that still does
            // not exist is created after a yes in the dialog; a no keeps the current target.
            File result = new File(this.pathField.getText());
            if (result.exists()) {
                return result.isDirectory() ? result : result.getParentFile();
            }
            else if (!FileUtils.isWindows()) {
                result = !result.isAbsolute() ?
                        new File(FileUtils.getDefaultFolder().getAbsolutePath()
                                + System.getProperty("file.separator") + this.pathField.getText()) :
                        new File(this.pathField.getText());
            }
            if (result.exists()) {
                return result.isDirectory() ? result : result.getParentFile();
            }

            int choice = JOptionPane.showConfirmDialog(
                    this,
                    "<html>" + AfeloProperties.translate("err-0016")
                            + "<br>" + AfeloProperties.translate("err-0017") + "</html>",
                    AfeloProperties.translate("err-01-003"),
                    JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                // The created folder is returned even if mkdirs fails, and setTargetDir then
                // rejects it because it does not exist.
                result.mkdirs();
                return result;
            } else {
                return this.targetDir;
            }
        }

        private void updatePathField() {
            // A folder inside the default folder is shown relative to it: with a default of
            // "/home/u", "/home/u/Pictures" is shown as "Pictures". The +1 skips the separator,
            // and the default folder itself is shown in full.
            this.pathField.setText(this.targetDir.getAbsolutePath());

            if (this.pathField.getText().startsWith(
                    FileUtils.getDefaultFolder().getAbsolutePath()) && !this.targetDir
                    .equals(FileUtils.getDefaultFolder())) {
                this.pathField.setText(
                        this.targetDir.getAbsolutePath().substring(
                                FileUtils.getDefaultFolder().getAbsolutePath().length() + 1));
            }
        }

        private void createThumbnailCheck() {
            // The checkbox starts ticked when thumbnail_generation exists, and it adds or removes
            // that key as it changes.
            this.thumbnailCheck = new JCheckBox(AfeloProperties.translate("img-03-0009"),
                    AfeloProperties.getInstance().getProperty("thumbnail_generation") != null);
            this.thumbnailCheck.setOpaque(false);
            this.thumbnailCheck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent arg0) {
                    if (LocalSourcePanel.this.thumbnailCheck.isSelected()) {
                        AfeloProperties.getInstance().setProperty("thumbnail_generation", "true");
                    } else {
                        AfeloProperties.getInstance().remove("thumbnail_generation");
                    }
                }
            });
        }

        private void createWatermarkPanel() {
            // Same reset and platform gate as the server panels. The label is created inside the
            // gate here, so without controls both watermarkLabel and watermarkCombo stay null.
            AfeloProperties.getInstance().setProperty("watermark", "");
            AfeloProperties.getInstance().setProperty("watermark_type", "");
            AfeloProperties.getInstance().setProperty("watermark_orientation", "Center");

            if (!FileUtils.isWindows() && !FileUtils.isMac()) {
                if (!this.imageMagickAvailable)
                    return;
            }

            this.watermarkComponent = new JTextField();
            this.orientationLabel = new JLabel();

            this.orientationCombo = new JComboBox(
                    new String[] {
                            AfeloProperties.translate("img-05-0014"),
                            AfeloProperties.translate("img-05-0015"),
                            AfeloProperties.translate("img-05-0016"),
                            AfeloProperties.translate("img-05-0017"),
                            AfeloProperties.translate("img-05-0018") });
            this.watermarkTypeLabel = new JLabel(
                    AfeloProperties.translate("img-05-0019"),
                    SwingConstants.RIGHT);

            this.orientationCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    int index = -1;
                    for (int i = 0; i < LocalSourcePanel.this.orientationCombo
                            .getItemCount(); i++) {
                        if (e.getItem() == LocalSourcePanel.this.orientationCombo.getItemAt(i)) {
                            index = i;
                            break;
                        }
                    }
                    switch (index) {
                        case 0:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "Center");
                            break;
                        case 1:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "NorthEast");
                            break;
                        case 2:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "NorthWest");
                            break;
                        case 3:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "SouthEast");
                            break;
                        case 4:
                            AfeloProperties.getInstance().setProperty("watermark_orientation",
                                    "SouthWest");
                            break;
                    }
                }
            });
            this.watermarkLabel = new JLabel("Watermark: ", SwingConstants.RIGHT);
            if (FileUtils.isWindows() || FileUtils.isMac())
                this.watermarkCombo = new JComboBox(new String[] {
                        "-----",
                        AfeloProperties.translate("img-05-0023"),
                        AfeloProperties.translate("img-05-0024"),
                        "Standard Watermark"
                });
            else
                this.watermarkCombo = new JComboBox(new String[] {
                        "-----",
                        AfeloProperties.translate("img-05-0023"),
                        AfeloProperties.translate("img-05-0024") });
            this.watermarkCombo.setOpaque(false);

            this.watermarkCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    int index = -1;
                    for (int i = 0; i < LocalSourcePanel.this.watermarkCombo.getItemCount(); i++) {
                        if (e.getItem() == LocalSourcePanel.this.watermarkCombo.getItemAt(i)) {
                            index = i;
                            break;
                        }
                    }
                    LocalSourcePanel.this.watermarkComponent.setVisible(false);
                    LocalSourcePanel.this.orientationLabel.setVisible(false);
                    LocalSourcePanel.this.orientationCombo.setVisible(false);
                    LocalSourcePanel.this.watermarkTypeLabel.setVisible(false);

                    LocalSourcePanel.this.remove(LocalSourcePanel.this.watermarkComponent);
                    LocalSourcePanel.this.remove(LocalSourcePanel.this.orientationLabel);
                    LocalSourcePanel.this.remove(LocalSourcePanel.this.orientationCombo);
                    LocalSourcePanel.this.remove(LocalSourcePanel.this.watermarkTypeLabel);

                    // Unlike the server panels, choosing "-----" here explicitly resets
                    // watermark_type to no watermark.
                    switch (index) {
                        case 0:
                            AfeloProperties.getInstance().setProperty("watermark_type", "");// none
                            break;
                        case 1:
                            LocalSourcePanel.this.watermarkComponent = new JButton(
                                    AfeloProperties.translate("img-05-0022"));
                            LocalSourcePanel.this.orientationLabel = new JLabel(
                                    AfeloProperties.translate("img-05-0020"),
                                    SwingConstants.RIGHT);
                            // Create a file chooser
                            LocalSourcePanel.this.fileChooser = new JFileChooser();
                            ImageFileFilter filter = new ImageFileFilter();
                            filter.addExtension("jpg");
                            filter.addExtension("png");
                            filter.addExtension("tif");
                            filter.setDescription("JPG, PNG and GIF files");
                            LocalSourcePanel.this.fileChooser.setFileFilter(filter);

                            ((JButton) LocalSourcePanel.this.watermarkComponent)
                                    .addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent ae) {
                                            if (ae.getSource() == LocalSourcePanel.this.watermarkComponent) {
                                                int returnVal = LocalSourcePanel.this.fileChooser.showOpenDialog(currentPanel);
                                                if (returnVal == JFileChooser.APPROVE_OPTION) {
                                                    File file = LocalSourcePanel.this.fileChooser.getSelectedFile();
                                                    AfeloProperties.getInstance().setProperty("watermark",
                                                            file.getAbsolutePath());
                                                }
                                            }
                                        }
                                    });
                            AfeloProperties.getInstance().setProperty("watermark_type", "IMAGE");
                            LocalSourcePanel.this.watermarkComponent.setVisible(true);
                            LocalSourcePanel.this.orientationLabel.setVisible(true);
                            LocalSourcePanel.this.orientationCombo.setVisible(true);
                            LocalSourcePanel.this.watermarkTypeLabel.setVisible(true);

                            // The file button and the orientation combo go in column 6 of rows 8
                            // and 9, with their labels in column 5, beside the watermark combo in
                            // row 8.
                            LocalSourcePanel.this.add(LocalSourcePanel.this.watermarkComponent,
                                    LocalSourcePanel.this.cc
                                            .xywh(6, 8, 1, 1));
                            LocalSourcePanel.this.add(LocalSourcePanel.this.orientationCombo,
                                    LocalSourcePanel.this.cc
                                            .xywh(6, 9, 1, 1));
                            LocalSourcePanel.this.add(LocalSourcePanel.this.orientationLabel,
                                    LocalSourcePanel.this.cc
                                            .xy(5, 8));
                            LocalSourcePanel.this.add(LocalSourcePanel.this.watermarkTypeLabel,
                                    LocalSourcePanel.this.cc
                                            .xy(5, 9));

                            break;
                        case 2:
                            LocalSourcePanel.this.watermarkComponent = new JTextField();
                            LocalSourcePanel.this.orientationLabel = new JLabel(
                                    AfeloProperties.translate("img-05-0021"),
                                    SwingConstants.RIGHT);

                            ((JTextField) LocalSourcePanel.this.watermarkComponent)
                                    .addKeyListener(new KeyListener() {

                                        public void keyTyped(KeyEvent arg0) {

                                        }

                                        public void keyPressed(KeyEvent arg0) {

                                        }

                                        public void keyReleased(KeyEvent arg0) {
                                            AfeloProperties.getInstance().setProperty("watermark",
                                                    ((JTextField) LocalSourcePanel.this.watermarkComponent)
                                                            .getText());
                                        }
                                    });

                            AfeloProperties.getInstance().setProperty("watermark_type", "TEXT");
                            LocalSourcePanel.this.watermarkComponent.setVisible(true);
                            LocalSourcePanel.this.orientationLabel.setVisible(true);
                            LocalSourcePanel.this.orientationCombo.setVisible(true);
                            LocalSourcePanel.this.watermarkTypeLabel.setVisible(true);

                            LocalSourcePanel.this.add(LocalSourcePanel.this.watermarkComponent,
                                    LocalSourcePanel.this.cc
                                            .xywh(6, 8, 1, 1));
                            LocalSourcePanel.this.add(LocalSourcePanel.this.orientationCombo,
                                    LocalSourcePanel.this.cc
                                            .xywh(6, 9, 1, 1));
                            LocalSourcePanel.this.add(LocalSourcePanel.this.orientationLabel,
                                    LocalSourcePanel.this.cc
                                            .xy(5, 8));
                            LocalSourcePanel.this.add(LocalSourcePanel.this.watermarkTypeLabel,
                                    LocalSourcePanel.this.cc
                                            .xy(5, 9));
                            break;
                        case 3:
                            ImageTool tool = null;
                            try {
                                // Same tool choice as in the server panels. Only the orientation
                                // combo is shown, in row 8 next to its label.
                                tool = (FileUtils.isWindows()) ? new ImageMagickTool() :
                                        (LocalSourcePanel.this.imageMagickAvailable ? new ImageMagickTool() : new CoreImageProcessor());
                            } catch (IOException e1) {

                                e1.printStackTrace();
                            }
                            AfeloProperties.getInstance().setProperty("watermark", tool.getDefaultWatermark());
                            AfeloProperties.getInstance().setProperty("watermark_type", "IMAGE");

                            LocalSourcePanel.this.orientationCombo.setVisible(true);
                            LocalSourcePanel.this.watermarkTypeLabel.setVisible(true);

                            LocalSourcePanel.this.add(LocalSourcePanel.this.orientationCombo,
                                    LocalSourcePanel.this.cc
                                            .xywh(6, 8, 1, 1));
                            LocalSourcePanel.this.add(LocalSourcePanel.this.watermarkTypeLabel,
                                    LocalSourcePanel.this.cc
                                            .xy(5, 8));
                            break;
                    }
                    LocalSourcePanel.this.revalidate();
                    LocalSourcePanel.this.repaint();
                }
            });
        }

        private void createSchemeOptions() {
            // Same eight entries and mapping as the server panels: indices 4 to 7 need a base
            // name, index 2 keeps original names, and index 0 and the separators clear the naming
            // keys.
            this.schemeCombo = new JComboBox(
                    new String[] {
                            AfeloProperties.translate("img-03-0010"),
                            "----------------",
                            AfeloProperties.translate("img-03-0011"),
                            "----------------",
                            AfeloProperties.translate("img-03-0012"),
                            AfeloProperties.translate("img-03-0028"),
                            AfeloProperties.translate("img-03-0013"),
                            AfeloProperties.translate("img-03-0014"),

                    });
            this.schemeCombo.setOpaque(false);
            this.schemeCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Identity comparison; either separator resolves to index 1 and clears the
                    // keys.
                    if (findSchemeIndex(e.getItem()) > 3) {
                        LocalSourcePanel.this.fileNameLabel.setEnabled(true);
                        if (findSchemeIndex(e.getItem()) != 5) {
                            LocalSourcePanel.this.fileNameField.setEnabled(true);
                        }
                        AfeloProperties.getInstance().setProperty("file_name",
                                LocalSourcePanel.this.fileNameField.getText()); // default file name
                        AfeloProperties.getInstance().remove("separate_name");
                        switch (findSchemeIndex(e.getItem())) {
                            case 5:
                                AfeloProperties.getInstance().setProperty("name_scheme", "dn");
                                break;
                            case 6:
                                AfeloProperties.getInstance().setProperty("name_scheme", "dnn");
                                break;
                            case 7:
                                AfeloProperties.getInstance().setProperty("name_scheme", "ndn");
                                break;
                            default:
                                AfeloProperties.getInstance().setProperty("name_scheme", "nn");
                                break;
                        }
                    } else {
                        LocalSourcePanel.this.fileNameLabel.setEnabled(false);
                        LocalSourcePanel.this.fileNameField.setEnabled(false);
                        AfeloProperties.getInstance().remove("file_name");
                        AfeloProperties.getInstance().remove("name_scheme");
                        AfeloProperties.getInstance().remove("separate_name");
                    }
                    if (findSchemeIndex(e.getItem()) == 2) {
                        AfeloProperties.getInstance().remove("file_name");
                        AfeloProperties.getInstance().remove("name_scheme");
                        AfeloProperties.getInstance().setProperty("separate_name", "true"); // filenames will
                                                                                            // be preserved
                    }
                }
            });
            this.fileNameLabel = new JLabel(AfeloProperties.translate("img-03-0015"),
                    SwingConstants.RIGHT);
            this.fileNameLabel.setOpaque(false);
            this.fileNameLabel.setEnabled(false);

            this.fileNameField = new JTextField();
            this.fileNameField.addKeyListener(new KeyListener() {

                public void keyTyped(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    AfeloProperties.getInstance().setProperty("file_name",
                            LocalSourcePanel.this.fileNameField.getText());
                    AfeloProperties.getInstance().remove("separate_name");
                }
            });
            // The field is pre-filled from an earlier base name, or else from the last segment of
            // the target directory: "/home/u/pics" gives "pics".
            if (AfeloProperties.getInstance().getProperty("file_name") != null) {
                this.fileNameField.setText(AfeloProperties.getInstance().getProperty("file_name"));
            } else if (AfeloProperties.getInstance().getProperty(
                    "target directory") != null) {
                this.fileNameField.setText((new File(
                        AfeloProperties.getInstance().getProperty("target directory"))).getName());
            }
            this.fileNameField.setEnabled(false);
        }

        private void layoutComponents() {
            this.setOpaque(false);
            // Seven columns and ten rows. The shortcut bar spans row 2, the path row 3, the
            // checkbox row 5, the scheme and name row 7, and the watermark row 8. The two growing
            // rows at the top and near the bottom centre the form vertically.
            FormLayout layout = new FormLayout(
                    "FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:35PX:GROW(0.4),FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(0.6),FILL:20PX:NONE",
                    "CENTER:DEFAULT:GROW(0.5),CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:20PX:GROW(0.5),CENTER:20PX:NONE,CENTER:40PX:NONE");
            this.cc = new CellConstraints();
            this.setLayout(layout);

            this.add(this.createShortcutPanel(), this.cc.xywh(3, 2, 4, 1));

            this.add(new JLabel(AfeloProperties.translate("img-03-0007"),
                    SwingConstants.RIGHT), this.cc.xy(2, 3));
            this.add(this.pathField, this.cc.xywh(3, 3, 4, 1));
            this.add(this.thumbnailCheck, this.cc.xy(3, 5));
            this.add(new JLabel(AfeloProperties.translate("img-03-0008"),
                    SwingConstants.RIGHT), this.cc.xy(2, 7));
            this.add(this.schemeCombo, this.cc.xy(3, 7));

            this.add(this.fileNameLabel, this.cc.xy(5, 7));
            this.add(this.fileNameField, this.cc.xy(6, 7));
            // without ImageMagick (Linux), createWatermarkPanel builds no watermark controls
            if (this.watermarkCombo != null) {
                this.add(this.watermarkCombo, this.cc.xy(3, 8));
                this.add(this.watermarkLabel, this.cc.xy(2, 8));
            }
        }

        private void createShortcuts() {
            // The shortcut order depends on the platform: pictures, desktop and home on Windows;
            // desktop, documents, pictures and home on Mac; home, desktop and documents elsewhere.
            // Folders the helper returns as null are skipped, so the first shortcut, the fallback
            // target, is the first folder that exists in that order.
            ArrayList temp = new ArrayList();

            if (FileUtils.isWindows()) {
                this.addShortcut(temp, FileUtils.getPicturesFolder(),
                        ImageUtils.getIcon("/images/image_small.png"));
                this.addShortcut(temp, FileUtils.getDesktopFolder(),
                        ImageUtils.getIcon("/images/desktop.png"));
                this.addShortcut(temp, FileUtils.getDefaultFolder(),
                        ImageUtils.getIcon("/images/home.png"));
            } else if (FileUtils.isMac()) {
                this.addShortcut(temp, FileUtils.getDesktopFolder(),
                        ImageUtils.getIcon("/images/desktop.png"));
                this.addShortcut(temp, FileUtils.getDocumentsFolder(),
                        ImageUtils.getIcon("/images/documents.png"));
                this.addShortcut(temp, FileUtils.getPicturesFolder(),
                        ImageUtils.getIcon("/images/image_small.png"));
                this.addShortcut(temp, FileUtils.getDefaultFolder(),
                        ImageUtils.getIcon("/images/home.png"));
            } else {
                this.addShortcut(temp, FileUtils.getDefaultFolder(),
                        ImageUtils.getIcon("/images/home.png"));
                this.addShortcut(temp, FileUtils.getDesktopFolder(),
                        ImageUtils.getIcon("/images/desktop.png"));
                this.addShortcut(temp, FileUtils.getDocumentsFolder(),
                        ImageUtils.getIcon("/images/documents.png"));
            }
            this.shortcuts = new FolderShortcut[temp.size()];
            for (int i = 0; i < this.shortcuts.length; i++) {
                this.shortcuts[i] = (FolderShortcut) temp.get(i);
            }
        }

        /**
         * 
         * @return the panel holding the folder shortcuts and the browse button
         */
        private JComponent createShortcutPanel() {
            JPanel result = new JPanel(new BorderLayout());
            result.setOpaque(false);
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            // A two-space label follows every shortcut, the last one included, and the browse link
            // comes after all of them.
            for (int i = 0; i < this.shortcuts.length; i++) {
                panel.add(this.shortcuts[i]);
                if (i < this.shortcuts.length) {
                    panel.add(new JLabel("  "));
                }
            }

            panel.add(this.createBrowseButton());
            result.add("West", panel);
            return result;
        }

        /**
         * 
         * @return a label that opens a directory chooser
         */
        private ClickableLabel createBrowseButton() {
            return new ClickableLabel(
                    ImageUtils.getIcon("/images/folder_search.png"),
                    AfeloProperties.translate("img-01-0006"), Color.BLACK, Color.GRAY,
                    (new JLabel()).getFont()) {
                @Override
                public void onClick() {
                    // The chooser opens at the current target and allows only directories. The
                    // custom file view from FileUtils is used on every platform except Mac. An
                    // approved folder goes through setTargetDir.
                    JFileChooser chooser = new JFileChooser(LocalSourcePanel.this.targetDir);
                    if (!FileUtils.isMac()) {
                        chooser.setFileView(FileUtils.createFileView());
                    }
                    chooser.setFileFilter(new DirectoryFilter(true));
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                    if (chooser.showOpenDialog(this.getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION) {
                        LocalSourcePanel.this.setTargetDir(chooser.getSelectedFile());
                    }
                }
            };
        }

        /**
         * 
         * @param temp
         * @param file
         * @param icon
         */
        private void addShortcut(ArrayList temp, File file, Icon icon) {
            // Null folders are skipped. The shortcut text is the system display name of the
            // folder, and the shortcut keeps this panel as its owner.
            if (file == null)
                return;
            temp.add(new FolderShortcut(
                    file,
                    icon,
                    FileSystemView.getFileSystemView().getSystemDisplayName(file),
                    Color.BLACK,
                    Color.GRAY,
                    (new JLabel()).getFont(),
                    this));
        }

        private int findSchemeIndex(Object obj) {
            // Identity lookup over the scheme combo; returns -1 when the object is not one of its
            // items.
            for (int i = 0; i < this.schemeCombo.getItemCount(); i++) {
                if (obj == this.schemeCombo.getItemAt(i))
                    return i;
            }
            return -1;
        }

        /**
         * Sets the target directory for the local images. If the directory is valid, the upload button is enabled.
         * 
         * @param targetDir
         */
        private void setTargetDir(File targetDir) {
            // A missing or non-existent folder disables upload and keeps the previous target
            // unchanged.
            if (targetDir == null || !targetDir.exists()) {
                SourceSelectionPanel.this.uploadButton.setEnabled(false);
                return;
            }

            this.targetDir = targetDir;
            AfeloProperties.getInstance().setProperty("target directory",
                    this.targetDir.getAbsolutePath());
            this.updatePathField();

            // The shortcut whose folder equals the new target gets black as its normal color and
            // all others gray, so the active location stands out.
            for (int i = 0; i < this.shortcuts.length; i++) {
                if (this.targetDir.equals(
                        ((FolderShortcut) this.shortcuts[i]).getFile())) {
                    this.shortcuts[i].setNormalColor(Color.BLACK);
                }
                else {
                    this.shortcuts[i].setNormalColor(Color.GRAY);
                }
                this.shortcuts[i].repaint();
            }

            // Upload is allowed once an existing folder has been set.
            SourceSelectionPanel.this.uploadButton.setEnabled(true);
        }
    }

    /**
     * A scrollable panel whose scroll increments follow the height of its first component.
     */
    private class ScrollablePanel extends JPanel implements Scrollable {

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
         */
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for the panel's full preferred size; the scroll pane shows scroll
            // bars when the space is smaller.
            return this.getPreferredSize();
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle,
         * int, int)
         */
        public int getScrollableUnitIncrement(Rectangle arg0, int i, int j) {
            // One scroll step is half the height of the first component. In the entry list's
            // single-column grid all rows have the same height, so 56-pixel rows scroll by 28. An
            // empty panel returns 0.
            if (this.getComponentCount() > 0) {
                return this.getComponent(0).getHeight() / 2;
            } else {
                return 0;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle,
         * int, int)
         */
        public int getScrollableBlockIncrement(Rectangle arg0, int i, int j) {
            // A block scroll uses the same half-row step as a unit scroll.
            if (this.getComponentCount() > 0) {
                return this.getComponent(0).getHeight() / 2;
            } else {
                return 0;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
         */
        public boolean getScrollableTracksViewportWidth() {
            // Returning false keeps the panel at its preferred width instead of stretching it to
            // the viewport, so a horizontal scroll bar can appear.
            return false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
         */
        public boolean getScrollableTracksViewportHeight() {
            // Returning false keeps the preferred height, so a vertical scroll bar can appear when
            // there are many entries.
            return false;
        }
    }

    /**
     * The panel with the list of possible targets
     */
    private class SourceListPanel extends NamedPanel {
        public SourceListPanel() {
            // The content is empty until rebuild, which the outer itemStateChanged calls each time
            // this panel is selected.
            super(AfeloProperties.translate("img-03-0001"));
        }

        /**
         * Rebuilds the buttons.
         */
        private void rebuild() {
            // Rebuilds the entries from scratch, so removeAll first drops the previous scroll
            // pane.
            this.removeAll();
            JPanel buttonPanel = new ScrollablePanel();
            buttonPanel.setLayout(new GridLayout(0, 1));
            buttonPanel.setOpaque(false);

            File desktopDir = FileUtils.getDesktopFolder();
            // The desktop entry appears only when the desktop folder can be found.
            if (desktopDir != null) {
                this.addDesktopEntry(buttonPanel, desktopDir);
            }

            this.addLocalEntry(buttonPanel);
            // Without any stored servers a single entry leads to the server list; otherwise there
            // is one entry per stored server.
            boolean empty = AfeloProperties.getInstance().getProperty(
                    "serverlist") == null;

            if (empty) {
                this.addInternetEntry(buttonPanel);
            }
            else {
                this.addServerEntries(buttonPanel);
            }
            JScrollPane scrollPane = new JScrollPane(buttonPanel);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setBorder(null);
            this.setOpaque(false);

            // The scroll pane sits in the two middle columns of the growing row, with margins on
            // the right and at the top.
            FormLayout layout = new FormLayout(
                    "FILL:DEFAULT:GROW(0.2),FILL:DEFAULT:GROW(0.5),FILL:DEFAULT:GROW(0.5),FILL:20PX:NONE",
                    "CENTER:20PX:NONE,TOP:DEFAULT:GROW(1.0),CENTER:DEFAULT:NONE,CENTER:20PX:NONE");
            CellConstraints cc = new CellConstraints();
            this.setLayout(layout);
            this.add(scrollPane, cc.xywh(2, 2, 2, 1));
        }

        /**
         * Adds the entry that opens the server list.
         * 
         * @param buttonPanel - the panel that holds the buttons.
         */
        private void addInternetEntry(JPanel buttonPanel) {
            ClickableLabel mainLabel = new ClickableLabel(
                    ImageUtils.getIcon("/images/internet.png"),
                    AfeloProperties.translate("img-03-0006b"),
                    Color.BLACK,
                    Color.GRAY,
                    new Font("Arial",
                            Font.BOLD,
                            16)) {
                @Override
                public void onClick() {
                    // Selects the server-list panel, found by type because its index moves as
                    // servers are added.
                    for (int i = 0; i < SourceSelectionPanel.this.sourceCombo
                            .getItemCount(); i++) {
                        if (SourceSelectionPanel.this.sourceCombo.getItemAt(i) instanceof ServerListPanel) {
                            SourceSelectionPanel.this.sourceCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                }
            };
            mainLabel.setOpaque(false);
            mainLabel.setHorizontalAlignment(SwingConstants.LEFT);
            // Twenty extra pixels of height give the large entries space between them in the grid.
            mainLabel.setPreferredSize(new Dimension(
                    mainLabel.getPreferredSize().width,
                    mainLabel.getPreferredSize().height + 20));
            buttonPanel.add(mainLabel);
        }

        /**
         * Adds one entry for each configured server.
         * 
         * @param buttonPanel - the panel that holds the buttons.
         */
        private void addServerEntries(JPanel buttonPanel) {
            // One entry per stored server, in stored order. Names starting with "http" get the
            // gateway icon and all others the FTP icon.
            StringTokenizer st = new StringTokenizer(
                    AfeloProperties.getInstance().getProperty("serverlist"), ";");
            ClickableLabel tempLabel;
            while (st.hasMoreTokens()) {
                final String server = st.nextToken();
                ImageIcon temp = server.startsWith("http") ?
                        ImageUtils.getIcon("/images/agate_server.png") :
                        ImageUtils.getIcon("/images/ftp_server.png");
                tempLabel = new ClickableLabel(
                        temp,
                        AfeloProperties.translate("img-03-0006", new Object[] { server }),
                        Color.BLACK,
                        Color.GRAY,
                        new Font("Arial", Font.BOLD, 16)) {
                    @Override
                    public void onClick() {
                        // Finds the server panel whose string form equals the stored name and
                        // selects it. The FTP and gateway tests differ only in type, and both rely
                        // on the panel's string form being its name.
                        for (int i = 0; i < SourceSelectionPanel.this.sourceCombo
                                .getItemCount(); i++) {
                            if (SourceSelectionPanel.this.sourceCombo.getItemAt(i) instanceof FtpSourcePanel &&
                                    SourceSelectionPanel.this.sourceCombo.getItemAt(i).toString()
                                            .equals(server)) {
                                SourceSelectionPanel.this.sourceCombo.setSelectedIndex(i);
                                break;
                            }
                            else if (SourceSelectionPanel.this.sourceCombo.getItemAt(i) instanceof NetworkSourcePanel &&
                                    SourceSelectionPanel.this.sourceCombo.getItemAt(i).toString()
                                            .equals(server)) {
                                SourceSelectionPanel.this.sourceCombo.setSelectedIndex(i);
                                break;
                            }
                        }
                    }
                };
                tempLabel.setOpaque(false);
                tempLabel.setHorizontalAlignment(SwingConstants.LEFT);
                tempLabel.setPreferredSize(new Dimension(tempLabel.getPreferredSize().width, tempLabel
                        .getPreferredSize().height + 20));
                buttonPanel.add(tempLabel);
            }
        }

        /**
         * Adds the entry for a local folder.
         * 
         * @param buttonPanel - the panel that holds the buttons.
         */
        private void addLocalEntry(JPanel buttonPanel) {
            ClickableLabel mainLabel = new ClickableLabel(
                    ImageUtils.getIcon("/images/local_folder.png"),
                    AfeloProperties.translate("img-03-0005"),
                    Color.BLACK,
                    Color.GRAY,
                    new Font("Arial",
                            Font.BOLD,
                            16)) {
                @Override
                public void onClick() {
                    for (int i = 0; i < SourceSelectionPanel.this.sourceCombo
                            .getItemCount(); i++) {
                        if (SourceSelectionPanel.this.sourceCombo.getItemAt(i) instanceof LocalSourcePanel) {
                            SourceSelectionPanel.this.sourceCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                }
            };
            mainLabel.setOpaque(false);
            mainLabel.setHorizontalAlignment(SwingConstants.LEFT);

            mainLabel.setPreferredSize(new Dimension(
                    mainLabel.getPreferredSize().width,
                    mainLabel.getPreferredSize().height + 20));
            buttonPanel.add(mainLabel);
        }

        /**
         * Adds the button for "all to desktop".
         * 
         * @param buttonPanel - the panel that holds the buttons.
         */
        private void addDesktopEntry(JPanel buttonPanel, File desktopDir) {
            // Clicking creates no folder. It publishes a fresh local target on the desktop and
            // advances the wizard at once, without the upload button.
            final String path = desktopDir.getAbsolutePath();
            ClickableLabel mainLabel = new ClickableLabel(
                    ImageUtils.getIcon("/images/desktop_large.png"),
                    AfeloProperties.translate("img-03-0004"),
                    Color.BLACK,
                    Color.GRAY,
                    new Font("Arial",
                            Font.BOLD,
                            16)) {
                @Override
                public void onClick() {
                    // The folder name is a fixed prefix, then the year, two-digit month and day,
                    // then "_", the hour and the minute without padding, so 9:05 produces "_95".
                    Calendar calendar = new GregorianCalendar();
                    StringBuffer name = new StringBuffer("AFELO_IMG");
                    name.append("_");
                    name.append(calendar.get(Calendar.YEAR));
                    if(calendar.get(Calendar.MONTH) + 1 < 10) {
                        name.append("0" + (calendar.get(Calendar.MONTH) + 1));
                    } else {
                        name.append((calendar.get(Calendar.MONTH) + 1));    
                    }
                    if(calendar.get(Calendar.DAY_OF_MONTH) < 10) {
                        name.append("0" + calendar.get(Calendar.DAY_OF_MONTH));
                    } else {
                        name.append(calendar.get(Calendar.DAY_OF_MONTH));   
                    }
                    name.append("_" + calendar.get(Calendar.HOUR_OF_DAY));
                    name.append(calendar.get(Calendar.MINUTE));

                    String defaultName = name.toString();
                    File destination = new File(path, defaultName);
                    // An existing folder with that name gets a numbered suffix: the name with "_1"
                    // is tried first, then "_2", until a free name is found.
                    int index = 1;
                    while (destination.exists()) {
                        destination = new File(path, defaultName + "_" + index++);
                    }
                    // Thumbnails are switched off for this quick target, and the local target keys
                    // are written before the wizard moves on.
                    AfeloProperties.getInstance().remove("thumbnail_generation");
                    AfeloProperties.getInstance().setProperty("target", "local");
                    AfeloProperties.getInstance().setProperty("target directory",
                            destination.getAbsolutePath());
                    SourceSelectionPanel.this.wizard.next();
                }
            };
            mainLabel.setOpaque(false);
            mainLabel.setHorizontalAlignment(SwingConstants.LEFT);
            mainLabel.setPreferredSize(new Dimension(
                    mainLabel.getPreferredSize().width,
                    mainLabel.getPreferredSize().height + 20));
            buttonPanel.add(mainLabel);
        }
    }

}
