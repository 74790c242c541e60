/*
 * Supplies the text that a Connection uses to open itself.
 */
package io;

public interface ConnectionProfile {
	public String getProfile();
}
