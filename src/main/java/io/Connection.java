/*
 * Common contract for opening a link from a profile and reading or writing its bytes.
 */
package io;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
	public boolean open(ConnectionProfile cp);
	public void close();
	public InputStream getInputStream();
	public OutputStream getOutputStream();
}
