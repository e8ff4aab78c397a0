/*
 * Wizard step that shows six languages as clickable labels, each with a flag, in a two-column
 * grid. A click stores the language code in AfeloProperties, sets the static restartRequired flag
 * and advances the wizard. SaveChoiceStep reads that flag later. The content is built once in the
 * constructor, and only the wizard title is refreshed each time the step is shown.
 */
package lu.lorvavio.afelo.welcome;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.afelo.SplitTextPanel;
import lu.lorvavio.files.ImageUtils;

public class LanguageStep extends SplitTextPanel {

   /**
    * Static and shared by every label this class creates. restartRequired is also read by
    * SaveChoiceStep.
    */
   public static Color textColor = Color.BLACK;
   public static Color hoverColor = Color.GRAY;
   public static Font labelFont = new Font("Arial", Font.BOLD, 20);
   public static boolean restartRequired = false;

   private MultiPage wizard;

   public LanguageStep(MultiPage w) {
      super(AfeloProperties.translate("welc-step-01"));
      wizard = w;
      setContent(buildPanel());
      setHelpText(AfeloProperties.translate("welc-01-help"));
   }

   public void onShow() {
      wizard.setTitle(AfeloProperties.translate("welc-title-01"));
   }

   private JComponent buildPanel() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setOpaque(false);
      JPanel body = new JPanel();
      body.setOpaque(false);

      // Labels sit in columns 2 and 3. The outer rows 1 and 11 split the spare height evenly,
      // which centres the block. Content uses rows 2, 4 and 6 with 20 px gap rows between, and
      // rows 8 and 10 stay empty.
      FormLayout layout = new FormLayout("FILL:DEFAULT:GROW(0.4),"
            + "FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(0.6)",

      "CENTER:DEFAULT:GROW(0.5),CENTER:DEFAULT:NONE,CENTER:20PX:NONE,"
            + "CENTER:DEFAULT:NONE,CENTER:20PX:NONE,CENTER:DEFAULT:NONE,"
            + "CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:20PX:NONE,"
            + "CENTER:DEFAULT:NONE,CENTER:DEFAULT:GROW(0.5)");
      CellConstraints cons = new CellConstraints();

      body.setLayout(layout);

      body.add(createLanguageButton(ImageUtils.getIcon("/images/en.gif"), "English", "en"), cons
            .xy(2, 2));
      body.add(createLanguageButton(ImageUtils.getIcon("/images/de.gif"), "Deutsch", "de"), cons
            .xy(3, 2));

      body.add(createLanguageButton(ImageUtils.getIcon("/images/fr.gif"), "Fran\u00e7ais", "fr"), cons
            .xy(2, 4));
      body.add(createLanguageButton(ImageUtils.getIcon("/images/lu.gif"), "L\u00ebtzebuergesch",
            "lu"), cons.xy(3, 4));
      // The trailing spaces widen this label, and with it column 2, which takes its width from its
      // widest entry.
      body
            .add(createLanguageButton(ImageUtils.getIcon("/images/pt.gif"), "Portugu\u00eas                  ", "pt"),
                  cons.xy(2, 6));
      body.add(createLanguageButton(ImageUtils.getIcon("/images/nl.gif"), "Nederlands", "nl"), cons
            .xy(3, 6));

      panel.add(BorderLayout.CENTER, body);

      return panel;
   }

   /**
    * Creates a label that selects the given language when clicked.
    * 
    * @param name name of the language
    */
   public ClickableLabel createLanguageButton(Icon icon, String name, final String lang) {
      ClickableLabel button = new ClickableLabel(icon, name, textColor, hoverColor,
            labelFont) {
         // Compares the code with the JVM's "user.language". Example: on a "de" system, Deutsch
         // leaves restartRequired false and English sets it true.
         public void onClick() {

            // a restart is needed unless the chosen language is the system language
            restartRequired = false;
            if (lang.equals(System.getProperty("user.language"))) {
               restartRequired = false;
            } else {
               restartRequired = true;
            }
            // Only set in memory here. Saving happens later through saveUserConfig in
            // SaveChoiceStep or ServerEntryStep.
            AfeloProperties.getInstance().setProperty("language", lang);
            wizard.next();
         }
      };
      button.setHorizontalAlignment(ClickableLabel.LEFT);
      button.setOpaque(false);
      return button;
   }

}
