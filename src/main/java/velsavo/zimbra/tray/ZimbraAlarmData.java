package velsavo.zimbra.tray;

/**
 * One due or coming calendar alarm, as the server's alarmData of an appointment tells it.
 */
public class ZimbraAlarmData {
	/**
	 * Holds one alarm of one appointment, as built from an appt element and one of its alarmData
	 * children.
	 */
	private String name;
	private long nextAlarm;
	private long alarmInstStart;
	/**
	 * This is the id attribute of the appt element, not of the alarm, so every alarm of one
	 * appointment carries the same id.
	 */
	private long appointmentInvId;
	
	/**
	 * Creates the alarm data of one appointment
	 * 
	 * @param name appointment subject
	 * @param nextAlarm time of the alarm, in milliseconds since the epoch
	 * @param alarmInstStart start of the appointment, in milliseconds since the epoch
	 * @param appointmentInvId id of the appointment, sent back on dismissal
	 */
	public ZimbraAlarmData(String name, long nextAlarm, long alarmInstStart, long appointmentInvId) {
		this.name = name;
		this.nextAlarm = nextAlarm;
		this.alarmInstStart = alarmInstStart;
		this.appointmentInvId = appointmentInvId;
	}
	
	/**
	 * @return appointment subject
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return time of the alarm, in milliseconds since the epoch
	 */
	public long getNextAlarm() {
		return nextAlarm;
	}
	
	/**
	 * @return start of the appointment, in milliseconds since the epoch
	 */
	public long getAlarmInstStart() {
		return alarmInstStart;
	}
	
	/**
	 * @return id of the appointment
	 */
	public long getAppointmentInvId() {
		return appointmentInvId;
	}
}
