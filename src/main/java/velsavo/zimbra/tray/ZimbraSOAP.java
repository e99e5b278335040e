package velsavo.zimbra.tray;

import java.net.URL;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Creates SOAP 1.1 messages and sends them to the Zimbra server. The calls go through
 * HttpURLConnection, so the proxy settings applied by ZimbraSettings hold for them.
 */
public class ZimbraSOAP {
	/**
	 * Creates an empty SOAP message
	 * 
	 * @return new SOAP message
	 * @throws SOAPException if no message can be made
	 */
	public static SOAPMessage newInstance() throws SOAPException {
		return MessageFactory.newInstance().createMessage();
	}
	
	/**
	 * Sends the message and waits for the reply
	 * 
	 * @param sm message to send
	 * @param url Zimbra SOAP service URL
	 * @return the server's reply, which may hold a SOAP fault
	 * @throws SOAPException if the call fails
	 */
	public static SOAPMessage call(SOAPMessage sm, URL url) throws SOAPException {
		// A new connection is made for each call and closed in finally, even when the call throws,
		// so no connection outlives its request.
		SOAPConnection sc = SOAPConnectionFactory.newInstance().createConnection();
		try {
			return sc.call(sm, url);
		} finally {
			sc.close();
		}
	}
}
