/*
 * Builds INI text in memory as parameter, comment and section lines, each ended by CR LF. Nothing
 * reaches the disk until write, which replaces any existing file of that name.
 */
package lib.ini;

import java.io.FileOutputStream;

public class IniFileWriter {
	StringBuffer buf;

	public IniFileWriter() {
		this.buf = new StringBuffer();
	}
	
	public IniFileWriter(String filename) {
		this.filename = filename;
		this.buf = new StringBuffer();
	}
	
	private String filename = "config.ini";
	
	public void addParameter(String name, String value) {
		// Example: addParameter("baud", "9600") appends baud=9600 and CR LF, the form
		// IniFileReader parses.
		buf.append(name).append('=').append(value).append('\r').append('\n');
	}
	
	public void addComment(String comment) {
		buf.append(';').append(comment).append('\r').append('\n');
	}
	
	public void addSection(String section_name) {
		buf.append('[').append(section_name).append("]").append('\r').append('\n');
	}

	public void write() {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			// getBytes here uses the platform's default charset.
			fos.write(buf.toString().getBytes());
			fos.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
