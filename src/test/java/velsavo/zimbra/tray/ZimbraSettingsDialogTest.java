/*
 * Tests the main settings dialog the same way: open() types a URL and an account into a dialog on
 * new settings. One test checks what OK saves, and the other checks what a refused OK followed by
 * Cancel leaves behind.
 */
package velsavo.zimbra.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Settings dialog
 */
class ZimbraSettingsDialogTest {
	@BeforeEach
	void clear() {
		Gui.clearSettings();
	}
	
	/**
	 * Opens the dialog on new settings and types the URL and account
	 */
	private ZimbraSettingsDialog open(String url, String account) throws Exception {
		ZimbraSettings zs = new ZimbraSettings();
		SwingUtilities.invokeLater(() -> new ZimbraSettingsDialog(null, true, zs));
		ZimbraSettingsDialog d = Gui.await(ZimbraSettingsDialog.class);
		Gui.onEdt(() -> {
			((JTextField)Gui.field(d, "urlTextField")).setText(url);
			((JTextField)Gui.field(d, "accountTextField")).setText(account);
			return null;
		});
		return d;
	}
	
	@Test
	void urlWithoutSchemeIsSavedWithHttp() throws Exception {
		ZimbraSettingsDialog d = open("mail.example.com", "user");
		Gui.click(d, "okButton");
		Gui.until(() -> !d.isShowing());
		assertEquals(ZimbraSettingsDialog.RET_OK, d.getReturnStatus());
		assertEquals("http://mail.example.com", new ZimbraSettings().getURL().toString());
	}
	
	@Test
	void blankAccountIsRefusedAndCancelSavesNothing() throws Exception {
		ZimbraSettingsDialog d = open("http://mail.example.com", " ");
		Gui.click(d, "okButton");
		assertEquals(Gui.BUNDLE.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.invalid_account"), Gui.closeError());
		// The refused OK leaves the dialog open; only Cancel closes it, returning RET_CANCEL and
		// writing no settings file.
		assertTrue(Gui.onEdt(d::isShowing));
		Gui.click(d, "cancelButton");
		Gui.until(() -> !d.isShowing());
		assertEquals(ZimbraSettingsDialog.RET_CANCEL, d.getReturnStatus());
		assertFalse(new File(ZimbraTray.SETTINGS_FOLDER, "ZimbraSettings.xml").exists());
	}
}
