import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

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

	@BeforeClass
	public static void startMidlet() {
		Headless.main(new String[] { "--appclassloader", "system", "OpenCell_IDMidlet" });
		midlet = (OpenCell_IDMidlet) MIDletBridge.getCurrentMIDlet();
	}

	private static Form screen(String title) throws InterruptedException {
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
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		for (Object command : (Vector<?>) getCommands.invoke(form)) {
			if (label.equals(((Command) command).getLabel())) {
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
			assertEquals(fields[2 * i], form.get(i).getLabel());
			assertEquals(fields[2 * i + 1], ((TextField) form.get(i)).getString());
		}
	}

	@Test
	public void y_backReturnsToTheEntryForm() throws Exception {
		choose("Open Cell ID", "GetPosition");
		choose("User Position", "Back");
		screen("Open Cell ID");
	}

	@Test
	public void z_exitDestroysTheMidlet() throws Exception {
		choose("Open Cell ID", "Exit");
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
