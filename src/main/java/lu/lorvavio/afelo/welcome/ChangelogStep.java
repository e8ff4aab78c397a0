/*
 * Shows a bundled changelog in a read-only, transparent pane and opens activated links through
 * NetworkUtils. Its single button saves the user configuration and then calls reset. reset fires
 * an IndexedItem with index 0 to the page's listeners and then removes them. populate builds the
 * content, so it must run before the page is displayed.
 */
package lu.lorvavio.afelo.welcome;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import lu.lorvavio.afelo.Afelo;
import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.IndexedItem;
import lu.lorvavio.afelo.TitledPage;
import lu.lorvavio.files.GraphicsUtils;
import lu.lorvavio.files.NetworkUtils;

public class ChangelogStep extends TitledPage {

   public ChangelogStep(Afelo app) {
      super(app);
      setTitle(AfeloProperties.translate("new-title-01"));
   }

   public void populate() {
      setContent(buildPanel());
   }

   /**
    * 
    * @return changelog panel
    */
   private JComponent buildPanel() {
      JEditorPane changelogPane = null;
      try {
         // JEditorPane loads the resource URL itself. An IOException falls back to an empty pane,
         // so the page still builds.
         changelogPane = new JEditorPane(getClass().getResource("/misc/changelog.txt"));
      } catch (IOException e) {
         changelogPane = new JEditorPane();
      }
      changelogPane.setEditable(false);
      changelogPane.setOpaque(false);
      changelogPane.addHyperlinkListener(new HyperlinkListener() {
         public void hyperlinkUpdate(HyperlinkEvent he) {
            // Reacts only to clicks, not to the ENTERED or EXITED hover events.
            if (he.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
               try {
                  // open url in browser
                  NetworkUtils.openUrl(he.getURL().toString());
               } catch (Exception e) {
               }
            }
         }
      });
      // Moves the caret to the start so the view opens at the top of the text.
      changelogPane.setCaretPosition(0);

      JScrollPane jsp = new JScrollPane(changelogPane);
      // The border is removed and the pane, scroll pane and viewport are non-opaque, so the page
      // background shows through.
      jsp.setBorder(null);
      jsp.setOpaque(false);
      jsp.getViewport().setOpaque(false);
      jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

      JPanel jp = new JPanel(new BorderLayout());
      jp.setOpaque(false);
      // Side margins of 50 px on the left and 30 px on the right around the text.
      jp.add(BorderLayout.WEST, GraphicsUtils.createHorizontalSpacer(50));
      jp.add(BorderLayout.EAST, GraphicsUtils.createHorizontalSpacer(30));
      jp.add(BorderLayout.CENTER, jsp);

      JButton jb = new JButton(new AbstractAction(AfeloProperties.translate("b-0003")) {
         public void actionPerformed(ActionEvent e) {
            try {
               // A failed save is ignored and reset still runs.
               AfeloProperties.getInstance().saveUserConfig();
            } catch (Exception e1) {
            }
            reset();
         }
      });

      JPanel buttonRow = new JPanel();
      buttonRow.setOpaque(false);
      buttonRow.add(jb);

      jp.add(BorderLayout.SOUTH, buttonRow);

      return jp;
   }

   /**
    * Listeners are cleared after the event fires, so a later reset reaches nobody.
    */
   public void reset() {
      fireEvent(new IndexedItem(this, 0));
      clearListeners();
   }
}
