/*
 * Starts a local HTTP cell server from a CSV table, points the JVM's HTTP proxy at it, then
 * launches the MIDlet in the headless emulator and drives its forms. screen polls the current
 * Displayable until the wanted title appears, choose fires a command by its label, and lookUp
 * joins the two to fill the entry form and read back the result. The static midlet and server are
 * shared by every test, so later tests depend on earlier ones: x stops the server and z exits the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Runs the MIDlet in MicroEmulator's headless phone; the emulator keeps one MIDlet a JVM, so the steps go in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpenCell_IDMidletTest {

	private static OpenCell_IDMidlet midlet;

	private static HttpServer server;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from getAddress for
		// the proxy setting.
		server = CellServer.start(0, "stubs/cells.csv");
		// With these proxy properties set, HTTP requests that use the JVM's proxy settings go to
		// the local server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The cast on the next line only works if the MIDlet class comes from the same class
		// loader as this test, hence the system loader.
		Headless.main(new String[] { "--appclassloader", "system", "OpenCell_IDMidlet" });
		midlet = (OpenCell_IDMidlet) MIDletBridge.getCurrentMIDlet();
	}

	private static Form screen(String title) throws InterruptedException {
		// Waits up to 100 × 50 ms, about 5 seconds, for a command to switch the display.
		for (int i = 0; i < 100; i++) {
			Displayable current = Display.getDisplay(midlet).getCurrent();
			if (current != null && title.equals(current.getTitle())) {
				return (Form) current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen " + title);
	}

	private static void choose(String title, String label) throws Exception {
		Form form = screen(title);
		// getCommands is not public on Displayable, so reflection with setAccessible reads the
		// commands the MIDlet added.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		for (Object command : (Vector<?>) getCommands.invoke(form)) {
			if (label.equals(((Command) command).getLabel())) {
				// Fires every command whose label matches; an unknown label fires nothing, and the
				// next screen call then times out.
				midlet.commandAction((Command) command, form);
			}
		}
	}

	@Test
	public void a_startShowsTheEntryFormWithItsDefaults() throws Exception {
		Form form = screen("Open Cell ID");
		String[] fields = { "MNC", "91", "MCC", "404", "LAC", "-1", "CELL_ID", "a481" };
		assertEquals(4, form.size());
		for (int i = 0; i < 4; i++) {
			// Labels and defaults alternate in fields, so item i reads indices 2i and 2i+1, e.g.
			// item 1 gives "MCC" and "404".
			assertEquals(fields[2 * i], form.get(i).getLabel());
			assertEquals(fields[2 * i + 1], ((TextField) form.get(i)).getString());
		}
	}

	/** Fills the entry form, chooses GetPosition, and returns the lines of "User Position" before going Back. */
	private static String lookUp(String... values) throws Exception {
		Form form = screen("Open Cell ID");
		for (int i = 0; i < 4; i++) {
			((TextField) form.get(i)).setString(values[i]);
		}
		choose("Open Cell ID", "GetPosition");
		Form position = screen("User Position");
		String text = "";
		for (int i = 0; i < position.size(); i++) {
			text += ((StringItem) position.get(i)).getText() + "\n";
		}
		choose("User Position", "Back");
		return text;
	}

	@Test
	public void b_getPositionShowsTheCellFromTheTable() throws Exception {
		assertEquals("LAT::>>22.5726\nLON::>>88.3639\n", lookUp("91", "404", "-1", "a481"));
	}

	@Test
	public void c_anEmptiedFieldFindsNoCell() throws Exception {
		assertEquals("LAT::>>\nLON::>>\n", lookUp("", "404", "-1", "a481"));
	}

	@Test
	public void d_aSecondLookUpShowsOnlyItsOwnCell() throws Exception {
		lookUp("91", "404", "-1", "a481");
		assertEquals("LAT::>>28.6139\nLON::>>77.2090\n", lookUp("10", "404", "1201", "5b21"));
	}

	@Test
	public void x_withTheServerDownThePositionFormShowsTheError() throws Exception {
		// The server stays down for y and z, which is why those tests sort last.
		server.stop(0);
		assertEquals("java.net.ConnectException: Connection refused\n", lookUp("91", "404", "-1", "a481"));
	}

	@Test
	public void y_backReturnsToTheEntryForm() throws Exception {
		// With the server stopped, GetPosition still opens "User Position", so Back can be
		// checked.
		choose("Open Cell ID", "GetPosition");
		choose("User Position", "Back");
		screen("Open Cell ID");
	}

	@Test
	public void z_exitDestroysTheMidlet() throws Exception {
		choose("Open Cell ID", "Exit");
		// After Exit, the current MIDlet is the emulator's Launcher, which shows the app was
		// destroyed.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
