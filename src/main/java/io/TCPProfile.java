package io;

public abstract class TCPProfile implements ConnectionProfile {

	/**
	 * Permite escribir el servidor
	 */
	public void setHost(String host) {
		this.host = host;
	}
	protected String host = "localhost";
	
	/**
	 * Permite escribir el puerto
	 */
	public void setPort(int port) {
		this.port = port;
	}
	protected int port;
	
	/**
	 * Arma el perfil como scheme://host:port
	 * @param scheme el protocolo
	 */
	protected String profile(String scheme) {
		return scheme+"://"+host+":"+port;
	}
}
