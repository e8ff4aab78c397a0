/*
 * Settings tab holding an EXIF author, address and licence form. Every edit is written straight
 * into PropertyStore under exif_author, exif_address, exif_licence and exif_licence_text, while
 * the initial values come from AfeloProperties. The licence combo box stores the chosen index.
 * Picking the last, translated entry reveals a free-text row whose contents become the licence
 * text. Any other choice hides that row and stores the entry's own name as the text. A link opens
 * the Creative Commons licence page through the applet context inside an applet, and through
 * NetworkUtils otherwise.
 */
package lu.lorvavio.afelo.server;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lu.lorvavio.afelo.Afelo;
import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.files.GraphicsUtils;
import lu.lorvavio.files.NetworkUtils;

public class LicenceSettingsPanel extends BasePanel {

	private JLabel authorLabel;
	private JTextField authorField;

	private JLabel licenceLabel;
	private JComboBox licenceComboBox;

	private JLabel licenceTextLabel;
	private JTextField licenceTextField;

	private JLabel addressLabel;
	private JTextField addressField;

	private JPanel formPanel;

	private ClickableLabel creativeCommonsLink;

	public LicenceSettingsPanel(Afelo app) {
		super(AfeloProperties.translate("set-03-0001"));

		setOpaque(false);
		setLayout(new BorderLayout());

		buildForm();

		// Add everything in the correct order
		add(GraphicsUtils.createVerticalSpacer(30), BorderLayout.NORTH);
		add(formPanel, BorderLayout.CENTER);
	}

	private void buildForm() {

		// Two columns, 150-pixel right-aligned labels and 450-pixel fields, and five rows, the
		// last one taller for the link.
		FormLayout layout = new FormLayout("right:150px, fill:450px",
				"center:30px, center:30px, center:30px, center:30px, center:50px");

		CellConstraints con = new CellConstraints();
		formPanel = new JPanel();
		formPanel.setOpaque(false);
		formPanel.setLayout(layout);

		// ===============================
		// COMPONENTS
		// ===============================
		authorLabel = new JLabel(AfeloProperties.translate("set-03-0002"),
				JLabel.RIGHT);
		authorField = new JTextField();

		licenceLabel = new JLabel(AfeloProperties.translate("set-03-0003"),
				JLabel.RIGHT);
		// Index 0 is the ---- placeholder, 1 to 7 are fixed licence names and 8, the last, is the
		// translated custom entry. Later checks find the custom entry through getItemCount, so it
		// must stay last.
		licenceComboBox = new JComboBox(new String[] {
				"----",
				"Creative Commons: Attribution",
				"Creative Commons: Attribution Share Alike",
				"Creative Commons: Attribution No Derivatives",
				"Creative Commons: Attribution Non-Commercial",
				"Creative Commons: Attribution Non-Commercial Share Alike",
				"Creative Commons: Attribution Non-Commercial No Derivatives",
				"GPL", AfeloProperties.translate("set-03-0006") });

		licenceTextLabel = new JLabel(
				AfeloProperties.translate("set-03-0005"),
				JLabel.RIGHT);
		licenceTextField = new JTextField();
		// Hidden until the custom entry is selected, either from the saved index below or through
		// the combo listener.
		licenceTextLabel.setVisible(false);
		licenceTextField.setVisible(false);

		licenceTextField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Writes on every key release, so the store always holds the current field text
				// without a submit step.
				PropertyStore.getInstance().setProperty("exif_licence_text",
						licenceTextField.getText());
			}
		});

		addressLabel = new JLabel(AfeloProperties.translate("set-03-0004"),
				JLabel.RIGHT);
		addressField = new JTextField();

		// Fields are seeded from AfeloProperties. ConfigurationWindow copies those same values
		// into the store first, so a field left untouched keeps its value when saved.
		if (AfeloProperties.getInstance().getProperty("exif_author") != null) {
			authorField.setText(AfeloProperties.getInstance().getProperty(
					"exif_author"));
		}

		if (AfeloProperties.getInstance().getProperty("exif_licence") != null) {
			// A non-numeric saved value makes Integer.valueOf throw NumberFormatException here.
			// The index is set before the item listener is attached, so this selection writes
			// nothing to the store.
			int i = Integer.valueOf(AfeloProperties.getInstance().getProperty(
					"exif_licence"));
			licenceComboBox.setSelectedIndex(i);
			// With nine entries, index 8 counts as custom and shows the saved free text.
			if (i >= licenceComboBox.getItemCount() - 1) {
				licenceTextLabel.setVisible(true);
				licenceTextField.setVisible(true);
				licenceTextField.setText(AfeloProperties.getInstance()
						.getProperty("exif_licence_text"));
			}
		}

		if (AfeloProperties.getInstance().getProperty("exif_address") != null) {
			addressField.setText(AfeloProperties.getInstance().getProperty(
					"exif_address"));
		}

		// ===============================
		// LINKS
		// ===============================
		StringBuilder html = new StringBuilder();
		// The empty href only gives link styling; navigation happens in onClick.
		html.append("<html><a href=\"\">");
		html.append(AfeloProperties.translate("set-03-0007"));
		html.append("</a></html>");

		creativeCommonsLink = new ClickableLabel(null, html.toString(),
				Color.BLACK, Color.BLACK, new Font("Arial", Font.PLAIN, 12)) {

			@Override
			public void onClick() {
				// Inside an applet the browser is asked to show the page; otherwise NetworkUtils
				// opens it and any failure is ignored.
				if (this.getTopLevelAncestor() instanceof JApplet) {
					JApplet applet = (JApplet) this.getTopLevelAncestor();
					try {
						applet.getAppletContext().showDocument(
								new URL("http://creativecommons.org/about/licenses"));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					try {
						NetworkUtils.openUrl("http://creativecommons.org/about/licenses");
					} catch (Exception ex) {
					}
				}
			}

		};

		// ===============================
		// ADD COMPONENTS
		// ===============================

		formPanel.add(this.authorLabel, con.xy(1, 1));
		formPanel.add(this.authorField, con.xy(2, 1));

		formPanel.add(this.addressLabel, con.xy(1, 2));
		formPanel.add(this.addressField, con.xy(2, 2));

		formPanel.add(this.licenceLabel, con.xy(1, 3));
		formPanel.add(this.licenceComboBox, con.xy(2, 3));

		formPanel.add(this.licenceTextLabel, con.xy(1, 4));
		formPanel.add(this.licenceTextField, con.xy(2, 4));

		formPanel.add(this.creativeCommonsLink, con.xy(2, 5));

		// ===============================
		// LISTENERS
		// ===============================

		// author
		this.authorField.addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				PropertyStore.getInstance().setProperty("exif_author",
						authorField.getText());
			}
		});

		// licence
		this.licenceComboBox.addItemListener(new ItemListener() {

			// JComboBox fires this for the deselected old item and then the selected new one, so
			// the stored index ends as the new selection.
			public void itemStateChanged(ItemEvent e) {

				int index = -1;

				// Finds the index by reference against the model's own entries; no match leaves
				// -1.
				for (int i = 0; i < licenceComboBox.getItemCount(); i++) {
					if (e.getItem() == licenceComboBox.getItemAt(i)) {
						index = i;
						break;
					}
				}

				PropertyStore.getInstance().setProperty("exif_licence",
						Integer.valueOf(index).toString());

				if (index < licenceComboBox.getItemCount() - 1) { // not the last item
					licenceTextLabel.setVisible(false);
					licenceTextField.setVisible(false);

					// Index 1, for example, stores the text Creative Commons: Attribution,
					// overwriting any custom text held in the store.
					PropertyStore
							.getInstance()
							.setProperty("exif_licence_text",
									(String) licenceComboBox.getItemAt(index));
				} else {
					licenceTextLabel.setVisible(true);
					licenceTextField.setVisible(true);

					// Restores the saved custom text only when the saved index was itself the
					// custom one; otherwise the field keeps what it shows.
					if (AfeloProperties.getInstance().getProperty("exif_licence") != null
							&& Integer.valueOf(
							AfeloProperties.getInstance().getProperty(
									"exif_licence")).intValue() >= licenceComboBox
							.getItemCount() - 1) {
						licenceTextField.setText(AfeloProperties.getInstance()
								.getProperty("exif_licence_text"));
					}
				}
			}

		});

		// address
		this.addressField.addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Same per-keystroke write as the author field.
				PropertyStore.getInstance().setProperty("exif_address",
						addressField.getText());
			}
		});
	}
}
