/*
 * Page that asks for a server URL. Enter in the field or the continue button calls
 * actionPerformed, which runs saveServer. saveServer resolves the URL, merges it in sorted order
 * into the "serverlist" property of AfeloProperties, saves the user configuration and calls reset.
 * Only after a successful save is the application restarted and the JVM exited. The back button
 * only calls reset. populate must run before any input, because the field and buttons are created
 * in buildPanel.
 */
package lu.lorvavio.afelo.welcome;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.IndexedItem;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.afelo.TitledPage;
import lu.lorvavio.afelo.server.ConfigurationWindow;
import lu.lorvavio.files.NetworkUtils;

/**
 * Ask for a server's url.
 */
public class ServerEntryStep extends TitledPage implements ActionListener {
   private JTextField serverField;
   private MultiPage wizard;
   private JButton continueButton;

   public ServerEntryStep(MultiPage m) {
      // Starts with an empty title, which populate replaces with the translated one.
      super(m.getApp(), new String());
      wizard = m;
   }

   public void populate() {
      setTitle(AfeloProperties.translate("welc-title-02b"));
      setContent(buildPanel());
   }

   /**
    * Fires index 0 to the listeners and then clears them, the same as in ChangelogStep.
    */
   public void reset() {
      fireEvent(new IndexedItem(this, 0));
      clearListeners();
   }

   public JPanel buildPanel() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setOpaque(false);

      serverField = new JTextField();
      // continueButton is created in buildButtons, which runs at the end of this method, before
      // the user can type.
      serverField.addKeyListener(new KeyListener() {
         public void keyTyped(KeyEvent e) {
         }

         public void keyPressed(KeyEvent e) {
         }

         public void keyReleased(KeyEvent e) {
            continueButton.setEnabled(serverField.getText().length() > 0);
         }
      });
      serverField.grabFocus();
      serverField.addActionListener(this);
      serverField.setToolTipText(AfeloProperties.translate("serv-0003"));

      JPanel form = new JPanel();
      form.setOpaque(false);

      // Labels go in column 2, right-aligned, and inputs in column 4. Row 3 grows and holds the
      // hint under the field, and row 4 holds the explanatory text.
      FormLayout layout = new FormLayout(
            "FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:10PX:NONE,FILL:DEFAULT:GROW(1.0),FILL:20PX:NONE",
            "CENTER:20PX:NONE,CENTER:DEFAULT:NONE,TOP:DEFAULT:GROW(1.0),TOP:DEFAULT:NONE,CENTER:20PX:NONE");

      CellConstraints cons = new CellConstraints();
      form.setLayout(layout);

      JLabel label = new JLabel();
      label.setHorizontalAlignment(JLabel.RIGHT);
      label.setOpaque(false);
      label.setText(AfeloProperties.translate("welc-02-0003"));
      form.add(label, cons.xy(2, 2));

      form.add(serverField, cons.xy(4, 2));

      label = new JLabel();
      label.setHorizontalAlignment(JLabel.RIGHT);
      label.setVerticalAlignment(JLabel.TOP);
      label.setOpaque(false);
      label.setText(AfeloProperties.translate("welc-02-0004"));
      form.add(label, cons.xy(2, 4));

      label = new JLabel();
      label.setOpaque(false);
      label.setText("<html>" + AfeloProperties.translate("welc-02-0005") + "</html>");

      form.add(label, cons.xy(4, 4));

      label = new JLabel();
      // Same text as the field's tooltip, shown permanently under it.
      label.setText(AfeloProperties.translate("serv-0003"));
      form.add(label, cons.xy(4, 3));

      panel.add(BorderLayout.CENTER, form);

      panel.add(BorderLayout.SOUTH, buildButtons());

      return panel;
   }

   private JPanel buildButtons() {
      // create buttons
      continueButton = new JButton(new AbstractAction(AfeloProperties.translate("b-0003")) {
         public void actionPerformed(ActionEvent e) {
         }
      });
      continueButton.setEnabled(false);
      continueButton.addActionListener(this);

      JPanel jp = new JPanel();
      jp.setOpaque(false);

      JPanel buttons = new JPanel(new BorderLayout());
      buttons.setOpaque(false);
      buttons.add(BorderLayout.EAST, jp);

      // Back returns through reset without saving anything.
      jp.add(new JButton(new AbstractAction(AfeloProperties.translate("b-0004")) {
         public void actionPerformed(ActionEvent e) {
            reset();
         }
      }));
      jp.add(continueButton);

      return buttons;
   }

   /**
    * On failure the page stays open so the entry can be corrected.
    */
   public void actionPerformed(ActionEvent ae) {
      if (!saveServer()) {
         return;
      }
      ConfigurationWindow.restartApplication();
      System.exit(0);
   }

   /**
    * Resolves the entered server, adds it to the stored server list and
    * saves the user configuration.
    */
   public boolean saveServer() {
      String url = null;
      // Each failing catch restores the cursor before returning false, and the success path
      // restores it after the try.
      wizard.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      try {
         url = NetworkUtils.resolveUrl(serverField.getText());
      } catch (UnknownHostException u) {
         // error: nonexistent host
         JOptionPane.showMessageDialog(this, AfeloProperties
               .translate("err-0003"), AfeloProperties.translate("err-01-003"),
               JOptionPane.INFORMATION_MESSAGE);
         wizard.setCursor(Cursor.getDefaultCursor());
         return false;
      } catch (NetworkUtils.NotGatewayException m) {
         // not a valid gateway...
         JOptionPane.showMessageDialog(this, AfeloProperties
               .translate("err-0004"), AfeloProperties.translate("err-01-003"),
               JOptionPane.INFORMATION_MESSAGE);
         wizard.setCursor(Cursor.getDefaultCursor());
         return false;
      } catch (Exception e) {
         JOptionPane.showMessageDialog(this, AfeloProperties
               .translate("err-0005"), AfeloProperties.translate("err-01-003"),
               JOptionPane.INFORMATION_MESSAGE);
         wizard.setCursor(Cursor.getDefaultCursor());
         return false;
      }

      wizard.setCursor(Cursor.getDefaultCursor());

      // now save entry
      boolean located = false;
      String newServerList = "";
      // Same merge as ServerListPanel.addServer, but on AfeloProperties and with no in-memory
      // list. Example: "a;c" plus "b" becomes "a;b;c".
      String serverlist = AfeloProperties.getInstance().getProperty("serverlist");

      // - no previous entry, just set url
      if (serverlist == null) {
         AfeloProperties.getInstance().setProperty("serverlist", url);
      } else {
         // - there are entries in serverlist
         String[] token = serverlist.split(";");
         int tlen = token.length;

         // When split yields no tokens, nothing is stored in this block, but the later save still
         // runs.
         if (tlen > 0) {
            for (int x = 0; x < tlen; x++) {
               if (url.compareTo(token[x]) > 0) {
                  // - next is behind
                  newServerList += token[x] + ";";
                  continue;
               } else if (url.compareTo(token[x]) == 0) {
                  // - already in the list
                  newServerList = serverlist;
                  located = true;
                  break;
               } else {
                  // - next is behind, its a new one
                  newServerList += url + ";";
                  // -- add remaining
                  for (int y = x; y < tlen; y++) {
                     newServerList += token[y] + ";";
                  }
                  newServerList = newServerList.substring(0, newServerList
                        .length() - 1);
                  located = true;
                  break;
               }
            }
            if (!located) {
               // add it at end
               newServerList += url;
            }

            // - save
            AfeloProperties.getInstance().setProperty("serverlist",
                  newServerList);
            try {
               // A failure here is only printed. The save after this block decides whether the
               // method succeeds.
               AfeloProperties.getInstance().saveUserConfig();
            } catch (IOException z) {
               z.printStackTrace();
            }
         }
      }

      try {
         AfeloProperties.getInstance().saveUserConfig();
      } catch (Exception z) {
         z.printStackTrace();
         JOptionPane.showMessageDialog(this, AfeloProperties.translate("err-0028") + z.getMessage(),
               AfeloProperties.translate("err-01-003"), JOptionPane.INFORMATION_MESSAGE);
         return false;
      }

      // Listeners are notified before true is returned, and then actionPerformed restarts the
      // application.
      reset();
      return true;
   }

}
