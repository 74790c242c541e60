package util;

import java.io.IOException;

public class Command {

	/**
	 * Ejecuta una linea de comando y devuelve lo que imprimio
	 * @throws IOException si no se puede ejecutar o termina con error
	 */
	public static String execute(String command) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+"));
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		String output = new String(p.getInputStream().readAllBytes());
		try {
			if(p.waitFor() != 0)
				throw new IOException(command+" ended with "+p.exitValue());
		} catch(InterruptedException e) {
			throw new IOException(e);
		}
		return output;
	}
}
