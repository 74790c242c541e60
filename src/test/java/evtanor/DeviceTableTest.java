/*
 * Loads a one-row devices.csv whose last field is empty and checks that the field reads as an
 * empty string. It then adds and names a row and saves it after the loaded one, with empty fields,
 * baudrate 115200 and an empty last field.
 */
package evtanor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeviceTableTest {

    @Test
    void emptyLastFieldsAreKeptAndANewRowIsSavedWithTheOthers() throws Exception {
        Path csv = Path.of("devices.csv");
        String meter = "Meter,Serial,353235026315745,0723456789,S1,COM5,COM133,115200,";
        Files.writeString(csv, meter + "\r\n");
        DeviceTable devices = new DeviceTable();
        assertEquals("", devices.get(0, DeviceTable.ACTIV));

        devices.addNewRow();
        devices.set(1, DeviceTable.NUME, "Spare");
        devices.saveToCSV();
        assertEquals(List.of(meter, "Spare,,,,,,,115200,"), Files.readAllLines(csv));
    }
}
