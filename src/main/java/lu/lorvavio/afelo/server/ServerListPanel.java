/*
 * Keeps a user-edited list of servers in three places that must stay in step: the `servers` list,
 * the Swing list model, and a semicolon-separated "serverlist" string in PropertyStore. Typing in
 * the field enables "+"; pressing "+" or Enter calls actionPerformed, which runs addServer.
 * addServer resolves the input through NetworkUtils, then inserts the result in sorted position
 * into all three stores. Selecting rows enables "-", which passes the selected values to
 * removeServers, and that deletes each one from all three. The list model is built by loadServers,
 * so loadServers must run before the JList is created.
 */
package lu.lorvavio.afelo.server;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lu.lorvavio.afelo.Afelo;
import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.files.GraphicsUtils;
import lu.lorvavio.files.NetworkUtils;

/**
 * Show a list of available servers.
 */
public class ServerListPanel extends BasePanel implements ActionListener {

   private JButton removeButton;
   private JButton addButton;
   private JTextField serverField;
   private DefaultListModel listModel;
   private JList serverList;
   
   /**
    * In-memory copy of the entries, in the same order as listModel, used for duplicate checks and
    * to find the insertion index.
    */
   private ArrayList<String> servers = new ArrayList<String>();
   
   public ServerListPanel(Afelo app) {
      super(AfeloProperties.translate("set-02-0001"));

      // Creates listModel, so it has to come before the JList below is built from it.
      loadServers();

      // create buttons & textfield
      removeButton = new JButton("-");
      removeButton.setToolTipText(AfeloProperties.translate("serv-0002"));
      // Enabled only while at least one row is selected, through the selection listener on
      // serverList.
      removeButton.setEnabled(false);
      removeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Removal goes by value, so each selected string is looked up again in `servers` and
            // in the stored string.
            removeServers(serverList.getSelectedValues());
         }
      });
      addButton = new JButton("+");
      addButton.setToolTipText(AfeloProperties.translate("serv-0001"));
      addButton.addActionListener(this);
      // Starts disabled and is switched on by the key listener once the field holds text. Enter in
      // the field reaches actionPerformed whatever the button state.
      addButton.setEnabled(false);
      serverField = new JTextField("");
      serverField.setToolTipText(AfeloProperties.translate("serv-0003"));
      serverField.addKeyListener(new KeyListener() {
         public void keyTyped(KeyEvent e) {
         }

         public void keyPressed(KeyEvent e) {
         }

         public void keyReleased(KeyEvent e) {
            addButton.setEnabled(serverField.getText().length() > 0);
         }
      });
      serverField.addActionListener(this);

      // create list of servers
      serverList = new JList(listModel);
      serverList.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            removeButton.setEnabled(serverList.getSelectedValues().length > 0);
         }
      });

      // populate upper panel
      JPanel upper = new JPanel();
      upper.setOpaque(false);
      // Six columns and six rows: the field spans columns 2–3 of row 2, the list spans columns 2–3
      // of rows 4–5, and both buttons sit in column 5. Column 2 and row 5 are the only ones that
      // grow, so the list takes the spare space.
      FormLayout layout = new FormLayout(
            "FILL:10PX:NONE,FILL:20PX:GROW(1.0),FILL:DEFAULT:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:NONE,FILL:20PX:NONE",
            "CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:GROW(1.0),CENTER:DEFAULT:NONE");
      CellConstraints cons = new CellConstraints();
      upper.setLayout(layout);
      upper.add(serverField, cons.xywh(2, 2, 2, 1));
      JScrollPane scrollPane = new JScrollPane();
      scrollPane.setViewportView(serverList);
      scrollPane
            .setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane
            .setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      upper.add(scrollPane, cons.xywh(2, 4, 2, 2));
      upper.add(removeButton, cons.xy(5, 4));
      upper.add(addButton, cons.xy(5, 2));

      // populate lower panel
      setLayout(new BorderLayout());
      setOpaque(false);
      JEditorPane help = new JEditorPane("text/html",
            AfeloProperties.translate("setup-02-help"));
      help.setEditable(false);
      help.setCaretPosition(0);
      JScrollPane hpane = new JScrollPane(help);
      // Fixes the help pane at 200 px wide and keeps its own preferred height.
      hpane.setPreferredSize(new Dimension(200, hpane.getPreferredSize().height));
      JPanel halign = new JPanel(new BorderLayout());
      halign.setOpaque(false);
      halign.add(BorderLayout.NORTH, GraphicsUtils.createVerticalSpacer(23));
      halign.add(BorderLayout.WEST, GraphicsUtils.createHorizontalSpacer(20));
      halign.add(BorderLayout.CENTER, hpane);

      // join everything together
      add(BorderLayout.CENTER, upper);
      add(BorderLayout.WEST, halign);
      add(BorderLayout.SOUTH, GraphicsUtils.createVerticalSpacer(10));
   }

   private void loadServers() {
      listModel = new DefaultListModel();
      // When the property is absent the list stays empty. StringTokenizer skips empty tokens, so
      // "a;;b" loads as two entries.
      if (PropertyStore.getInstance().getProperty("serverlist") != null) {
         StringTokenizer tokens = new StringTokenizer(PropertyStore.getInstance()
               .getProperty("serverlist"), ";");
         String server = "";
         while (tokens.hasMoreTokens()) {
            server = tokens.nextToken();
            try {
               servers.add(server);
               listModel.addElement(server);
            } catch (Exception e) {
               // should we care?
            }
         }
      }
   }

   /**
    * Add a server to list.
    * @param url the server's url
    * @throws UnknownHostException
    * @throws NetworkUtils.NotGatewayException
    * @throws Exception
    */
   public void addServer(String url) throws UnknownHostException,
         NetworkUtils.NotGatewayException, Exception {

      // Checking the raw input first avoids a network lookup for an entry already present. The
      // second check after resolveUrl catches different inputs that resolve to the same URL.
      if (servers.contains(url)) {
         return;
      }
      // check if website is registered at all, throws UnknownHostException otherwise
      url = NetworkUtils.resolveUrl(url);

      // avoid duplicates
      if (servers.contains(url)) {
         return;
      }

      // and finally add to serverlist
      int i = 0;
      // Counts the entries that sort at or before url using case-sensitive String.compareTo. This
      // gives a sorted position only when `servers` is already sorted. Example: with [a, c] and
      // "b", "a" raises i to 1, "c" stops the loop, and i is 1.
      for (String s : servers) {
         if (url.compareTo(s) >= 0) {
            i++;
         } else {
            // location found in alphabetical order
            break;
         }
      }
      // The same index is used for listModel at the end, so the two lists keep matching rows.
      servers.add(i, url);
      boolean located = false;
      String newServerList = "";
      String serverlist = PropertyStore.getInstance().getProperty("serverlist");

      // if no previous servers were in, just set url
      if (serverlist == null) {
         PropertyStore.getInstance().setProperty("serverlist", url);

      // sort it alphabetically
      } else {
         // Rebuilds the stored string separately from `servers`. A value made only of semicolons
         // splits into no tokens, and then the property is left unchanged.
         String[] token = serverlist.split(";");
         int tlen = token.length;

         if (tlen > 0) {
            for (int x = 0; x < tlen; x++) {
               // Merge walk. Example: for "a;c" and url "b", "a" gives "a;". At "c" the result
               // gets "b;", then "c;" from the remaining tokens, and after trimming it is "a;b;c".
               // For url "d" every token is smaller, so the loop ends unlocated and "d" is
               // appended, giving "a;c;d".
               if (url.compareTo(token[x]) > 0) {
                  // next is behind
                  newServerList += token[x] + ";";
                  continue;
               } else if (url.compareTo(token[x]) == 0) {
                  // already in the list
                  newServerList = serverlist;
                  // An equal token means the entry is already stored, so the original string is
                  // kept as it is.
                  located = true;
                  break;
               } else {
                  // next is behind, its a new one
                  newServerList += url + ";";
                  // add remaining
                  for (int y = x; y < tlen; y++) {
                     newServerList += token[y] + ";";
                  }
                  // Drops the trailing semicolon left by the last appended token.
                  newServerList = newServerList.substring(0, newServerList.length() - 1);
                  located = true;
                  break;
               }
            }
            if (!located) {
               newServerList += url;
            }

            PropertyStore.getInstance().setProperty("serverlist", newServerList);
         }
      }
      // add to gui
      listModel.add(i, url);
   }

   /**
    * 
    * @param values servers to get removed
    */
   private void removeServers(Object[] values) {
      // Only values found in `servers` are touched. Each one is removed from the list, the model
      // and the stored string, in that order.
      for (int i = 0; i < values.length; i++) {
         if (servers.contains(values[i])) {
            servers.remove(values[i]);
            String sl = PropertyStore.getInstance().getProperty("serverlist");
            String url = values[i].toString();
            listModel.removeElement(url);
            // if server is last
            if (sl.endsWith(";" + url)) {
               // Last entry: cut from the final semicolon, e.g. "a;b;c" without "c" becomes "a;b".
               sl = sl.substring(0, sl.lastIndexOf(";"));
               PropertyStore.getInstance().setProperty("serverlist", sl);

               // is only server
            } else if (sl.equals(url)) {
               // Removing the property, rather than storing an empty string, sends the next
               // addServer into its null branch.
               PropertyStore.getInstance().remove("serverlist");

               // is in middle
            } else {
               // Padding with semicolons matches whole entries only, so "ab" is not found inside
               // "xab". Example: "a;b;c" without "b" gives padded ";a;b;c;", at=2, then "a;" + "c"
               // = "a;c". For the first entry "a" in "a;b", at=0 and the result is "b".
               int at = (";" + sl + ";").indexOf(";" + url + ";");
               sl = sl.substring(0, at) + sl.substring(at + url.length() + 1);
               PropertyStore.getInstance().setProperty("serverlist", sl);
            }
         }
      }
   }

   /**
    * Shared by the "+" button and Enter in the text field.
    */
   public void actionPerformed(ActionEvent ae) {

      // The wait cursor covers the blocking resolve. Every Exception is caught below, so the
      // default cursor is restored on each of these paths.
      getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      try {
         addServer(serverField.getText());
      } catch (UnknownHostException u) {
         // error: nonexistent host
         JOptionPane.showMessageDialog(this, AfeloProperties
               .translate("err-0003"), AfeloProperties.translate("err-01-002"),
               JOptionPane.ERROR_MESSAGE);
      } catch (NetworkUtils.NotGatewayException m) {
         // not a valid gateway...
         JOptionPane.showMessageDialog(this, AfeloProperties
               .translate("err-0004"), AfeloProperties.translate("err-01-003"),
               JOptionPane.ERROR_MESSAGE);
      } catch (Exception e) {
         // Any other failure, including runtime exceptions from the resolve, gets a generic
         // message.
         JOptionPane.showMessageDialog(this, AfeloProperties
               .translate("err-0005"), AfeloProperties.translate("err-01-003"),
               JOptionPane.ERROR_MESSAGE);
      }

      getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
   }
}
