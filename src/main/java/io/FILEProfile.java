package io;

/**
 * A path plus one-shot requests that the next FILEConnection.open carries out and clears.
 */
public class FILEProfile  implements ConnectionProfile {

	/**
	 * Obtiene el directorio a usar, es un CONNECTION PROFILE.
	 */
	public String getProfile() {
		return path;
	}
	
	/**
	 * Permite escribir el directorio
	 */
	public void setPATH(String path) {
		this.path = path;
	}
	
	/**
	 * Obtiene el directorio al que esta configurado
	 * @return setted PATH
	 */
	public String getPATH() {
		return path;
	}
	
	/**
	 * Permite elegir si adjunta o borra el contenido del archivo al abrir
	 * @param choice
	 */
	public void setAppend(boolean choice) {
		append = choice;
	}
	/**
	 * true keeps the existing content; false empties the file when it is opened.
	 */
	protected boolean append = true; // por defecto agrega al archivo
	
	/**
	 * Averigua si esta configurado para adjuntar o no al archivo
	 * @return append
	 */
	public boolean isAppend() {
		return append;
	}
	
	/**
	 * Indica que se necesita borrar al abrir un file
	 */
	public void delete() {
		delete = true;
	}
	/**
	 * If several requests are set, open does mkdir first, then delete, then rename. It stops after
	 * the first one, and the others stay set for a later open.
	 */
	protected boolean delete = false;
	
	/**
	 * Indica que se necesita crear un directorio al abrir un file
	 */
	public void mkir() {
		mkdir = true;
	}
	protected boolean mkdir = false;
	
	/**
	 * Indica el proximo nombre para renombrar al abrir el file
	 * @param new_path como se quiere renombrar
	 */
	public void rename(String new_path) {
		// new_path is used as given. It is not taken relative to path.
		this.new_path = new_path;
		to_rename = true;
	}
	protected boolean to_rename = false;
	protected String new_path;
	
	private String path;
}
