package velsavo.zimbra.tray;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * The program's start: puts the Zimbra icon with its menu into the system tray and checks the
 * server for due calendar alarms at start and every check interval.
 */
public class ZimbraTray {
	/** Folder that holds the settings file */
	public static final String SETTINGS_FOLDER = System.getProperty("user.home") + File.separator + ".zimbratray";
	
	/** Appointments are asked for a day either side of now */
	private static final long DAY = 24L * 60 * 60 * 1000;
	
	private static ZimbraSettings zs = null;
	private static Timer checkTimer = null;
	private static TrayIcon appointmentTrayIcon = null;
	private static ZimbraAppointmentsDialog appointmentsDialog = null;
	/** Token of the last login, null until the next check logs in */
	private static String _authToken = null;
	/** Token the appointments dialog was created with */
	private static String dialogToken = null;
	
	/**
	 * Starts the program on the event thread
	 * 
	 * @param args unused
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					start();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Loads and applies the settings, puts the tray icon with its menu into the system tray and
	 * starts the checks. A first run asks for the settings before.
	 */
	private static void start() throws IOException, AWTException {
		ResourceBundle bundle = ResourceBundle.getBundle("avoware/zimbra/tray/i18n/ZimbraTray");
		zs = new ZimbraSettings();
		// This is applied before any check runs, because the SOAP calls go through
		// HttpURLConnection, which reads the proxy settings when it connects.
		zs.applyProxySettings();
		// The interval is stored in seconds and the Timer takes milliseconds, so 60 gives 60000
		// ms. Each tick makes a new worker, because a SwingWorker runs only once.
		checkTimer = new Timer(zs.getCheck() * 1000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				new CheckWorker().execute();
			}
		});
		// With no initial delay, the first check runs as soon as the timer starts, and restart()
		// also checks at once instead of after a full interval.
		checkTimer.setInitialDelay(0);
		// Keep the order of the items: the tests pick item 0 as Settings and item 1 as Exit.
		PopupMenu menu = new PopupMenu();
		MenuItem settingsItem = new MenuItem(bundle.getString("velsavo.zimbra.tray.ZimbraTray.settingsMenuItem"));
		settingsItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// editSettings cleared the token, so this immediate check logs in with the new
				// account.
				if (editSettings())
					checkTimer.restart();
			}
		});
		menu.add(settingsItem);
		MenuItem exitItem = new MenuItem(bundle.getString("velsavo.zimbra.tray.ZimbraTray.exitMenuItem"));
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// ZimbraTrayExitTest expects exit status 0.
				System.exit(0);
			}
		});
		menu.add(exitItem);
		TrayIcon trayIcon = new TrayIcon(createImage("img/launcher.png"), bundle.getString("velsavo.zimbra.tray.ZimbraTray.tooltip"), menu);
		trayIcon.setImageAutoSize(true);
		SystemTray.getSystemTray().add(trayIcon);
		// The appointments dialog adds this icon while it lists due alarms.
		appointmentTrayIcon = new TrayIcon(createImage("img/appointment.png"), bundle.getString("velsavo.zimbra.tray.ZimbraTray.appointmentTrayIcon"));
		appointmentTrayIcon.setImageAutoSize(true);
		// The dialog adds this icon, so a click on it comes after a check has set
		// appointmentsDialog.
		appointmentTrayIcon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				appointmentsDialog.setVisible(true);
			}
		});
		// getURL throws MalformedURLException while no valid URL is stored. The settings dialog is
		// modal, so it closes before the timer starts. If it is cancelled, the checks still run
		// and fail until a URL is given.
		try {
			zs.getURL();
		} catch(MalformedURLException mue) {
			// first run - no valid URL stored yet
			editSettings();
		}
		checkTimer.start();
	}
	
	/**
	 * Shows the settings dialog. After OK the next check logs in again and the checks follow the
	 * new interval.
	 * 
	 * @return true if OK was pressed
	 */
	private static boolean editSettings() {
		// The dialog is modal, so its return status is final once the constructor returns.
		ZimbraSettingsDialog zsd = new ZimbraSettingsDialog(null, true, zs);
		if (zsd.getReturnStatus() != ZimbraSettingsDialog.RET_OK)
			return false;
		// Dropping the token makes the next check log in with the new account and password. The
		// new token then makes done() replace the appointments dialog.
		_authToken = null;
		// setDelay changes only the following ticks. Callers call restart() to drop a tick that is
		// already pending.
		checkTimer.setDelay(zs.getCheck() * 1000);
		return true;
	}
	
	/**
	 * Loads an image from the classpath
	 * 
	 * @param path resource path, such as "img/launcher.png"
	 * @return the image
	 */
	public static Image createImage(String path) {
		// The class loader resolves the path from the classpath root, so the path takes no leading
		// slash.
		return Toolkit.getDefaultToolkit().getImage(ZimbraTray.class.getClassLoader().getResource(path));
	}
	
	/**
	 * Tells whether a tray icon is in the system tray
	 * 
	 * @param trayIcon the icon
	 * @return true if the icon is already in the system tray
	 */
	public static boolean checkForAddedTrayIcon(TrayIcon trayIcon) {
		// SystemTray.add throws IllegalArgumentException for an icon that is already added, so
		// callers check with this first.
		return Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(trayIcon);
	}
	
	/**
	 * Gets the response element of a server reply
	 * 
	 * @return the reply's body element of that name
	 * @throws SOAPException with the fault string, if the server answered with a fault
	 */
	private static SOAPElement getResponse(SOAPMessage reply, String name, String uri) throws SOAPException {
		SOAPBody sb = reply.getSOAPBody();
		if (sb.hasFault())
			throw new SOAPException(sb.getFault().getFaultString());
		// If the reply lacks the element, next() throws NoSuchElementException. The worker catches
		// it like a fault.
		return (SOAPElement)sb.getChildElements(new QName(uri, name)).next();
	}
	
	/**
	 * Logs in when no token is held yet and asks for the appointments around now off the event
	 * thread, then hands their alarms to the appointments dialog in done().
	 */
	private static class CheckWorker extends SwingWorker<ArrayList<ZimbraAlarmData>, Void> {
		/**
		 * The token is read on the event thread when the worker is made, so done() compares the
		 * token this check really used.
		 */
		private String token = _authToken;
		
		protected ArrayList<ZimbraAlarmData> doInBackground() {
			try {
				URL url = new URL(zs.getURL(), "/service/soap/");
				SOAPMessage sm;
				SOAPElement ce;
				SOAPElement ce1;
				if (token == null) {
					sm = ZimbraSOAP.newInstance();
					sm.getSOAPHeader().addChildElement("context", "", "urn:zimbra");
					ce = sm.getSOAPBody().addChildElement("AuthRequest", "", "urn:zimbraAccount");
					ce1 = ce.addChildElement("account", "");
					ce1.setAttribute("by", "name");
					ce1.addTextNode(zs.getAccount());
					ce.addChildElement("password", "").addTextNode(zs.getPassword());
					// A wrong password comes back as a fault. It ends the check here with no token
					// stored and no change to the dialog.
					ce = getResponse(ZimbraSOAP.call(sm, url), "AuthResponse", "urn:zimbraAccount");
					token = ((SOAPElement)ce.getChildElements(new QName("urn:zimbraAccount", "authToken")).next()).getValue();
					_authToken = token;
				}
				sm = ZimbraSOAP.newInstance();
				ce = sm.getSOAPHeader().addChildElement("context", "", "urn:zimbra");
				ce.addChildElement("authToken", "").addTextNode(token);
				ce = sm.getSOAPBody().addChildElement("SearchRequest", "", "urn:zimbraMail");
				// The window runs one day either side of now. With now = 1000000000000 it is
				// 913600000000 to 1086400000000.
				long now = System.currentTimeMillis();
				ce.setAttribute("types", "appointment");
				ce.setAttribute("calExpandInstStart", Long.toString(now - DAY));
				ce.setAttribute("calExpandInstEnd", Long.toString(now + DAY));
				ce.addChildElement("query", "").addTextNode("inid:10");
				ce = getResponse(ZimbraSOAP.call(sm, url), "SearchResponse", "urn:zimbraMail");
				ArrayList<ZimbraAlarmData> zads = new ArrayList<ZimbraAlarmData>();
				Iterator appts = ce.getChildElements(new QName("urn:zimbraMail", "appt"));
				while(appts.hasNext()) {
					ce = (SOAPElement)appts.next();
					Iterator alarms = ce.getChildElements(new QName("urn:zimbraMail", "alarmData"));
					while(alarms.hasNext()) {
						ce1 = (SOAPElement)alarms.next();
						// A missing attribute reads as an empty string, which parseLong rejects,
						// so the whole check fails. An appt without alarmData adds nothing.
						zads.add(new ZimbraAlarmData(ce1.getAttribute("name"), Long.parseLong(ce1.getAttribute("nextAlarm")),
							Long.parseLong(ce1.getAttribute("alarmInstStart")), Long.parseLong(ce.getAttribute("id"))));
					}
				}
				// An empty list is still returned, so done() can clear the dialog once every alarm
				// has been dismissed.
				return zads;
			} catch(Exception ex) {
				ex.printStackTrace();
				// a refused token is not sent again: the next check logs in anew
				_authToken = null;
			}
			// null means the check failed; done() then leaves the dialog as it is.
			return null;
		}
		
		protected void done() {
			try {
				// done() runs after doInBackground has finished, so get() does not block the event
				// thread.
				ArrayList<ZimbraAlarmData> zads = get();
				if (zads == null)
					return;
				// A new login gets a new dialog, which dismisses with the new token.
				if (!token.equals(dialogToken)) {
					// The old dialog is disposed so that it cannot dismiss alarms with a token
					// that has been replaced.
					if (appointmentsDialog != null)
						appointmentsDialog.dispose();
					appointmentsDialog = new ZimbraAppointmentsDialog(null, false, zs, token, appointmentTrayIcon);
					dialogToken = token;
				}
				appointmentsDialog.setAlarmData(zads);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
