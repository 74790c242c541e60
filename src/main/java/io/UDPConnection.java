/*
 * Presents a UDP socket as a pair of byte streams aimed at the profile's host and port. open binds
 * a socket to a free local port and starts a thread that receives datagrams. Each datagram's bytes
 * are appended to the shared input stream, which reads drain in arrival order. Writes collect in
 * memory, and each flush sends them as one datagram to the fixed destination. close stops the
 * receive loop and closes the socket.
 */
package io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UDPConnection  implements Connection {

	@Override
	public boolean open(ConnectionProfile cp) {
		if(cp instanceof UDPProfile) {
			UDPProfile udpp = (UDPProfile)cp;
			try {
				dc = new DatagramSocket(); // se supone UDP directo
				// Only this packet's address and port matter; flush sets its data before each
				// send.
				dgs = new DatagramPacket(new byte[1],1,InetAddress.getByName(udpp.host),udpp.port);
				new Thread(new Runnable() {
					public void run() {
						while(active)
							try {
								// A fresh buffer is made for each datagram, so a longer datagram
								// is cut to buf_size bytes. copyOf with getLength keeps only the
								// bytes actually received.
								byte[] i_buf = new byte[buf_size];
								dgr = new DatagramPacket(i_buf,i_buf.length);
								dc.receive(dgr);
								is.setBuf(Arrays.copyOf(dgr.getData(), dgr.getLength()));
							} catch(Exception e) {
								e.printStackTrace();
								// Any receive error ends the loop, since close sets active to
								// false. This includes the exception raised when close shuts the
								// socket.
								close();
							}
					}
				}).start();
				return true;
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return false;
	}

	private boolean active = true;
	private DatagramSocket dc;
	private DatagramPacket dgs;
	private DatagramPacket dgr;
	
	@Override
	public void close() {
		active = false;
		if(dc != null)
			dc.close();
		dgs = dgr = null;
		System.gc();
	}
	
	/**
	 * Permite modificar el tamaño de entrada del buffer
	 * @param buf_size
	 */
	public void setInputBufferSize(int buf_size) {
		// Takes effect from the next datagram received.
		this.buf_size = buf_size;
	}
	private int buf_size = 256;

	@Override
	public InputStream getInputStream() {
		return is;
	}

	@Override
	public OutputStream getOutputStream() {
		return os;
	}
	
	private UDPInputStream is = new UDPInputStream();
	/**
	 * setBuf runs on the receive thread and read on the caller's, so each method locks the stream
	 * to keep buf and pos consistent.
	 */
	private class UDPInputStream extends InputStream {
		// a datagram is added after the bytes not read yet
		protected synchronized void setBuf(byte[] buf) {
			// Example: a 5-byte buf with pos 3 and a new 4-byte datagram gives a 6-byte buf (2
			// unread plus 4 new) with pos 0. Bytes already read are dropped.
			byte[] unread = Arrays.copyOfRange(this.buf, pos, this.buf.length);
			this.buf = Arrays.copyOf(unread, unread.length+buf.length);
			System.arraycopy(buf, 0, this.buf, unread.length, buf.length);
			pos = 0;
		}
		
		// -1 when all received is read
		public synchronized int read() throws IOException {
			// The 0xff mask gives 0 to 255, so a data byte never reads as -1. Data arriving later
			// makes reads succeed again.
			return pos < buf.length ? buf[pos++] & 0xff : -1;
		}
		
		public synchronized int available() throws IOException {
			return buf.length-pos;
		}
		
		protected byte[] buf = new byte[0];
		protected int pos = 0;
	}
	
	private UDPOutputStream os = new UDPOutputStream();
	private class UDPOutputStream extends OutputStream {
		public void write(int b) throws IOException {
			baos.write(b);
		}

		public void write(byte[] b) throws IOException {
			baos.write(b);
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
			baos.write(b,off,len);
		}
		
		/**
		 * Sends everything written since the last flush as one datagram, then empties the buffer.
		 * A flush with nothing written sends an empty datagram.
		 */
		public void flush() throws IOException {
			dgs.setData(baos.toByteArray());
			dc.send(dgs);
			baos.reset();
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	}
}
