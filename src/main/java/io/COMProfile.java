package io;

public class COMProfile implements ConnectionProfile {

	/**
	 * Obtiene el perfil en el orden que COMConnection lo lee:
	 * puerto, baudrate, bits de datos, bits de parada, paridad, control de flujo.
	 */
	public String getProfile() {
		return "port="+com_port+";baudrate="+baudrate+";databits="+databits+";stopbits="+stopbits
			+";parity="+parity+";flowcontrol="+flowcontrol;
	}
	
	public void setCOMPort(String com_port) {
		this.com_port = com_port;
	}
	
	public String getCOMPort() {
		return com_port;
	}
	private String com_port;
	
	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}
	private int baudrate = 115200;
	
	// 8N1, sin control de flujo
	private int databits = 8;
	private int stopbits = 1;
	private int parity = 0;
	private int flowcontrol = 0;
}
