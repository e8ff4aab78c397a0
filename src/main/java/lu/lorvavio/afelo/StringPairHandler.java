package lu.lorvavio.afelo;

/**
 * Told of every key and value set on the AfeloProperties it listens to.
 */
public interface StringPairHandler {

	public void handle(String key, String value);
}
