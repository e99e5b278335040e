package velsavo.zimbra.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program started by its main against the server stand-in in stubs/, on a
 * first run, one step after the other
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZimbraTrayTest {
	private static Process stub;
	/** the stub's host and port, without a scheme */
	private static String hostPort;
	
	@BeforeAll
	static void start() throws Exception {
		Gui.clearSettings();
		// Port 0 lets the stub take a free port. The relative paths assume the project root is the
		// working directory.
		stub = new ProcessBuilder(Gui.JAVA, "stubs/ZimbraSoapStub.java", "0", "stubs/ZimbraSoapStub.properties").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		hostPort = line.substring(line.indexOf("localhost"), line.indexOf("/service"));
		// The settings were cleared, so this is a first run that opens the settings dialog.
		ZimbraTray.main(new String[0]);
	}
	
	@AfterAll
	static void stop() {
		stub.destroy();
	}
	
	/**
	 * @return the icons in the system tray
	 */
	private static TrayIcon[] icons() throws Exception {
		return Gui.onEdt(() -> SystemTray.getSystemTray().getTrayIcons());
	}
	
	/**
	 * Picks the launcher icon's Settings menu item and OKs the dialog with the stub's account
	 */
	private static void settings(String password) throws Exception {
		MenuItem item = icons()[0].getPopupMenu().getItem(0);
		// invokeLater is used because the modal settings dialog would block the call.
		SwingUtilities.invokeLater(() -> item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "")));
		fill(Gui.await(ZimbraSettingsDialog.class), password);
	}
	
	/**
	 * Types the stub's URL, account and the password into the dialog and presses OK
	 */
	private static void fill(ZimbraSettingsDialog d, String password) throws Exception {
		Gui.onEdt(() -> {
			((JTextField)Gui.field(d, "urlTextField")).setText(hostPort);
			((JTextField)Gui.field(d, "accountTextField")).setText("user@example.com");
			((JPasswordField)Gui.field(d, "passwordField")).setText(password);
			return null;
		});
		Gui.click(d, "okButton");
		Gui.until(() -> !d.isShowing());
	}
	
	/**
	 * @return the subjects that the appointments dialog lists
	 */
	private static List<String> listed(ZimbraAppointmentsDialog d) throws Exception {
		return Gui.onEdt(() -> {
			ListModel model = ((JList)Gui.field(d, "appointmentsList")).getModel();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < model.getSize(); i++)
				names.add(((ZimbraAlarmData)model.getElementAt(i)).getName());
			return names;
		});
	}
	
	@Test
	@Order(1)
	void firstRunOpensSettingsAndWrongPasswordLeavesNoAlarms() throws Exception {
		ZimbraSettingsDialog d = Gui.await(ZimbraSettingsDialog.class);
		assertEquals(1, icons().length);
		assertEquals(Gui.BUNDLE.getString("velsavo.zimbra.tray.ZimbraTray.settingsMenuItem"), icons()[0].getPopupMenu().getItem(0).getLabel());
		fill(d, "wrong");
		// A failed login leaves nothing to wait on, so the test gives the check three seconds to
		// fail.
		Thread.sleep(3000);
		assertEquals(1, icons().length);
	}
	
	@Test
	@Order(2)
	void checkListsDueAlarmsAndShowsAppointmentIcon() throws Exception {
		settings("secret");
		// OK restarts the checks, and the appointment icon appears as the second tray icon once
		// the dialog lists alarms.
		Gui.until(() -> SystemTray.getSystemTray().getTrayIcons().length == 2);
		TrayIcon appointment = icons()[1];
		Gui.onEdt(() -> {
			appointment.getActionListeners()[0].actionPerformed(new ActionEvent(appointment, ActionEvent.ACTION_PERFORMED, ""));
			return null;
		});
		// The subjects come from ZimbraSoapStub.properties.
		assertEquals(List.of("Project review", "Team meeting"), listed(Gui.await(ZimbraAppointmentsDialog.class)));
	}
	
	@Test
	@Order(3)
	void dismissingAllRowsEmptiesDialogTrayAndServer() throws Exception {
		ZimbraAppointmentsDialog d = Gui.await(ZimbraAppointmentsDialog.class);
		Gui.onEdt(() -> {
			JList list = Gui.field(d, "appointmentsList");
			list.setSelectionInterval(0, list.getModel().getSize() - 1);
			return null;
		});
		Gui.click(d, "dismissButton");
		Gui.until(() -> !d.isShowing() && SystemTray.getSystemTray().getTrayIcons().length == 1);
		// A new login makes a new dialog from the server's alarms, which no longer holds them.
		settings("secret");
		ZimbraAppointmentsDialog[] next = new ZimbraAppointmentsDialog[1];
		Gui.until(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ZimbraAppointmentsDialog && w != d && w.isDisplayable())
					next[0] = (ZimbraAppointmentsDialog)w;
			return next[0] != null;
		});
		assertEquals(List.of(), listed(next[0]));
		assertEquals(1, icons().length);
	}
}
