/*
 * Wraps one private Hashtable, created empty, in a final class.
 */
package app.text;

import java.util.Hashtable;

public final class HashTableHolder {

	private Hashtable table = new Hashtable();
}
