/*
 * Drives the com0com setupc command-line tool: each method builds a command from the static tool
 * path, runs it through Command.execute and parses the printed text. Listing parses setupc's
 * "list" output, where each port line carries the port name between its first '=' and first ','
 * and a pair identifier after "CNC". Creating a pair installs a visible port and a hidden one, and
 * deleting looks up the pair identifier from the listing first. Every method reads the shared
 * com0comPath, so setPath must run before any call that should use another location.
 */
package evtanor.gui;

import io.COMConnection;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import util.Command;

/**
 * Utilitário que usa a ferramenta setupc do com0com para criar, listar e
 * remover pares de portas série, uma real e a sua equivalente escondida.
 */
public class Com0ComUtil {

    /**
     * Affects all later calls; the value is not checked.
     */
    public static void setPath(String com0comPath) {
        Com0ComUtil.com0comPath = com0comPath;
    }
    
    // Path for setupc.exe tool
    private static String com0comPath = "C:\\Program Files\\com0com\\setupc";
    
    /**
     * Retorna uma tabela de hash onde a chave é a porta visível e o
     * valor a sua equivalente escondida.
     */
    public static Hashtable<String, String> getCOMPortsInformation() {
        
        // Run setupc tool and read its output
        String cmd = com0comPath + " list";
        
        Hashtable<String, String> result = new Hashtable<String, String>();
        
        try {

            // Assumes the listing alternates one visible-port line and one hidden-port line, so
            // the loop steps by two.
            String[] lines = Command.execute(cmd).split("\n");
            
            // Parse lines to obtain the data
            
            for (int i = 0; i < lines.length; i+=2) {
                try {
                    String realCOM = lines[i];
                    // Takes the text between the first '=' and the first ','; for example "CNCA0
                    // PortName=COM5,EmuBR=yes" yields "COM5". A missing delimiter or a missing
                    // second line throws, and only that pair is skipped.
                    realCOM = realCOM.substring(realCOM.indexOf('=')+1, realCOM.indexOf(','));
                    String hiddenCOM = lines[i+1];
                    hiddenCOM = hiddenCOM.substring(hiddenCOM.indexOf('=')+1, hiddenCOM.indexOf(','));
                    // A "-" name marks an unnamed port, so such pairs are left out.
                    if (realCOM.equals("-") || hiddenCOM.equals("-")) {
                        continue;
                    }
                    // A repeated visible name overwrites the earlier entry.
                    result.put(realCOM, hiddenCOM);
                } catch (Exception ex) { /* skip line */ }
            }
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return result;
    }

    public static boolean createCOMPortsRelation(final String realPort, final String hiddenPort) {
        // Obtain a hidden port name
        String _hiddenPort = hiddenPort;
        if (_hiddenPort == null) {
            try {
                // Keeps the first three characters and adds one to the numeric rest, so "COM5"
                // becomes "COM6"; a non-numeric suffix returns false.
                _hiddenPort = realPort.substring(0, 3) + (Integer.parseInt(realPort.substring(3))+1);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        
        // Both ports emulate baud rate and overrun, and only the second is put in hidden mode.
        String cmd = com0comPath + " install PortName=" + realPort + ",EmuBR=yes,EmuOverrun=yes PortName=" + _hiddenPort + ",EmuBR=yes,EmuOverrun=yes,HiddenMode=yes";
        try {
            Command.execute(cmd);
            // True only means setupc ran without an IOException.
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    public static boolean createCOMPortsRelation(final String realPort, final int hiddenPortOffset) {
        // Obtain a hidden port name
        String _hiddenPort = "";
        if (hiddenPortOffset != 0) {
            try {
                // Adds the offset to the numeric suffix, e.g. "COM5" with offset 10 gives "COM15";
                // a negative offset is accepted.
                _hiddenPort = realPort.substring(0, 3) + (Integer.parseInt(realPort.substring(3)) + hiddenPortOffset);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            return false;   // offset 0 names no hidden port
        }
        
        String cmd = com0comPath + " install PortName=" + realPort + ",EmuBR=yes,EmuOverrun=yes PortName=" + _hiddenPort + ",EmuBR=yes,EmuOverrun=yes,HiddenMode=yes";
        try {
            Command.execute(cmd);
            
            // Wait until port is created and available
            long timestamp = System.currentTimeMillis();
            boolean found = false;
            // Polls the system port list every three seconds for up to 60 seconds until the hidden
            // name appears.
            while (System.currentTimeMillis() - timestamp < 60000) {
                for (String port : COMConnection.getCOMPorts()) {
                    if (port.equals(_hiddenPort)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
                Thread.sleep(3000);
            }
            
            // Returned even when the wait timed out without finding the port.
            return true;
        } catch (Exception ex) {
            // Also catches an InterruptedException from the sleep, which returns false.
            ex.printStackTrace();
            return false;
        }
    }
    
    public static void deleteCOMPortsRelation(String comPort) {
        // If no pair matches, getID returns "" and the remove command is sent without an
        // identifier.
        String cmd = com0comPath + " remove " + getID(comPort);
        System.out.println(cmd);
        try {
            Command.execute(cmd);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    private static String getID(String com) {
        String cmd = com0comPath + " list";
        System.out.println(cmd);
        try {
            String[] lines = Command.execute(cmd).split("\n");
            for (String s : lines) {
                System.out.println(s);
                // Only lines containing "EmuBR" describe ports.
                if (s.indexOf("EmuBR") == -1) {
                    continue;
                }
                // Reads from four characters after "CNC" up to the first space, e.g. "0" from
                // "CNCA0 PortName=...".
                String id = s.substring(s.indexOf("CNC")+4, s.indexOf(" "));
                String _com = s.substring(s.indexOf('=')+1, s.indexOf(','));
                // Comparison ignores case, and the first matching line wins.
                if (_com.equalsIgnoreCase(com)) {
                    return id;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";
    }
    
    /**
     * Synopsys: Como o nome indica, devolve as portas que não são escondidas.
     */
    public static String[] getRealPorts() {
        String cmd = com0comPath + " list";
        try {
            String[] lines = Command.execute(cmd).split("\n");
        
            // Count the size and counter
            int dim = 0;
            // This count is an upper bound, since the second pass also drops hidden and short
            // lines.
            for (String s : lines) {
                if (s.indexOf("EmuBR=yes") == -1) {
                    continue;
                }
                dim++;
            }
            String[] list = new String[dim];
            int i = 0;
            for (String s : lines) {
                if (s.indexOf("EmuBR=yes") == -1) {
                    continue;
                }
                if (s.indexOf("HiddenMode=yes") != -1) {
                    continue;
                }
                if (s.length() <= 5) {
                    continue;
                }
                list[i++] = s.substring(s.indexOf('=')+1, s.indexOf(','));
            }
                
            // Trims the unused tail left by the skipped lines.
            return Arrays.copyOf(list, i);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        // Reached only after an IOException.
        return new String[0];
    }
}
