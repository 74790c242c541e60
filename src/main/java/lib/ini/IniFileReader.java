/*
 * Loads name=value lines from an INI-style file into an ordered list of pairs. It looks up values
 * by name, or names by value, ignoring case. readINIFile parses the file one character at a time
 * and skips lines starting with ';' or '['. Section headers are dropped, so equal names from
 * different sections share one list, and lookups return the first. setParamValue edits the file
 * itself and leaves already loaded pairs unchanged, so lookups see new values only after another
 * read. The file name defaults to config.ini.
 */
package lib.ini;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Vector;

public class IniFileReader {

	private Vector<IniParameter> ini;

	public class IniParameter {
		 private String param;
		 private String value;
		 
		 public String getParam() {
			 return this.param;
		 }
		 
		 public void setParam(String param) {
			 this.param = param;
		 }
		 
		 public String getValue() {
			 return this.value;
		 }
		 
		 public void setValue(String value) {
			 this.value = value;
		 }
	}
	
	/**
	 * Returns the list itself, so caller changes show up in later lookups.
	 */
	public Vector getINI() {
		return this.ini;
	}
	
	public IniFileReader() {
		this.ini = new Vector<IniParameter>();
	}
	
	public IniFileReader(String filename) {
		this();
		this.filename = filename;
	}
	
	private String filename = "config.ini";
	
	public void readINIFile() throws FileNotFoundException {
		IniParameter p =null;
		FileInputStream fis = new FileInputStream(filename);
		StringBuffer buf = new StringBuffer();
		int ch;
		try {
			do { //READ
				ch = fis.available() > 0 ? fis.read() : '\n'; // a last line without its end is ended here
				switch((char)ch) {
					case '\n':
						// The value is the trimmed text after '=', and trim also removes the CR of
						// CRLF endings. Blank lines add nothing. Example: "  port = COM3\r\n"
						// stores name port and value COM3.
						if(buf.toString().trim().length() > 0){
							p.setValue(buf.toString().trim());
							buf = new StringBuffer();
							this.ini.addElement(p); //ADD
						}
						break;
					case '=': //PARAM
						p = new IniParameter();
						p.setParam(buf.toString().trim());
						buf = new StringBuffer();
						break;
					case ';':
						// Consumes the rest of the line, including its '\n', so nothing from a
						// comment or section line reaches buf.
						do
							ch = fis.read();
						while((((char)ch) != '\n') && fis.available() > 0);
						break;
					case '[':
						do
							ch = fis.read();
						while((((char)ch) != '\n') && fis.available() > 0);
						break;
					default:
						buf.append((char)ch);
				}
			} while(fis.available() > 0 || ch != '\n');
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts each pair on its own line framed by '|', such as |port|COM3|, which makes stray spaces
	 * visible.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		IniParameter p = null;
		for(int i=0;i<this.ini.size();i++) {
			p = this.ini.elementAt(i);
			buf.append("|"+p.getParam()+"|"+p.getValue()+"|\n");
		}
		return buf.toString();
	}
	
	/**
	 * Rebuilds the file line by line, where a line ends at '\n' or at end of file. It replaces the
	 * value on every line whose trimmed name equals pName, ignoring case, then writes the whole
	 * file back. Returns true only if some line matched. Returns false on no match, even though
	 * the file is still rewritten, or on any I/O error.
	 */
	public boolean setParamValue(String pName, String pValue) {
		boolean found = false;
		try {
			FileInputStream fis = new FileInputStream(filename);
			StringBuffer buf = new StringBuffer(); // the file, with the parameter changed
			StringBuffer line = new StringBuffer();
			int ch;
			while(fis.available() > 0) { //READ
				ch = fis.read();
				line.append((char)ch);
				if(ch == '\n' || fis.available() == 0) {
					int eq = line.indexOf("=");
					// eq > 0 skips lines with no '=' or an empty name. Lines starting with ';' or
					// '[' are never changed.
					if(eq > 0 && line.charAt(0) != ';' && line.charAt(0) != '[' && line.substring(0, eq).trim().equalsIgnoreCase(pName)) {
						String end = line.substring(eq+1).replaceAll("^[^\r\n]*", ""); // the line's end, as it was
						// Example: "baud = 9600\r\n" with pValue 19200 becomes "baud =19200\r\n".
						// The text before '=' and the line end stay as they were.
						line.replace(eq+1, line.length(), pValue+end);
						found = true;
					}
					buf.append(line);
					line = new StringBuffer();
				}
			}
			fis.close();
			FileOutputStream fos = new FileOutputStream(filename);
			fos.write(buf.toString().getBytes("ISO-8859-1")); // a byte a char, as read
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return found;
	}
	
	/**
	 * Searches only pairs loaded by readINIFile, in file order. With nothing loaded, it returns
	 * defaultValue.
	 */
	public String getParamValue(String paramName, String defaultValue) {
		IniParameter p=null;
		try {
			for(int i=0;i<this.ini.size();i++) {
				p = this.ini.elementAt(i);
				if((p.getParam()).equalsIgnoreCase(paramName))
					return p.getValue();
			}
			return defaultValue;
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
			
	}
	
	/**
	 * Reverse lookup: returns the name of the first pair whose value equals paramValue, ignoring
	 * case, or defaultParamName.
	 */
	public String getFromParamValue(String paramValue, String defaultParamName) {
		IniParameter p=null;
		try {
			for(int i=0;i<this.ini.size();i++) {
				p = this.ini.elementAt(i);
				if((p.getValue()).equalsIgnoreCase(paramValue))
					return p.getParam();
			}
			return defaultParamName;
		} catch (Exception e) {
			e.printStackTrace();
			return defaultParamName;
		}
	}
	
	/**
	 * Returns names in file order, with duplicates kept.
	 */
	public String[] getParams() {
		String[] params = new String[this.ini.size()];
		IniParameter p=null;
		try {
			for(int i=0;i<this.ini.size();i++) {
				p = this.ini.elementAt(i);
				params[i] = p.getParam();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}
}
