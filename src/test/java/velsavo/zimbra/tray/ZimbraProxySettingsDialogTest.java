/*
 * Tests the proxy settings dialog by driving it on the event thread through Gui and reaching its
 * private widgets by field name. Each test starts from an empty settings folder, opens the dialog
 * with the proxy box toggled and a host typed, fills in more fields, clicks OK or Cancel and waits
 * for the dialog to hide. Results are read from system properties, the default Authenticator and a
 * freshly loaded ZimbraSettings.
 */
package velsavo.zimbra.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.Proxy;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Proxy dialog
 */
class ZimbraProxySettingsDialogTest {
	@BeforeEach
	void clear() {
		Gui.clearSettings();
	}
	
	/**
	 * Opens the dialog on new settings, turns the proxy on and types the host
	 */
	private ZimbraProxySettingsDialog open(String host) throws Exception {
		ZimbraSettings zs = new ZimbraSettings();
		// The dialog is modal and the test waits for it to show, so it is started with
		// invokeLater; onEdt would block the test thread until the dialog closed.
		SwingUtilities.invokeLater(() -> new ZimbraProxySettingsDialog(null, true, zs));
		ZimbraProxySettingsDialog d = Gui.await(ZimbraProxySettingsDialog.class);
		// doClick toggles the box rather than setting it, so open() turns the proxy on only when
		// the loaded settings have it off.
		Gui.onEdt(() -> {
			((JCheckBox)Gui.field(d, "useProxyCheckBox")).doClick();
			((JTextField)Gui.field(d, "proxyHostTextField")).setText(host);
			return null;
		});
		return d;
	}
	
	@Test
	void httpProxyIsSavedAndApplied() throws Exception {
		ZimbraProxySettingsDialog d = open("proxy.example.com");
		Gui.onEdt(() -> {
			((JComboBox)Gui.field(d, "proxyTypeComboBox")).setSelectedItem(Proxy.Type.HTTP);
			((JSpinner)Gui.field(d, "proxyPortSpinner")).setValue(3128);
			return null;
		});
		// click only queues the press, so the test must wait for the dialog to hide before it
		// checks what OK did.
		Gui.click(d, "okButton");
		Gui.until(() -> !d.isShowing());
		assertEquals("proxy.example.com", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		ZimbraSettings saved = new ZimbraSettings();
		assertTrue(saved.getUseProxy());
		assertEquals(Proxy.Type.HTTP, saved.getProxyType());
		assertEquals("proxy.example.com", saved.getProxyHost());
		assertEquals(3128, saved.getProxyPort());
	}
	
	/**
	 * Asks the default Authenticator for a login, as a connection does on a challenge
	 */
	private static String login(RequestorType type) {
		// Returns null when no default Authenticator is set or when it gives no login, and the
		// null checks below rely on that.
		java.net.PasswordAuthentication pa = Authenticator.requestPasswordAuthentication("proxy.example.com", null, 3128, "http", "", "basic", null, type);
		return pa == null ? null : pa.getUserName();
	}
	
	@Test
	void proxyLoginGoesToTheProxyAloneAndLeavesWithIt() throws Exception {
		ZimbraProxySettingsDialog d = open("proxy.example.com");
		Gui.onEdt(() -> {
			((JComboBox)Gui.field(d, "proxyTypeComboBox")).setSelectedItem(Proxy.Type.HTTP);
			((JCheckBox)Gui.field(d, "useProxyAuthCheckBox")).doClick();
			((JTextField)Gui.field(d, "proxyLoginTextField")).setText("proxyuser");
			((JPasswordField)Gui.field(d, "proxyPasswordField")).setText("proxysecret");
			return null;
		});
		Gui.click(d, "okButton");
		Gui.until(() -> !d.isShowing());
		assertEquals("proxyuser", login(RequestorType.PROXY));
		// The same host and port asked for as a server login get nothing, because the proxy login
		// is given only to proxy requests.
		assertNull(login(RequestorType.SERVER));
		// The saved settings now have the proxy on, so open()'s toggle turns it off. OK then saves
		// it off, and the proxy login must be gone too.
		ZimbraProxySettingsDialog off = open("proxy.example.com");
		Gui.click(off, "okButton");
		Gui.until(() -> !off.isShowing());
		assertFalse(new ZimbraSettings().getUseProxy());
		assertNull(login(RequestorType.PROXY));
	}
	
	@Test
	void blankHostOrLoginIsRefusedAndCancelSavesNothing() throws Exception {
		ZimbraProxySettingsDialog d = open(" ");
		Gui.click(d, "okButton");
		assertEquals(Gui.BUNDLE.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.invalid_proxyhost"), Gui.closeError());
		Gui.onEdt(() -> {
			((JTextField)Gui.field(d, "proxyHostTextField")).setText("proxy.example.com");
			((JCheckBox)Gui.field(d, "useProxyAuthCheckBox")).doClick();
			return null;
		});
		Gui.click(d, "okButton");
		assertEquals(Gui.BUNDLE.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.invalid_proxylogin"), Gui.closeError());
		assertTrue(Gui.onEdt(d::isShowing));
		Gui.click(d, "cancelButton");
		Gui.until(() -> !d.isShowing());
		// Cancel after the refused OKs writes nothing, so the folder emptied before the test still
		// holds no settings file.
		assertFalse(new File(ZimbraTray.SETTINGS_FOLDER, "ZimbraSettings.xml").exists());
	}
}
