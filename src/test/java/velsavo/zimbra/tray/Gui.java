package velsavo.zimbra.tray;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows on the test display, as a user would.
 */
final class Gui {
	/**
	 * Uses the program's own bundle, so the tests compare against the exact message texts.
	 */
	static final ResourceBundle BUNDLE = ResourceBundle.getBundle("avoware/zimbra/tray/i18n/ZimbraTray");
	/** the java command of the JVM that runs the tests, for the processes they start */
	static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	
	/**
	 * Empties the settings folder, which the pom puts under target/
	 */
	static void clearSettings() {
		// listFiles gives null when the folder does not exist yet. Each delete is asserted so that
		// no leftover file changes the next test.
		File[] files = new File(ZimbraTray.SETTINGS_FOLDER).listFiles();
		if (files != null)
			for (File f : files)
				assertTrue(f.delete());
	}
	
	/**
	 * Runs the call on the event thread and returns its result
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		// invokeAndWait must not be called from the event thread. An exception of the call comes
		// out of get() wrapped in an ExecutionException.
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
	
	/**
	 * Waits until the condition, checked on the event thread, holds
	 */
	static void until(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for at most 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}
	
	/**
	 * Waits for a showing window of that type
	 */
	static <T extends Window> T await(Class<T> type) throws Exception {
		Window[] found = new Window[1];
		until(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found[0] = w;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}
	
	/**
	 * Reads a private field, such as a dialog's text field
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		// getDeclaredField finds only fields declared by the object's own class, not by its
		// superclasses. setAccessible is needed because the fields are private.
		f.setAccessible(true);
		return (T)f.get(o);
	}
	
	/**
	 * Clicks a dialog's button later on the event thread, so that a message box it opens does not
	 * block the caller
	 */
	static void click(Object dialog, String button) throws Exception {
		AbstractButton b = field(dialog, button);
		// invokeAndWait would block here until a modal message box opened by the click was closed.
		SwingUtilities.invokeLater(b::doClick);
	}
	
	/**
	 * Waits for the error message box, closes it and returns its message
	 */
	static Object closeError() throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		until(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane)
					pane[0] = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
			return pane[0] != null;
		});
		onEdt(() -> {
			// Setting the value makes the pane close its dialog, as pressing OK would.
			pane[0].setValue(JOptionPane.OK_OPTION);
			return null;
		});
		return pane[0].getMessage();
	}
}
