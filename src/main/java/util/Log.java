package util;

import java.util.Vector;

public class Log {

	/**
	 * Registra una implementacion que recibe cada linea del log
	 */
	public static void addDebugImplementation(Debug debug) {
		debugs.add(debug);
	}
	
	public static void add2Log(String message, Class source) {
		for(int i=0;i<debugs.size();i++)
			debugs.elementAt(i).add2Log(message, source);
	}
	
	private static Vector<Debug> debugs = new Vector<Debug>();
}
