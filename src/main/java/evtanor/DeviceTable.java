/*
 * Keeps a table of device records in memory, loaded from a comma-separated file in the working
 * directory when the object is built and written back only when saveToCSV is called. Each row is a
 * string array addressed by row index, with the column constants as field indices. The rows count
 * mirrors the vector's size and is refreshed after each add or delete. findRow scans one column
 * for an exact match.
 */
package evtanor;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Vector;

public class DeviceTable {
    private final String fileName = "devices.csv";
    Vector<String[]> csvData;
    
    /**
     * Cached copy of csvData.size(); findRow and saveToCSV loop up to it, so any method that
     * changes the vector must reset it.
     */
    private int rows;
    private final int columns = 9;
    
    // Column names
    public static final int NUME = 0;
    public static final int TIP = 1;
    public static final int IMEI = 2;
    public static final int SIM = 3;
    public static final int SERIE = 4;
    public static final int COM = 5;
    public static final int HIDDEN_COM = 6;
    public static final int BAUDRATE = 7;
    public static final int ACTIV = 8;
    
    
    
    
    public DeviceTable() {
        // If the file cannot be read, parseCSV prints the error and returns an empty vector, so
        // the table starts with zero rows.
        csvData = parseCSV(fileName);
        rows = csvData.size();
    }
    
    
    public void set(int row, int column, String data) {
        // Parsed rows keep as many fields as their line had, so a column past a short row's length
        // throws ArrayIndexOutOfBoundsException here and in get.
        csvData.elementAt(row)[column] = data;
    }
    
    
    public String get(int row, int column) {
        return csvData.elementAt(row)[column];
    }
    
    /**
     * 
     * @param column
     * @param rowOffset
     * @param data
     * @return Returns index of row in which the given data was found in specified column.
     * The search will start from the rowOffset row.
     */
    public int findRow(int column, int rowOffset, String data) {
        // Returns the first match at or after rowOffset; pass the last result plus one to find the
        // next duplicate. A null cell never matches, while a null data throws
        // NullPointerException.
        for(int i=rowOffset; i<rows; i++) {
            if(data.equals(get(i, column))) {
                return i;
            }
        }
        return -1;
    }
    
    
    public int findRow(int column, String data) {
        return findRow(column, 0, data);
    }
    
    
    public int getRows() {
        return rows;
    }
    
    
    public void addNewRow() {
        csvData.add(new String[columns]);
        rows = csvData.size();
        Arrays.fill(csvData.elementAt(rows-1), "");    // a new row's fields are empty until set
        // A new row has nine fields, all empty except a default baud rate of 115200.
        csvData.elementAt(rows-1)[BAUDRATE] = "115200";
    }
    
    
    public void deleteRow(int row) {
        csvData.removeElementAt(row);
        rows = csvData.size();
    }
    
    
    private Vector<String[]> parseCSV(String path) {
        Vector<String[]> v = new Vector<>();
        FileReader csv = null;
        
        try {
            csv = new FileReader(path);
            StringBuffer sb = new StringBuffer();
            int c;
            do {
                c = csv.read();
                // Any control character, including CR, LF, tab and the end-of-file value -1, ends
                // the current line, and empty lines are skipped. The loop handles -1 before it
                // stops, so a last line without a trailing newline is still kept.
                if(c < 32) {
                    if(sb.length() > 0) {
                        // For example, "a,,b," splits into four fields: "a", "", "b" and "".
                        v.add(sb.toString().split(",", -1));    // -1: empty last fields are kept
                    }
                    sb.setLength(0);
                } else {
                    sb.append((char)c);
                }
            } while(c != -1);
            
        } catch (Exception ioex) {
            ioex.printStackTrace();
        }
        
        if(csv != null) {
            try {
                csv.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return v;
    }
    
    
    public void saveToCSV() {
        StringBuffer line = new StringBuffer();
        FileWriter csv = null;
        
        try {
            csv = new FileWriter(fileName);
            for(int i=0; i<rows; i++) {
                line.setLength(0);
                // Commas in the name, IMEI, SIM and serial become spaces so the line splits back
                // into nine fields, so "Pump, north" is saved as "Pump  north". The other columns
                // are written unchanged.
                line.append(get(i, NUME).replace(',', ' ')).append(',');
                line.append(get(i, TIP)).append(',');
                line.append(get(i, IMEI).replace(',', ' ')).append(',');
                line.append(get(i, SIM).replace(',', ' ')).append(',');
                line.append(get(i, SERIE).replace(',', ' ')).append(',');
                line.append(get(i, COM)).append(',');
                line.append(get(i, HIDDEN_COM)).append(',');
                line.append(get(i, BAUDRATE)).append(',');
                line.append(get(i, ACTIV)).append("\r\n");   // Carriage return line feed
                csv.write(line.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if(csv != null) {
            try {
                csv.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
