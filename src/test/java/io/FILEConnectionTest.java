/*
 * Tests FILEConnection and FILEProfile on a temporary folder: the profile's path is set, then the
 * profile or a connection opened on it acts on that path. Writes append by default, and turning
 * append off replaces the content. Rename and delete are checked after a new connection is opened
 * on the profile, and listing a folder filters names by a regular expression.
 */
package io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class FILEConnectionTest {

    @Test
    void filesAreWrittenReadRenamedDeletedAndListed() throws Exception {
        // The logs folder does not exist yet; mkir before open has it created, as the isDirectory
        // check shows.
        File dir = new File(Files.createTempDirectory("files").toFile(), "logs");
        FILEProfile fp = new FILEProfile();
        FILEConnection fc = new FILEConnection();
        fp.setPATH(dir.getPath());
        fp.mkir();
        assertTrue(fc.open(fp));
        assertTrue(dir.isDirectory());

        fp.setPATH(dir + "/a.txt");
        write(fp, "abc");
        write(fp, "def");
        // Two writes through two connections give abcdef, so writes append unless append is turned
        // off.
        assertEquals("abcdef", read(fp));
        fp.setAppend(false);
        write(fp, "x");
        // Append is set back so that later writes through fp append again.
        fp.setAppend(true);
        assertEquals("x", read(fp));
        FILEConnection size = new FILEConnection();
        size.open(fp);
        // getSize gives the byte count after the overwrite: one, for x.
        assertEquals(1, size.getSize());
        size.close();

        fp.rename(dir + "/b.txt");
        assertTrue(new FILEConnection().open(fp));
        assertTrue(new File(dir, "b.txt").exists());
        assertFalse(new File(dir, "a.txt").exists());
        fp.setPATH(dir + "/c.log");
        write(fp, "log");

        fp.setPATH(dir.getPath());
        fp.mkir();
        assertTrue(fc.open(fp));
        // The pattern .*\.txt with false keeps b.txt and leaves out c.log.
        assertEquals(List.of("b.txt"), Collections.list(fc.listFiles(".*\\.txt", false)));

        fp.setPATH(dir + "/b.txt");
        fp.delete();
        assertTrue(new FILEConnection().open(fp));
        assertFalse(new File(dir, "b.txt").exists());
    }

    static void write(FILEProfile fp, String text) throws Exception {
        FILEConnection fc = new FILEConnection();
        assertTrue(fc.open(fp));
        fc.getOutputStream().write(text.getBytes());
        fc.close();
    }

    static String read(FILEProfile fp) throws Exception {
        FILEConnection fc = new FILEConnection();
        assertTrue(fc.open(fp));
        String text = new String(fc.getInputStream().readAllBytes());
        fc.close();
        return text;
    }
}
