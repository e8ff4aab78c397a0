/*
 * A Swing panel named at construction, whose toString returns that name for display.
 */
package lu.lorvavio.afelo.imaging;

import javax.swing.JPanel;

public abstract class NamedPanel extends JPanel {

    public NamedPanel(String name) {
        super();

        setName(name);
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
