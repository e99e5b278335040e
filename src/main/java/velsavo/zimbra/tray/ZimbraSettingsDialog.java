/*
 * Modal Swing dialog that edits the server URL, account, password and check interval held in a
 * shared ZimbraSettings object. The constructor builds the form, fills it from the settings and
 * shows it. OK runs validateInput, writes the fields back to the settings, saves them to disk and
 * closes with RET_OK. Cancel or the window close box closes with RET_CANCEL and writes nothing.
 * The proxy button opens a nested dialog on the same settings object, and the caller reads
 * getReturnStatus after the dialog has closed.
 */
package velsavo.zimbra.tray;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Class that displays Zimbra settings dialog box and manages it
 */
@SuppressWarnings("serial")
public class ZimbraSettingsDialog extends JDialog
{
    /**
     * Settings owned by the caller; this dialog writes the URL, account, password and interval
     * back to it only from the OK handler.
     */
    private ZimbraSettings zs;
    
    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    /** Creates new form ZimbraSettingsDialog */
    public ZimbraSettingsDialog(Dialog parent, boolean modal,
	ZimbraSettings zs)
    {
	super(parent, modal);
	this.zs = zs;
	// Must run first: every widget field stays null until initComponents creates it.
	initComponents();

	setIconImage(ZimbraTray.createImage("img/launcher.png"));

	try
	{
	    // getURL throws when the URL property is missing, because a null spec is reported as
	    // MalformedURLException, so a first run leaves the field blank.
	    urlTextField.setText(zs.getURL().toString());
	}
	catch (MalformedURLException ex)
	{
	    // no valid URL stored yet - leave the field empty
	}

	accountTextField.setText(zs.getAccount());
	passwordField.setText(zs.getPassword());
	// getCheck already falls back to 60 seconds when the stored value is missing or not a number.
	secondsSpinner.setValue(new Integer(zs.getCheck()));

	// A JPasswordField gets its own default font; copying the account field's font makes the two
	// rows look the same.
	passwordField.setFont(accountTextField.getFont());

	setLocationRelativeTo(parent);
	// When modal is true this call blocks until doClose hides the dialog, so the constructor
	// returns only after the user has finished.
	setVisible(true);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
	topPanel = new JPanel();
	topLeftPanel = new JPanel();
	urlLabel = new JLabel();
	accountLabel = new JLabel();
	passwordLabel = new JLabel();
	checkLabel = new JLabel();
	topRightPanel = new JPanel();
	urlTextField = new JTextField();
	accountTextField = new JTextField();
	passwordField = new JPasswordField();
	checkPanel = new JPanel();
	secondsSpinner = new JSpinner();
	secondsLabel = new JLabel();
	bottomPanel = new JPanel();
	proxyButton = new JButton();
	leftBottomPanel = new JPanel();
	okButton = new JButton();
	cancelButton = new JButton();
	ResourceBundle bundle = ResourceBundle
	    .getBundle("avoware/zimbra/tray/i18n/ZimbraTray"); 
	// Every visible text comes from this bundle; a missing key throws MissingResourceException
	// while the dialog is being built.
	setTitle(bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.title")); // NOI18N
	setResizable(false);
	// Routes the close box through the cancel path, so closing the window never saves anything.
	addWindowListener(new WindowAdapter()
	{
	    public void windowClosing(WindowEvent evt)
	    {
		formWindowClosing(evt);
	    }
	});

	topPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	topPanel.setLayout(new BorderLayout(8, 0));

	// Four rows with the column count derived; the right-hand panel uses the same grid, so each
	// label lines up with its field.
	topLeftPanel.setLayout(new GridLayout(4, 0, 0, 4));

	urlLabel.setHorizontalAlignment(SwingConstants.TRAILING);
	urlLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.urlLabel")); // NOI18N
	topLeftPanel.add(urlLabel);

	accountLabel.setHorizontalAlignment(SwingConstants.TRAILING);
	accountLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.accountLabel")); // NOI18N
	topLeftPanel.add(accountLabel);

	passwordLabel.setHorizontalAlignment(SwingConstants.TRAILING);
	passwordLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.passwordLabel")); // NOI18N
	topLeftPanel.add(passwordLabel);

	checkLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.checkLabel")); // NOI18N
	topLeftPanel.add(checkLabel);

	topPanel.add(topLeftPanel, BorderLayout.WEST);

	topRightPanel.setLayout(new GridLayout(4, 0, 0, 4));

	// The width of 200 sets the dialog width after pack. The height of 1 does not shrink the row,
	// because GridLayout sizes every row from the tallest preferred height in the grid.
	urlTextField.setPreferredSize(new Dimension(200, 1));
	topRightPanel.add(urlTextField);

	topRightPanel.add(accountTextField);

	topRightPanel.add(passwordField);

	checkPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

	// Starts at 60 seconds, allows 10 to 3600, and moves in steps of 10.
	secondsSpinner.setModel(new SpinnerNumberModel(60, 10, 3600, 10));
	checkPanel.add(secondsSpinner);

	secondsLabel.setText(bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.secondsLabel")); // NOI18N
	checkPanel.add(secondsLabel);

	topRightPanel.add(checkPanel);

	topPanel.add(topRightPanel, BorderLayout.CENTER);

	getContentPane().add(topPanel, BorderLayout.NORTH);

	bottomPanel.setBorder(BorderFactory
	    .createEmptyBorder(0, 8, 8, 8));
	bottomPanel.setLayout(new BorderLayout());

	proxyButton.setText(bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.proxyButton")); // NOI18N
	proxyButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent evt)
	    {
		proxyButtonActionPerformed(evt);
	    }
	});
	bottomPanel.add(proxyButton, BorderLayout.WEST);

	leftBottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));

	okButton.setText(bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.okButton")); // NOI18N
	okButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent evt)
	    {
		okButtonActionPerformed(evt);
	    }
	});
	leftBottomPanel.add(okButton);

	cancelButton.setText(bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.cancelButton")); // NOI18N
	cancelButton.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent evt)
	    {
		cancelButtonActionPerformed(evt);
	    }
	});
	leftBottomPanel.add(cancelButton);

	bottomPanel.add(leftBottomPanel, BorderLayout.EAST);

	getContentPane().add(bottomPanel, BorderLayout.SOUTH);

	// Sizes the dialog from the preferred sizes, so it has to come after every component has been
	// added.
	pack();
    }

    /**
     * Listener for ok button, stores entered data and displays message if required
     */
    private void okButtonActionPerformed(ActionEvent evt)
    {
	String message = validateInput();
	if (message.length() > 0)
	{
	    JOptionPane.showMessageDialog(this, message, "Zimbra Tray Error",
		JOptionPane.ERROR_MESSAGE);
	}
	else
	{
	    try
	    {
		// Cannot fail here, because validateInput has just parsed the same text successfully.
		zs.setURL(new URL(urlTextField.getText()));
	    }
	    catch (MalformedURLException ex)
	    {
		// do nothing - URL was already validated
	    }
	    // Trimmed to match the blank check in validateInput; the password is stored exactly as
	    // typed.
	    zs.setAccount(accountTextField.getText().trim());
	    zs.setPassword(new String(passwordField.getPassword()));
	    zs.setCheck(((Integer) secondsSpinner.getValue()).intValue());
	    // save only logs its failures, so the dialog still closes with RET_OK even when the file
	    // could not be written.
	    zs.save();
	    doClose(RET_OK);
	}
    }

    /**
     * Closes the dialog
     */
    private void formWindowClosing(WindowEvent evt)
    {
	doClose(RET_CANCEL);
    }

    /**
     * Closes the dialog
     */
    private void cancelButtonActionPerformed(ActionEvent evt)
    {
	doClose(RET_CANCEL);
    }
    
    /**
     * Invites user to enter proxy settings
     */
    private void proxyButtonActionPerformed(ActionEvent evt)
    {
	// Nested modal dialog on the same settings object; this call blocks until that dialog closes.
	new ZimbraProxySettingsDialog(this, true, zs);
    }
    
    /** 
     * Validates user input
     * 
     * @return message to display to user, if any
     */
    private String validateInput()
    {
	ResourceBundle bundle = ResourceBundle.getBundle(
	    "avoware/zimbra/tray/i18n/ZimbraTray");
	while (true)
	{
	    try
	    {
		new URL(urlTextField.getText());
		break;
	    }
	    catch (MalformedURLException mue)
	    {
		if (!urlTextField.getText().toLowerCase().startsWith("http"))
		{
		    urlTextField.setText("http://" + urlTextField.getText());
		}
		else
		{
		    urlTextField.requestFocus();
		    return bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.invalid_url");
		}
	    }
	}
	// The account must be non-blank after trimming; an empty password is accepted.
	if (accountTextField.getText().trim().length() == 0)
	{
	    accountTextField.requestFocus();
	    return bundle.getString("velsavo.zimbra.tray.ZimbraSettingsDialog.invalid_account");
	}
	return "";
    }

    /**
     * Sets returnStatus and disposes
     */
    private void doClose(int retStatus)
    {
	// Set before the dialog is hidden, so the caller that resumes after setVisible(false) reads
	// the final status.
	returnStatus = retStatus;
	setVisible(false);
	dispose();
    }

    /** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
    public int getReturnStatus()
    {
	return returnStatus;
    }

    private JPanel topPanel;
    private JPanel topLeftPanel;
    private JLabel urlLabel;
    private JLabel accountLabel;
    private JLabel passwordLabel;
    private JLabel checkLabel;
    private JPanel topRightPanel;
    private JTextField urlTextField;
    private JTextField accountTextField;
    private JPasswordField passwordField;
    private JPanel checkPanel;
    private JSpinner secondsSpinner;
    private JLabel secondsLabel;
    private JPanel bottomPanel;
    private JButton proxyButton;
    private JPanel leftBottomPanel;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Starts at RET_CANCEL, so any close that does not go through OK reports a cancel.
     */
    private int returnStatus = RET_CANCEL;
}
