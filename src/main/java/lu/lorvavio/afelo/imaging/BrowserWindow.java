/*
 * Builds a multi-page window: the constructor and reset add an import, an image-size and an image
 * step page, and populate appends a source-selection and a process page before the base populate
 * runs.
 */
package lu.lorvavio.afelo.imaging;

import lu.lorvavio.afelo.Afelo;
import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.afelo.browser.editor.ImageStepPanel;

public class BrowserWindow extends MultiPage {

	public BrowserWindow(Afelo parent) {
		super(parent);
		addPage(new ImportStepPanel(this));
		addPage(new ImageSizeStep(this));
		addPage(new ImageStepPanel(this));
		AfeloProperties.getInstance().getFileMap().clear();
	}

	public void populate() {

		addPage(new SourceSelectionPanel(this));
		addPage(new ImageProcessPanel(this));
		super.populate();
	}

	public void reset() {
		try {
			// A failed save is only printed, and the reset goes on.
			AfeloProperties.getInstance().saveUserConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		super.reset();
		addPage(new ImportStepPanel(this));
		addPage(new ImageSizeStep(this));
		addPage(new ImageStepPanel(this));
	}
}
