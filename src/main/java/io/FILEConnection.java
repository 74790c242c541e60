/*
 * Acts on a path from a FILEProfile according to its one-shot flags. It makes a directory,
 * deletes, renames, or opens read and write streams on the file. The flags are checked in the
 * order mkdir, delete, rename. Each flag is cleared once used, so the next open on the same
 * profile does the plain stream case. listFiles, getSize and getAvailable use the File from the
 * last open.
 */
package io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class FILEConnection  implements Connection {

	@Override
	public boolean open(ConnectionProfile cp) {
		if(cp instanceof FILEProfile) {
			fp = (FILEProfile)cp;
			try {
				fc = new File(cp.getProfile());
				// The directory case returns before createNewFile, so it never creates a file.
				if(fp.mkdir) {
					fc.mkdir();
					fp.mkdir = false;
					return true;
				} else
					fc.createNewFile();
				if(fp.delete) {
					fc.delete();
					fp.delete = false;
					return true;
				} else if(fp.to_rename) {
					fc.renameTo(new File(fp.new_path));
					fp.to_rename = false;
					return true;
				}
				is = new FileInputStream(fc);
				// With append true, writes go after the existing bytes; with false, the file is
				// cut to zero length on open.
				os = new FileOutputStream(fc,fp.append);
				return true;
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Override
	public void close() {
		try {
			if(is != null) {
				is.close();
				is = null;
			}
			if(os != null) {
				os.close();
				os = null;
			}
			System.gc();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public InputStream getInputStream() {
		return is;
	}

	@Override
	public OutputStream getOutputStream() {
		return os;
	}
	
	public Enumeration listFiles(final String regex, boolean hidden) {
		// Names must match the whole regex, so ".*\.txt" keeps a.txt but not a.txt.bak. fc must be
		// a directory, since File.list gives null otherwise.
		String[] files = fc.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.matches(regex);
			}
		});
		Vector<String> v = new Vector<String>();
		for(int i=0;i<files.length;i++)
			v.add(files[i]);
		return v.elements();
	}

	public long getSize() {
		return fc.length();
	}
	
	public long getAvailable() {
		// Returns usable bytes on the partition holding the path, not the file's length.
		return fc.getUsableSpace();
	}
	
	private File fc;
	private FILEProfile fp;
	private InputStream is;
	private OutputStream os;
}
