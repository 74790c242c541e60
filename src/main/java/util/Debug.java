/*
 * Receives each message and its source class from Log.add2Log.
 */
package util;

public interface Debug {
	public void add2Log(String message, Class source);
}
