package support;

/** Two linked pseudo-terminals, made by socat as stubs/setupc makes them, linked in the working folder. */
public class Pair {

    private final Process socat;

    public Pair(String real, String hidden) throws Exception {
        // With raw and echo=0, bytes pass through unchanged and nothing written is echoed back on
        // the same side.
        socat = new ProcessBuilder("socat", "pty,link=" + real + ",raw,echo=0", "pty,link=" + hidden + ",raw,echo=0").start();
        // Waits up to 5 seconds for both links to appear, but does not fail if they never do.
        for (int i = 0; i < 50 && !(new java.io.File(real).exists() && new java.io.File(hidden).exists()); i++) {
            Thread.sleep(100);
        }
    }

    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
    }
}
