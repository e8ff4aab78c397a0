/*
 * Callback interface that PropertyStore calls on each change and after each successful save.
 */
package lu.lorvavio.afelo.server;

public interface PropertyListener {

	public void propertiesChanged();

	public void propertiesReloaded();
}
