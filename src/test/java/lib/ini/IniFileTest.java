/*
 * Tests the INI writer and reader on temporary files. A section with a comment and three
 * parameters is written, read back, searched by name and by value, and one value is changed in
 * place. Names match regardless of case, a missing name or value gives the default passed in, and
 * setParamValue rewrites only the one line. Files with LF endings and no final line end are read
 * too, and a missing file is neither read nor changed.
 */
package lib.ini;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class IniFileTest {

    @Test
    void aWrittenFileReadsBackAndOneValueChanges() throws Exception {
        String file = Files.createTempDirectory("ini") + "/test.ini";
        IniFileWriter writer = new IniFileWriter(file);
        writer.addSection("jabber");
        writer.addComment(" the server");
        writer.addParameter("JHost", "127.0.0.1");
        writer.addParameter("JSSL", "f");
        writer.addParameter("ping", "5");
        writer.write();
        new IniFileWriter().write();    // another writer writes its own file, config.ini, not this one

        IniFileReader ini = new IniFileReader(file);
        ini.readINIFile();
        // getParams gives the names in file order, without the section header or the comment line.
        assertArrayEquals(new String[] {"JHost", "JSSL", "ping"}, ini.getParams());
        // Lower-case jhost still finds JHost.
        assertEquals("127.0.0.1", ini.getParamValue("jhost", "none"));
        assertEquals("f", ini.getParamValue("JSSL", "none"));
        assertEquals("none", ini.getParamValue("JPort", "none"));
        // getFromParamValue looks the other way, from the value 5 to the name ping.
        assertEquals("ping", ini.getFromParamValue("5", "none"));
        assertEquals("none", ini.getFromParamValue("6", "none"));

        String before = Files.readString(Path.of(file));
        assertTrue(ini.setParamValue("JSSL", "true"));
        // The file must equal its old text with only JSSL=f turned into JSSL=true.
        assertEquals(before.replace("JSSL=f", "JSSL=true"), Files.readString(Path.of(file)));
        // A name not in the file is not added, and setParamValue returns false.
        assertFalse(ini.setParamValue("JPort", "5222"));
        IniFileReader again = new IniFileReader(file);
        again.readINIFile();
        assertEquals("true", again.getParamValue("JSSL", "none"));
        assertEquals("5", again.getParamValue("ping", "none"));
    }

    @Test
    void plainLineEndsAndAnUnendedLastLineAreRead() throws Exception {
        Path file = Files.createTempDirectory("ini").resolve("lf.ini");
        // LF endings only, and no newline after ping=5.
        Files.writeString(file, "[jabber]\nJSSL=f\nping=5");
        IniFileReader ini = new IniFileReader(file.toString());
        ini.readINIFile();
        assertArrayEquals(new String[] {"JSSL", "ping"}, ini.getParams());
        assertEquals("f", ini.getParamValue("JSSL", "none"));
        assertEquals("5", ini.getParamValue("ping", "none"));
    }

    @Test
    void aMissingFileIsNotReadNorChanged() {
        // Reading throws FileNotFoundException, while setParamValue only reports false.
        assertThrows(java.io.FileNotFoundException.class, () -> new IniFileReader("no-such.ini").readINIFile());
        assertFalse(new IniFileReader("no-such.ini").setParamValue("JSSL", "true"));
    }
}
