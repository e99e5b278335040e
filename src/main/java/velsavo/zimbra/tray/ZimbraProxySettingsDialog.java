/*
 * Edits the proxy settings held in a ZimbraSettings object. The constructor copies the stored
 * values into the controls, syncs which controls are enabled and then shows the dialog, so a modal
 * dialog's constructor returns only after the user closes it. OK validates the input, writes the
 * values back, saves them, applies them and closes. Cancel and the window close button dispose the
 * dialog without touching the settings. The proxy fields follow the first check box, and the login
 * fields are enabled only when both check boxes are ticked.
 */
package velsavo.zimbra.tray;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Proxy;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public class ZimbraProxySettingsDialog extends JDialog {
	/**
	 * Read in the constructor and written only after OK passes validation.
	 */
	private ZimbraSettings zs = null;
	
	/** Creates new form ZimbraProxySettingsDialog */
	public ZimbraProxySettingsDialog(Dialog parent, boolean modal, ZimbraSettings zs) {
		super(parent, modal);
		initComponents();
		setIconImage(ZimbraTray.createImage("img/launcher.png"));
		this.zs = zs;
		useProxyCheckBox.setSelected(zs.getUseProxy());
		try {
			// If this throws IllegalArgumentException, DIRECT is selected instead so the dialog
			// still opens.
			proxyTypeComboBox.setSelectedItem(zs.getProxyType());
		} catch(IllegalArgumentException iae) {
			proxyTypeComboBox.setSelectedItem(Proxy.Type.DIRECT);
		}
		proxyHostTextField.setText(zs.getProxyHost());
		proxyPortSpinner.setValue(new Integer(zs.getProxyPort()));
		useProxyAuthCheckBox.setSelected(zs.getUseProxyAuth());
		proxyLoginTextField.setText(zs.getProxyLogin());
		proxyPasswordField.setText(zs.getProxyPassword());
		// Gives the password field the same font as the host field so the rows look alike.
		proxyPasswordField.setFont(proxyHostTextField.getFont());
		// Called with null to set the enabled state of every proxy control from the values just
		// loaded; the handler never reads its event.
		useProxyCheckBoxActionPerformed(null);
		setLocationRelativeTo(parent);
		// Shown from the constructor, so callers only construct the dialog.
		setVisible(true);
	}
	
	private void initComponents() { //GEN-BEGIN:initComponents
		topPanel = new JPanel();
		useProxyCheckBox = new JCheckBox();
		proxyDetailsPanel = new JPanel();
		leftProxyDetailsPanel = new JPanel();
		proxyTypeLabel = new JLabel();
		proxyHostLabel = new JLabel();
		proxyPortLabel = new JLabel();
		rightProxyDetailsPanel = new JPanel();
		proxyTypeComboBox = new JComboBox();
		proxyHostTextField = new JTextField();
		proxyPortPanel = new JPanel();
		proxyPortSpinner = new JSpinner();
		proxyAuthPanel = new JPanel();
		useProxyAuthCheckBox = new JCheckBox();
		leftProxyAuthPanel = new JPanel();
		proxyLoginLabel = new JLabel();
		proxyPasswordLabel = new JLabel();
		rightProxyAuthPanel = new JPanel();
		proxyLoginTextField = new JTextField();
		proxyPasswordField = new JPasswordField();
		bottomPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		ResourceBundle bundle = ResourceBundle.getBundle("avoware/zimbra/tray/i18n/ZimbraTray");
		setTitle(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.title"));
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});
		topPanel.setLayout(new BorderLayout());
		useProxyCheckBox.setText(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.useProxyCheckBox"));
		useProxyCheckBox.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		useProxyCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				useProxyCheckBoxActionPerformed(evt);
			}
		});
		topPanel.add(useProxyCheckBox, BorderLayout.NORTH);
		proxyDetailsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		proxyDetailsPanel.setLayout(new BorderLayout(8, 0));
		// Three rows with 4-pixel gaps, matching the three rows of the right-hand panel so each
		// label lines up with its control.
		leftProxyDetailsPanel.setLayout(new GridLayout(3, 0, 0, 4));
		proxyTypeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		proxyTypeLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.proxyTypeLabel"));
		leftProxyDetailsPanel.add(proxyTypeLabel);
		proxyHostLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		proxyHostLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.proxyHostLabel"));
		leftProxyDetailsPanel.add(proxyHostLabel);
		proxyPortLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		proxyPortLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.proxyPortLabel"));
		leftProxyDetailsPanel.add(proxyPortLabel);
		proxyDetailsPanel.add(leftProxyDetailsPanel, BorderLayout.WEST);
		rightProxyDetailsPanel.setLayout(new GridLayout(3, 0, 0, 4));
		// Offers every Proxy.Type constant, which lets OK cast the selected item back to
		// Proxy.Type.
		proxyTypeComboBox.setModel(new DefaultComboBoxModel(Proxy.Type.values()));
		rightProxyDetailsPanel.add(proxyTypeComboBox);
		rightProxyDetailsPanel.add(proxyHostTextField);
		proxyPortPanel.setLayout(new BorderLayout());
		// The bounds are 1 and 65535, the range of valid TCP ports, with a step of 1. The
		// constructor replaces the initial 1 with the stored port. Its values are Integers, which
		// OK relies on when it casts.
		proxyPortSpinner.setModel(new SpinnerNumberModel(1, 1, 65535, 1));
		proxyPortPanel.add(proxyPortSpinner, BorderLayout.WEST);
		rightProxyDetailsPanel.add(proxyPortPanel);
		proxyDetailsPanel.add(rightProxyDetailsPanel, BorderLayout.CENTER);
		topPanel.add(proxyDetailsPanel, BorderLayout.CENTER);
		proxyAuthPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8), BorderFactory.createEtchedBorder()));
		proxyAuthPanel.setLayout(new BorderLayout(8, 0));
		useProxyAuthCheckBox.setText(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.useProxyAuthCheckBox"));
		useProxyAuthCheckBox.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		useProxyAuthCheckBox.setMargin(new Insets(0, 0, 0, 0));
		useProxyAuthCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				useProxyAuthCheckBoxActionPerformed(evt);
			}
		});
		proxyAuthPanel.add(useProxyAuthCheckBox, BorderLayout.NORTH);
		leftProxyAuthPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 0));
		leftProxyAuthPanel.setLayout(new GridLayout(2, 0, 0, 4));
		proxyLoginLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		proxyLoginLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.proxyLoginLabel"));
		leftProxyAuthPanel.add(proxyLoginLabel);
		proxyPasswordLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		proxyPasswordLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.proxyPasswordLabel"));
		leftProxyAuthPanel.add(proxyPasswordLabel);
		proxyAuthPanel.add(leftProxyAuthPanel, BorderLayout.WEST);
		rightProxyAuthPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 8));
		rightProxyAuthPanel.setLayout(new GridLayout(2, 0, 0, 4));
		rightProxyAuthPanel.add(proxyLoginTextField);
		rightProxyAuthPanel.add(proxyPasswordField);
		proxyAuthPanel.add(rightProxyAuthPanel, BorderLayout.CENTER);
		topPanel.add(proxyAuthPanel, BorderLayout.SOUTH);
		getContentPane().add(topPanel, BorderLayout.CENTER);
		bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		okButton.setText(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.okButton"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		bottomPanel.add(okButton);
		cancelButton.setText(bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.cancelButton"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		bottomPanel.add(cancelButton);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		pack();
	} //GEN-END:initComponents
	
	/**
	 * Enables or disables the proxy type, host and port controls and the auth check box together.
	 * With the proxy off, the login fields are disabled whatever the auth box says; with it on,
	 * they follow the auth box.
	 */
	private void useProxyCheckBoxActionPerformed(ActionEvent evt) {
		boolean isSelected = useProxyCheckBox.isSelected();
		proxyTypeLabel.setEnabled(isSelected);
		proxyTypeComboBox.setEnabled(isSelected);
		proxyHostLabel.setEnabled(isSelected);
		proxyHostTextField.setEnabled(isSelected);
		proxyPortLabel.setEnabled(isSelected);
		proxyPortSpinner.setEnabled(isSelected);
		useProxyAuthCheckBox.setEnabled(isSelected);
		if (!isSelected)
			setProxyAuthControlsState(isSelected);
		else
			setProxyAuthControlsState(useProxyAuthCheckBox.isSelected());
	}
	
	private void useProxyAuthCheckBoxActionPerformed(ActionEvent evt) {
		setProxyAuthControlsState(useProxyAuthCheckBox.isSelected());
	}
	
	/**
	 * The first validation message is shown and the dialog stays open. When the proxy is off, only
	 * the use-proxy flag is written. When auth is off, the stored login and password are left
	 * untouched, so reopening the dialog shows them again. Host and login are trimmed, but the
	 * password is kept exactly as typed. Saving comes before applying, and closing comes last.
	 */
	private void okButtonActionPerformed(ActionEvent evt) {
		String message = validateInput();
		if (message.length() > 0) {
			JOptionPane.showMessageDialog(this, message, "Zimbra Tray Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		zs.setUseProxy(useProxyCheckBox.isSelected());
		if (useProxyCheckBox.isSelected()) {
			zs.setProxyType((Proxy.Type)proxyTypeComboBox.getSelectedItem());
			zs.setProxyHost(proxyHostTextField.getText().trim());
			zs.setProxyPort((Integer)proxyPortSpinner.getValue());
			zs.setUseProxyAuth(useProxyAuthCheckBox.isSelected());
			if (useProxyAuthCheckBox.isSelected()) {
				zs.setProxyLogin(proxyLoginTextField.getText().trim());
				zs.setProxyPassword(new String(proxyPasswordField.getPassword()));
			}
		}
		zs.save();
		zs.applyProxySettings();
		doClose();
	}
	
	private void cancelButtonActionPerformed(ActionEvent evt) {
		doClose();
	}
	
	private void formWindowClosing(WindowEvent evt) {
		doClose();
	}
	
	private void setProxyAuthControlsState(boolean isEnabled) {
		proxyLoginLabel.setEnabled(isEnabled);
		proxyLoginTextField.setEnabled(isEnabled);
		proxyPasswordLabel.setEnabled(isEnabled);
		proxyPasswordField.setEnabled(isEnabled);
	}
	
	/**
	 * Returns an empty string when the input can be used. Otherwise it moves focus to the faulty
	 * field and returns a localized message for the first problem. Nothing is checked while the
	 * proxy is off. With it on, a blank host such as "  " (trimmed to length 0) is reported before
	 * a blank login, and the login is checked only when auth is on.
	 */
	private String validateInput() {
		ResourceBundle bundle = ResourceBundle.getBundle("avoware/zimbra/tray/i18n/ZimbraTray");
		if (useProxyCheckBox.isSelected()) {
			if (proxyHostTextField.getText().trim().length() == 0) {
				proxyHostTextField.requestFocus();
				return bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.invalid_proxyhost");
			} else if (useProxyAuthCheckBox.isSelected() && proxyLoginTextField.getText().trim().length() == 0) {
				proxyLoginTextField.requestFocus();
				return bundle.getString("velsavo.zimbra.tray.ZimbraProxySettingsDialog.invalid_proxylogin");
			}
		}
		return "";
	}
	
	/**
	 * Shared by OK, Cancel and the window close button; dispose frees the native window resources.
	 */
	private void doClose() {
		setVisible(false);
		dispose();
	}
	
	//Variables declaration - do not modify//GEN-BEGIN:variables
	private JPanel bottomPanel;
	private JButton cancelButton;
	private JPanel leftProxyAuthPanel;
	private JPanel leftProxyDetailsPanel;
	private JButton okButton;
	private JPanel proxyAuthPanel;
	private JPanel proxyDetailsPanel;
	private JLabel proxyHostLabel;
	private JTextField proxyHostTextField;
	private JLabel proxyLoginLabel;
	private JTextField proxyLoginTextField;
	private JPasswordField proxyPasswordField;
	private JLabel proxyPasswordLabel;
	private JLabel proxyPortLabel;
	private JPanel proxyPortPanel;
	private JSpinner proxyPortSpinner;
	private JComboBox proxyTypeComboBox;
	private JLabel proxyTypeLabel;
	private JPanel rightProxyAuthPanel;
	private JPanel rightProxyDetailsPanel;
	private JPanel topPanel;
	private JCheckBox useProxyAuthCheckBox;
	private JCheckBox useProxyCheckBox;
	//End of variables declaration//GEN-END:variables
	
}
