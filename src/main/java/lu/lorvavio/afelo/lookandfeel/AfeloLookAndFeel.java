/*
 * Swing look and feel that inherits all of Metal's behaviour unchanged.
 */
package lu.lorvavio.afelo.lookandfeel;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class AfeloLookAndFeel extends MetalLookAndFeel {

}
