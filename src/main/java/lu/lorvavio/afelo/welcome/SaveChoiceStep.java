/*
 * Second wizard step, offering two choices. "Server" shows a fresh ServerEntryStep page. "Local"
 * saves the user configuration and either restarts the application, when the language step demands
 * it, or resets the wizard. The panel and the wizard title are rebuilt on every onShow.
 */
package lu.lorvavio.afelo.welcome;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.afelo.SplitTextPanel;
import lu.lorvavio.afelo.server.ConfigurationWindow;
import lu.lorvavio.files.ImageUtils;

public class SaveChoiceStep extends SplitTextPanel {

   private MultiPage wizard;

   public SaveChoiceStep(MultiPage w) {
      super(AfeloProperties.translate("welc-step-02"));
      wizard = w;
      setHelpText(AfeloProperties.translate("welc-02-help"));
   }

   /**
    * Rebuilt on each show, so the translated texts and the title are current every time the step
    * is entered.
    */
   public void onShow() {
      setContent(buildPanel());
   }

   private JComponent buildPanel() {

      wizard.setTitle(AfeloProperties.translate("welc-title-02a"));

      ClickableLabel serverChoice = new ClickableLabel(ImageUtils
            .getIcon("/images/save_on_server.png"), "<html>"
            + AfeloProperties.translate("welc-02-0001") + "<br></html>", Color.BLACK,
            Color.GRAY, new Font("Arial", Font.PLAIN, 18)) {
         public void onClick() {
            // A new page on each click, so its field always starts empty.
            wizard.getApp().showPage(new ServerEntryStep(wizard));
         }
      };
      serverChoice.setOpaque(false);
      serverChoice.setIconTextGap(30);
      serverChoice.setVerticalTextPosition(ClickableLabel.TOP);
      serverChoice.setHorizontalAlignment(ClickableLabel.LEFT);

      ClickableLabel localChoice = new ClickableLabel(ImageUtils.getIcon("/images/save_local.png"),
            "<html>" + AfeloProperties.translate("welc-02-0002") + "<br></html>",
            Color.BLACK, Color.GRAY, new Font("Arial", Font.PLAIN, 18)) {
         public void onClick() {
            try {
               AfeloProperties.getInstance().saveUserConfig();
               // Restart is followed by System.exit, so wizard.reset below runs only when no
               // restart is needed.
               if (LanguageStep.restartRequired) {
                  ConfigurationWindow.restartApplication();
                  System.exit(0);
               }
               
            } catch (Exception e) {
               // On failure the stack trace is printed and the step stays open.
               e.printStackTrace();
               // `this` is the anonymous label, so the dialog is placed relative to it. The
               // exception message is appended to the translated text.
               JOptionPane.showMessageDialog(this, AfeloProperties.translate("err-0028") + e.getMessage(),
                     AfeloProperties.translate("err-01-003"), JOptionPane.INFORMATION_MESSAGE);
               return;
            }
            // Reached only after a successful save without restart.
            wizard.reset();
         }
      };
      localChoice.setOpaque(false);
      localChoice.setIconTextGap(30);
      localChoice.setVerticalTextPosition(ClickableLabel.TOP);
      localChoice.setHorizontalAlignment(ClickableLabel.LEFT);

      JPanel panel = new JPanel();
      panel.setOpaque(false);
      // One content column between 20 px margins. Rows 2 and 4 hold the choices and share the
      // spare height equally.
      FormLayout layout = new FormLayout(
            "FILL:20PX:NONE,FILL:DEFAULT:GROW(0.5),FILL:20PX:NONE",
            "CENTER:20PX:NONE,TOP:DEFAULT:GROW(1.0),CENTER:20PX:NONE,TOP:DEFAULT:GROW(1.0),CENTER:20PX:NONE");
      CellConstraints cons = new CellConstraints();
      panel.setLayout(layout);

      panel.add(serverChoice, cons.xy(2, 2));

      panel.add(localChoice, cons.xy(2, 4));

      return panel;
   }
}
