/*
 * Checks that the tray menu's Exit ends the program with status 0, by running the program in a
 * child JVM whose main picks Exit itself.
 */
package velsavo.zimbra.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Exit ends the program, which runs in a JVM of its own
 */
class ZimbraTrayExitTest {
	/**
	 * Starts the program and picks Exit from its tray menu
	 */
	public static void main(String[] args) throws Exception {
		ZimbraTray.main(args);
		Gui.until(() -> SystemTray.getSystemTray().getTrayIcons().length > 0);
		// Item 1 is Exit, which start() adds after Settings.
		MenuItem exit = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(1);
		SwingUtilities.invokeLater(() -> exit.getActionListeners()[0].actionPerformed(new ActionEvent(exit, ActionEvent.ACTION_PERFORMED, "")));
	}
	
	@Test
	void exitEndsTheProgram() throws Exception {
		// A child JVM is used because System.exit would end the test run; user.home is passed so
		// that the child uses the same settings folder.
		Process p = new ProcessBuilder(Gui.JAVA, "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), getClass().getName()).inheritIO().start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, p.exitValue());
	}
}
