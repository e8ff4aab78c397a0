package lu.lorvavio.afelo;

/**
 * Receives the events a page fires, such as index 0 when the page closes.
 */
public interface EventHandler {

	public void onEvent(IndexedItem item);
}
