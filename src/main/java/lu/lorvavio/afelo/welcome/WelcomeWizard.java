/*
 * Wizard with the language step followed by the save-choice step, added in populate before the
 * superclass populate runs.
 */
package lu.lorvavio.afelo.welcome;

import lu.lorvavio.afelo.Afelo;
import lu.lorvavio.afelo.MultiPage;

public class WelcomeWizard extends MultiPage {
	
	public WelcomeWizard(Afelo app) {
		super(app);
		
	}
	public void populate() {
		addPage(new LanguageStep(this));
		addPage(new SaveChoiceStep(this));
		super.populate();
	}

}
