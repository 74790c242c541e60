/*
 * Profile for UDPConnection, built by the inherited helper with the prefix datagram.
 */
package io;

public class UDPProfile extends TCPProfile {

	public String getProfile() {
		return profile("datagram");
	}
}
