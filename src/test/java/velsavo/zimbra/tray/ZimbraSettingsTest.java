/*
 * Tests the settings file without any window. Values set on one ZimbraSettings and saved must come
 * back in a new one, and a file that cannot be read must be moved aside while the defaults apply.
 */
package velsavo.zimbra.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The settings file
 */
class ZimbraSettingsTest {
	@BeforeEach
	void clear() {
		Gui.clearSettings();
	}
	
	@Test
	void valuesSurviveSaveAndReload() throws Exception {
		ZimbraSettings zs = new ZimbraSettings();
		zs.setURL(new URL("http://mail.example.com"));
		zs.setAccount("user");
		zs.setCheck(120);
		zs.setUseProxy(true);
		zs.setProxyType(Proxy.Type.SOCKS);
		zs.setProxyPort(1080);
		zs.setUseProxyAuth(true);
		zs.setProxyLogin("login");
		// save writes the file that the next constructor reads, in the folder cleared before the
		// test.
		zs.save();
		ZimbraSettings loaded = new ZimbraSettings();
		assertEquals("http://mail.example.com", loaded.getURL().toString());
		assertEquals("user", loaded.getAccount());
		assertEquals(120, loaded.getCheck());
		assertTrue(loaded.getUseProxy());
		assertEquals(Proxy.Type.SOCKS, loaded.getProxyType());
		assertEquals(1080, loaded.getProxyPort());
		assertTrue(loaded.getUseProxyAuth());
		assertEquals("login", loaded.getProxyLogin());
	}
	
	@Test
	void unreadableFileIsMovedAsideAndDefaultsComeBack() throws Exception {
		File dir = new File(ZimbraTray.SETTINGS_FOLDER);
		// a file cut off after its first entries
		Files.writeString(new File(dir, "ZimbraSettings.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
			+ "<entry key=\"URL\">http://mail.example.com</entry>\n<entry key=\"Check\">120</entry>\n<entry key=\"UseProxy\">true</entry>\n<ent");
		ZimbraSettings zs = new ZimbraSettings();
		// The bad file is renamed with a suffix of at least 14 digits and no new settings file is
		// written, so the folder holds exactly one name.
		String[] names = dir.list();
		assertEquals(1, names.length);
		assertTrue(names[0].matches("ZimbraSettings\\.xml\\.\\d{14,}"), names[0]);
		// None of the entries before the cut are kept: the URL, check and proxy values fall back
		// to their defaults instead of the URL, 120 and true that were written.
		assertThrows(MalformedURLException.class, zs::getURL);
		assertEquals(60, zs.getCheck());
		assertFalse(zs.getUseProxy());
		assertEquals(Proxy.Type.DIRECT, zs.getProxyType());
		assertEquals(1, zs.getProxyPort());
	}
}
