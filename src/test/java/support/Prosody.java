package support;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** The project's Prosody config, run on a free loopback port with a data folder of its own. */
public class Prosody {

    public final int port;
    private final Path data;
    private Process process;

    /** Each user's password is its name. */
    public Prosody(String... users) throws Exception {
        // The socket is closed before Prosody starts, so that Prosody can bind the port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        data = Files.createTempDirectory("prosody");
        Path accounts = Files.createDirectories(data.resolve("localhost/accounts"));
        for (String user : users) {
            // Each account is written as a Lua table holding the password, the form Prosody's file
            // storage uses.
            Files.writeString(accounts.resolve(user + ".dat"), "return { [\"password\"] = \"" + user + "\"; };\n");
        }
        start();
    }

    /** Stops and starts again, on the same port: its clients' connections drop and come back. */
    public void restart() throws Exception {
        stop();
        start();
    }

    private void start() throws Exception {
        ProcessBuilder pb = new ProcessBuilder("prosody", "--config", System.getProperty("basedir") + "/prosody/prosody.cfg.lua");
        pb.environment().put("PROSODY_DATA", data.toString());
        pb.environment().put("PROSODY_PORT", "" + port);
        // All output goes to prosody.log in the data folder, whose path is named in the error if
        // the start fails.
        process = pb.redirectErrorStream(true).redirectOutput(data.resolve("prosody.log").toFile()).start();
        // The server counts as ready once a TCP connection to the port succeeds. It gives up after
        // about 100 tries of 100 ms each.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception ex) {
                if (i > 100) {
                    throw new Exception("Prosody did not start: " + data.resolve("prosody.log"));
                }
                Thread.sleep(100);
            }
        }
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** Writes evtanor.conf, as the program reads it, and devices.csv in the working folder. */
    public void configure(String... devices) throws Exception {
        // The replace turns every LF into CR LF, so the whole file has CR LF line ends.
        Files.writeString(new File("evtanor.conf").toPath(), ("[jabber]\nJHost=127.0.0.1\nJPort=" + port
                + "\nJDomain=localhost\nJSSL=false\nJUser=evtanor@localhost\nJPassword=evtanor\n[evtanor]\nfiledump=true\nping=5\nmaxpings=40\nsetupc="
                + System.getProperty("basedir") + "/stubs/setupc\n").replace("\n", "\r\n"));
        // The file is empty when no device is given. Otherwise each device gets its own line, each
        // ending in CR LF.
        Files.writeString(new File("devices.csv").toPath(), devices.length == 0 ? "" : String.join("\r\n", devices) + "\r\n");
    }
}
