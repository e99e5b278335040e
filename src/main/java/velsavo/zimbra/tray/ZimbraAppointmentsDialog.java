/*
 * Shows calendar alarms that are already due in a list and lets the user dismiss the selected ones
 * on the server. setAlarmData filters the given alarms and refills the list model.
 * checkForVisibility then adds the tray icon when the list has entries, or removes it and hides
 * the dialog when the list is empty. Dismissing hands the selected items to a SwingWorker that
 * sends one SOAP request off the event thread. Its done method removes the entries the server
 * confirmed and runs checkForVisibility again.
 */
package velsavo.zimbra.tray;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

public class ZimbraAppointmentsDialog extends JDialog {
	/**
	 * Loaded once and shared by the window icon and every rendered row; the renderer also
	 * subtracts its width when sizing the row text.
	 */
	private static ImageIcon appointmentIcon = new ImageIcon(ZimbraTray.createImage("img/appointment.png"));
	
	private ZimbraSettings zs = null;
	private String _authToken = null;
	/**
	 * Added to or removed from the system tray as the list gains or loses entries; when null, an
	 * empty list only hides the dialog.
	 */
	private TrayIcon appointmentTrayIcon = null;
	
	/** Creates new form ZimbraAppointmentsDialog */
	public ZimbraAppointmentsDialog(Dialog parent, boolean modal, ZimbraSettings zs, String _authToken, TrayIcon appointmentTrayIcon) {
		super(parent, modal);
		initComponents();
		setIconImage(appointmentIcon.getImage());
		this.zs = zs;
		this._authToken = _authToken;
		this.appointmentTrayIcon = appointmentTrayIcon;
		appointmentsList.setCellRenderer(new ZimbraAppointmentsCellRenderer());
		pack();
		setLocationRelativeTo(parent);
	}
	
	private void initComponents() { //GEN-BEGIN:initComponents
		bottomPanel = new JPanel();
		dismissButton = new JButton();
		appointmentsScrollPane = new JScrollPane();
		appointmentsList = new JList();
		ResourceBundle bundle = ResourceBundle.getBundle("avoware/zimbra/tray/i18n/ZimbraTray");
		setTitle(bundle.getString("velsavo.zimbra.tray.ZimbraAppointmentsDialog.title"));
		bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		dismissButton.setText(bundle.getString("velsavo.zimbra.tray.ZimbraAppointmentsDialog.dismissButton"));
		// Starts disabled because nothing is selected yet; the selection listener enables it once
		// at least one row is chosen.
		dismissButton.setEnabled(false);
		dismissButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dismissButtonActionPerformed(evt);
			}
		});
		bottomPanel.add(dismissButton);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		appointmentsList.setModel(new DefaultListModel());
		appointmentsList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				appointmentsListValueChanged(evt);
			}
		});
		appointmentsScrollPane.setViewportView(appointmentsList);
		getContentPane().add(appointmentsScrollPane, BorderLayout.CENTER);
	} //GEN-END:initComponents
	
	private void appointmentsListValueChanged(ListSelectionEvent evt) {
		dismissButton.setEnabled(appointmentsList.getSelectedIndices().length > 0);
	}
	
	private void dismissButtonActionPerformed(ActionEvent evt) {
		// The cast back to ZimbraAlarmData holds because only setAlarmData fills the model. The
		// worker gets its own array, so later removals from the list do not change the request.
		Object[] selected = appointmentsList.getSelectedValues();
		ZimbraAlarmData[] zads = new ZimbraAlarmData[selected.length];
		for(int i = 0; i < zads.length; i++)
			zads[i] = (ZimbraAlarmData)selected[i];
		new DismissCalendarItemAlarmWorker(zads).execute();
	}
	
	/**
	 * Keeps only alarms that are due, meaning getNextAlarm() is at or before now, and removes the
	 * rest from the caller's own list in place. Example: with now at 1000, an alarm at 1500 is
	 * dropped and one at 900 stays. The model is cleared first, so it mirrors only the last call.
	 */
	public void setAlarmData(ArrayList<ZimbraAlarmData> zads) throws AWTException {
		long now = System.currentTimeMillis();
		ArrayList<ZimbraAlarmData> toRemove = new ArrayList<ZimbraAlarmData>();
		for(int i = 0; i < zads.size(); i++)
			if (zads.get(i).getNextAlarm() > now)
				toRemove.add(zads.get(i));
		zads.removeAll(toRemove);
		DefaultListModel model = (DefaultListModel)appointmentsList.getModel();
		model.clear();
		for(int i = 0; i < zads.size(); i++)
			model.addElement(zads.get(i));
		checkForVisibility();
	}
	
	/**
	 * Replaces the five characters that have meaning in HTML with entities, so a name such as a<b
	 * shows as a&lt;b and cannot break the row markup.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Never makes the dialog visible; it only hides it when the list is empty. tray.add runs only
	 * when ZimbraTray.checkForAddedTrayIcon returns false for the icon, and it may throw
	 * AWTException to the caller.
	 */
	private void checkForVisibility() throws AWTException {
		SystemTray tray = SystemTray.getSystemTray();
		DefaultListModel model = (DefaultListModel)appointmentsList.getModel();
		if (model.getSize() == 0) {
			if (appointmentTrayIcon != null)
				tray.remove(appointmentTrayIcon);
			setVisible(false);
		} else {
			if (!ZimbraTray.checkForAddedTrayIcon(appointmentTrayIcon))
				tray.add(appointmentTrayIcon);
		}
	}
	
	/**
	 * One opaque label is reused for every row, so the background colours set below are actually
	 * painted.
	 */
	private class ZimbraAppointmentsCellRenderer extends JLabel implements ListCellRenderer {
		
		public ZimbraAppointmentsCellRenderer() {
			super();
			setOpaque(true);
		}
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			ZimbraAlarmData zad = (ZimbraAlarmData)value;
			ResourceBundle bundle = ResourceBundle.getBundle("avoware/zimbra/tray/i18n/ZimbraTray");
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault());
			setIcon(appointmentIcon);
			// The table width is the viewport width less the icon and the icon-text gap, so the
			// text wraps inside the visible area: 400 - 32 - 4 gives 364. A null name prints as
			// null. The overdue row appears only when the instance start is already past.
			setText("<html><table width=" + (appointmentsScrollPane.getViewport().getWidth() - appointmentIcon.getIconWidth() - getIconTextGap()) + " cellspacing=4 cellpadding=0 border=0>"
				+ "<tr><td align=right valign=top width=1%><nobr><strong><u>"
				+ bundle.getString("velsavo.zimbra.tray.ZimbraAppointmentsDialog.appointmentsList.theme")
				+ "</u>:</strong></nobr></td><td valign=top width=99%>" + escapeHtml(String.valueOf(zad.getName())) + "</td></tr>"
				+ "<tr><td align=right valign=top width=1%><nobr><strong><u>"
				+ bundle.getString("velsavo.zimbra.tray.ZimbraAppointmentsDialog.appointmentsList.start")
				+ "</u>:</strong></nobr></td><td valign=top width=99%>" + df.format(new Date(zad.getAlarmInstStart())) + "</td></tr>"
				+ (zad.getAlarmInstStart() < System.currentTimeMillis() ? "<tr><td align=right valign=top width=1%>&nbsp;</td><td valign=top width=99% color=red><strong>"
				+ bundle.getString("velsavo.zimbra.tray.ZimbraAppointmentsDialog.appointmentsList.overdue")
				+ "</strong></td></tr>" : "") + "</table></html>");
			// Unselected rows alternate colours: odd indexes use the list's own colours, and even
			// indexes, starting at row 0, use the system control colours.
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				if (index % 2 > 0) {
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				} else {
					setBackground(SystemColor.control);
					setForeground(SystemColor.controlText);
				}
			}
			return this;
		}
	}
	
	/**
	 * Returns the response envelope, or null when building or sending the request throws.
	 */
	private class DismissCalendarItemAlarmWorker extends SwingWorker<SOAPEnvelope, Void> {
		private ZimbraAlarmData[] zads;
		
		public DismissCalendarItemAlarmWorker(ZimbraAlarmData[] zads) {
			this.zads = zads;
		}
		
		protected SOAPEnvelope doInBackground() {
			try {
				SOAPMessage sm = ZimbraSOAP.newInstance();
				SOAPHeader sh = sm.getSOAPHeader();
				SOAPElement ce = sh.addChildElement("context", "", "urn:zimbra");
				SOAPElement ce1 = ce.addChildElement("authToken", "");
				ce1.addTextNode(_authToken);
				SOAPBody sb = sm.getSOAPBody();
				ce = sb.addChildElement("DismissCalendarItemAlarmRequest", "", "urn:zimbraMail");
				// One timestamp is taken before the loop, so every appt element carries the same
				// dismissedAt value.
				long now = System.currentTimeMillis();
				for(int i = 0; i < zads.length; i++) {
					ce1 = ce.addChildElement("appt", "");
					ce1.setAttribute("id", Long.toString(zads[i].getAppointmentInvId()));
					ce1.setAttribute("dismissedAt", Long.toString(now));
				}
				return ZimbraSOAP.call(sm, new URL(zs.getURL(), "/service/soap/")).getSOAPPart().getEnvelope();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the event thread. A null envelope, or a body without
		 * DismissCalendarItemAlarmResponse, leaves the list unchanged.
		 */
		protected void done() {
			try {
				SOAPEnvelope se = get();
				if (se == null)
					return;
				SOAPBody sb = se.getBody();
				Iterator iter = sb.getChildElements(new QName("urn:zimbraMail", "DismissCalendarItemAlarmResponse"));
				if (!iter.hasNext())
					return;
				DefaultListModel model = (DefaultListModel)appointmentsList.getModel();
				iter = ((SOAPElement)iter.next()).getChildElements(new QName("urn:zimbraMail", "appt"));
				while(iter.hasNext()) {
					SOAPElement ce = (SOAPElement)iter.next();
					// Each calItemId is matched against getAppointmentInvId, and only the first
					// match is removed; the break also keeps the index valid after removal. A
					// missing or non-numeric id throws to the catch, which keeps earlier removals
					// and skips checkForVisibility.
					long specificAppointmentInvId = Long.parseLong(ce.getAttribute("calItemId"));
					for (int i = 0; i < model.getSize(); i++) {
						ZimbraAlarmData zad = (ZimbraAlarmData)model.getElementAt(i);
						if (zad.getAppointmentInvId() == specificAppointmentInvId) {
							model.remove(i);
							break;
						}
					}
				}
				checkForVisibility();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	//Variables declaration - do not modify//GEN-BEGIN:variables
	private JPanel bottomPanel;
	private JList appointmentsList;
	private JScrollPane appointmentsScrollPane;
	private JButton dismissButton;
	//End of variables declaration//GEN-END:variables
	
}
