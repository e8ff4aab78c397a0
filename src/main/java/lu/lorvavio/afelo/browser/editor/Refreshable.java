/*
 * Declares one refresh callback for objects that can be asked to update.
 */
package lu.lorvavio.afelo.browser.editor;

public interface Refreshable {
    public void refresh();
}
