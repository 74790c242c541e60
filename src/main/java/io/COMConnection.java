/*
 * Opens a serial port through the gnu.io API, configures it from a semicolon-separated profile
 * string, and hands out its byte streams. open parses the profile, opens and configures the port,
 * and caches the input and output streams that the getters return. close releases the streams and
 * the port and nulls them, so open can run again. setBaudrate, setDTR and setRTS act on the port
 * held since the last successful open.
 */
package io;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class COMConnection implements Connection {

	/**
	 * Obtiene una lista con los puertos seriales disponibles, si no hay, devuelve vector vacio
	 * @return Lista de Strings con los puertos seriales disponibles
	 */
	@SuppressWarnings("unchecked")
	public static Vector<String> getCOMPorts() {
		Vector<String> v = new Vector<String>();
		CommPortIdentifier portId = null;
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			// Only serial ports are kept, and a name already collected is skipped, so duplicate
			// identifiers give one entry.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
				if(!v.contains(portId.getName()))
					v.add(portId.getName());
		}
		return v;
	}

	@Override
	public boolean open(ConnectionProfile cp) {
		try {
			String[] params = cp.getProfile().split(";");
			// Each field is key=value and only the text after the first '=' is used, so field
			// position matters and key names don't: port, baud, data bits, stop bits, parity, flow
			// control. A field with no '=' is used whole, because indexOf gives -1 and -1+1 is 0.
			CommPortIdentifier com_id = CommPortIdentifier.getPortIdentifier(params[0].substring(params[0].indexOf("=")+1));
			// The 5000 passed to open is the wait in milliseconds for a port held by another
			// owner.
			if(com_id.getPortType() == CommPortIdentifier.PORT_SERIAL) // validar
				sp = (SerialPort)com_id.open(getClass().getName(),5000);
			else
				return false;
			// setSerialPortParams takes baud, data bits, stop bits and parity in that order, so
			// fields 1 to 4 must follow it.
			sp.setSerialPortParams(
					Integer.parseInt(params[1].substring(params[1].indexOf("=")+1)),
					Integer.parseInt(params[2].substring(params[2].indexOf("=")+1)),
					Integer.parseInt(params[3].substring(params[3].indexOf("=")+1)),
					Integer.parseInt(params[4].substring(params[4].indexOf("=")+1))
			);
			sp.setFlowControlMode(Integer.parseInt(params[5].substring(params[5].indexOf("=")+1)));
			is = sp.getInputStream();
			os = sp.getOutputStream();
			return true;
		} catch(Exception e) {
			// Also releases a port already opened when a later step fails.
			close();
			e.printStackTrace();
			return false;
		}
	}
	
	public void setBaudrate(int baudrate) throws Exception {
		// Only the rate changes; the current data bits, stop bits and parity are passed back
		// unchanged.
		sp.setSerialPortParams(baudrate, sp.getDataBits(), sp.getStopBits(), sp.getParity());
	}
	
	public void setDTR(boolean option) {
		sp.setDTR(option);
	}
	
	public void setRTS(boolean option) {
		sp.setRTS(option);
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
			if(sp != null) {
				sp.close();
				sp = null;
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
	
	private SerialPort sp;
	private InputStream is;
	private OutputStream os;
}
