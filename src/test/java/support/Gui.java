package support;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import evtanor.gui.Com0ComUtil;
import evtanor.gui.MainPanel;

/** Drives the program's windows as a user does, from the test's thread. */
public class Gui {

    /** Starts the program as its users do, in the working folder, and gives its window. */
    public static MainPanel start() throws Exception {
        Com0ComUtil.setPath(""); // the program takes setupc's path from evtanor.conf
        MainPanel.main(new String[0]);
        return await(MainPanel.class);
    }

    /** Leaves only the COM pairs of these real ports, made through stubs/setupc (the hidden one is +128). */
    public static void pairs(String... reals) throws Exception {
        Com0ComUtil.setPath(System.getProperty("basedir") + "/stubs/setupc");
        // Every existing pair is removed first, so only the pairs asked for remain.
        for (String real : Com0ComUtil.getRealPorts()) {
            Com0ComUtil.deleteCOMPortsRelation(real);
        }
        for (String real : reals) {
            Com0ComUtil.createCOMPortsRelation(real, 128);
        }
    }

    /**
     * Checks all windows every 100 ms for one of the type that is showing, and fails after 200
     * tries, about 20 seconds.
     */
    public static <T extends Window> T await(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Waits for a message dialog, closes it with the button given, or its window's close without one, and gives its message. */
    public static String answer(String button, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            for (Window w : Window.getWindows()) {
                // Only a showing dialog that holds a JOptionPane counts.
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w, JOptionPane.class, null) : null;
                if (pane != null) {
                    if (button == null) {
                        // The close goes through the event queue, as a click on the window's close
                        // button would.
                        EventQueue.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
                    } else {
                        click(find(pane, AbstractButton.class, button));
                    }
                    // Waits until the dialog is gone, so that the next call cannot find the same
                    // dialog again.
                    while (w.isShowing()) {
                        Thread.sleep(50);
                    }
                    // The message is an Object. Concatenating it gives a string and turns null
                    // into "null".
                    return "" + pane.getMessage();
                }
            }
            Thread.sleep(100);
        }
        // Gives null when no dialog shows within the given seconds.
        return null;
    }

    public static String message() throws Exception {
        return answer("OK", 20);
    }

    /** The first component of the type in the container, with that text when one is given. */
    public static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            // When text is given, only a button whose text equals it matches. The search is
            // depth-first, so a match inside an earlier child wins.
            if (type.isInstance(child) && (text == null || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, text);
    }

    /** A private field of the window, as its code names it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            // Only fields declared on the object's own class are found, not inherited ones.
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void click(AbstractButton b) {
        // Returns at once without waiting for the click to run.
        EventQueue.invokeLater(b::doClick);
    }

    public static void edt(Runnable r) throws Exception {
        // Blocks until r has run on the event thread.
        EventQueue.invokeAndWait(r);
    }

    /** Waits until the condition holds, failing after the seconds given. */
    public static void until(java.util.concurrent.Callable<Boolean> condition, int seconds) throws Exception {
        // The condition is checked every 100 ms on the calling thread, not the event thread.
        for (int i = 0; !condition.call(); i++) {
            if (i > seconds * 10) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
