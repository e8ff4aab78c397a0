/*
 * Singleton, editable copy of the application properties that notifies registered listeners on
 * every change. copyFromAppProperties replaces its contents with those of AfeloProperties, and
 * edits then go through setProperty or remove. saveToAppProperties replaces the contents of
 * AfeloProperties with the store's entries, saves the user configuration and then announces a
 * reload.
 */
package lu.lorvavio.afelo.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import lu.lorvavio.afelo.AfeloProperties;

public class PropertyStore extends Properties {

	/**
	 * Created lazily by getInstance on first use.
	 */
	private static PropertyStore instance;

	private PropertyStore() {
	}

	public void copyFromAppProperties() {
		// clear is not overridden, so it sends no notice, but each setProperty in the loop fires
		// notifyChanged once per key.
		clear();
		for (final Iterator<Object> keys = AfeloProperties.getInstance()
				.keySet().iterator(); keys.hasNext();) {
			final String key = (String) keys.next();
			setProperty(key, AfeloProperties.getInstance()
					.getProperty(key));
		}
	}

	public void saveToAppProperties() throws FileNotFoundException, IOException {
		// Clearing first means keys removed from the store are dropped from the application
		// properties too.
		AfeloProperties.getInstance().clear();
		for (final Iterator<Object> keys = keySet().iterator(); keys.hasNext();) {
			final String key = (String) keys.next();
			AfeloProperties.getInstance().setProperty(key, getProperty(key));
		}
		// If saving throws, the exception reaches the caller before notifyReloaded runs, so
		// listeners hear nothing.
		AfeloProperties.getInstance().saveUserConfig();

		notifyReloaded();
	}

	@Override
	public Object setProperty(String key, String value) {
		final Object obj = super.setProperty(key, value);

		notifyChanged();

		return obj;
	}

	/**
	 * @see java.util.Hashtable#remove(java.lang.Object)
	 */
	@Override
	public Object remove(Object key) {
		final Object result = super.remove(key);

		notifyChanged();

		return result;
	}

	/**
	 * Null until the first addListener; both notify methods return early while it is null.
	 */
	private ArrayList<PropertyListener> listeners;

	/**
	 * Add a listener for changes.<br/>
	 */
	public void addListener(PropertyListener l) {
		if (this.listeners == null) {
			this.listeners = new ArrayList<PropertyListener>();
		}
		// Adding the same listener twice registers it only once.
		if (!this.listeners.contains(l))
			this.listeners.add(l);
	}

	/**
	 * Remove a listener for changes.<br/>
	 */
	public void removeListener(PropertyListener l) {
		if (this.listeners != null)
			this.listeners.remove(l);
	}

	/**
	 * Notify the listeners that the properties were reloaded.<br/>
	 */
	public void notifyReloaded() {

		if (this.listeners == null) {
			return;
		}
		for (final PropertyListener l : this.listeners) {
			l.propertiesReloaded();
		}
	}

	/**
	 * Notify the listeners that a property changed.<br/>
	 */
	public void notifyChanged() {

		if (this.listeners == null) {
			return;
		}

		for (final PropertyListener l : this.listeners) {
			l.propertiesChanged();
		}
	}

	public static PropertyStore getInstance() {
		if (instance == null) {
			instance = new PropertyStore();
		}
		return instance;
	}
}
