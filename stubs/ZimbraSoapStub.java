/*
 * Stand-in for the Zimbra server's SOAP service, for running and testing the tray where no Zimbra
 * server can be had. It answers AuthRequest, SearchRequest types="appointment" and
 * DismissCalendarItemAlarmRequest at /service/soap/ on loopback, from the account and the
 * appointments of a data file (see ZimbraSoapStub.properties), and anything else with a SOAP fault.
 *
 * Run: java stubs/ZimbraSoapStub.java PORT DATAFILE   (PORT 0 takes a free port; the first line
 * printed names the service URL)
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ZimbraSoapStub {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final long MINUTE = 60 * 1000;
	/** Tokens are valid this long after the login */
	private static final long LIFETIME = 12 * 60 * MINUTE;
	
	private static final Properties data = new Properties();
	private static final long started = System.currentTimeMillis();
	private static final SecureRandom random = new SecureRandom();
	/** Issued tokens and when they expire */
	private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
	/** Ids of the appointments whose alarm was dismissed */
	private static final Set<String> dismissed = ConcurrentHashMap.newKeySet();
	
	/**
	 * Loads the data file and serves on loopback
	 */
	public static void main(String[] args) throws Exception {
		try (Reader r = new FileReader(args[1], UTF_8)) {
			data.load(r);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/service/soap/", ZimbraSoapStub::handle);
		server.start();
		System.out.println("listening on http://localhost:" + server.getAddress().getPort() + "/service/soap/");
	}
	
	/**
	 * Answers one SOAP request; every failure becomes a SOAP fault with HTTP status 500
	 */
	private static void handle(HttpExchange ex) throws IOException {
		String reply;
		int status = 200;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(ex.getRequestBody());
			Element body = (Element)doc.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			Node request = body.getFirstChild();
			while (!(request instanceof Element))
				request = request.getNextSibling();
			reply = answer((Element)request, doc);
		} catch (Exception e) {
			status = 500;
			reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
		}
		byte[] out = ("<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
	
	/**
	 * Computes the reply to a request from the data file and the alarms dismissed so far
	 */
	private static String answer(Element request, Document doc) throws Exception {
		String ns = request.getNamespaceURI();
		String name = request.getLocalName();
		// This stub ignores the account element's by attribute and compares the text with the data
		// file's account, while Zimbra resolves the account as by tells it.
		if ("urn:zimbraAccount".equals(ns) && "AuthRequest".equals(name)) {
			String account = text(request, "account");
			if (!account.equals(data.getProperty("account")) || !text(request, "password").equals(data.getProperty("password")))
				throw new Exception("authentication failed for " + account);
			String token = new BigInteger(130, random).toString(32);
			tokens.put(token, System.currentTimeMillis() + LIFETIME);
			return "<AuthResponse xmlns=\"urn:zimbraAccount\"><authToken>" + token + "</authToken><lifetime>" + LIFETIME + "</lifetime></AuthResponse>";
		}
		NodeList authToken = doc.getElementsByTagNameNS("urn:zimbra", "authToken");
		Long expires = authToken.getLength() > 0 ? tokens.get(authToken.item(0).getTextContent()) : null;
		if (!"urn:zimbraMail".equals(ns))
			throw new Exception("unknown request: " + name);
		if (expires == null || expires < System.currentTimeMillis())
			throw new Exception("no valid authToken");
		StringBuilder sb = new StringBuilder();
		// This stub ignores the query element and returns every appt entry in the time window,
		// while Zimbra searches with the query.
		if ("SearchRequest".equals(name) && "appointment".equals(request.getAttribute("types"))) {
			long from = Long.parseLong(request.getAttribute("calExpandInstStart"));
			long to = Long.parseLong(request.getAttribute("calExpandInstEnd"));
			sb.append("<SearchResponse xmlns=\"urn:zimbraMail\">");
			for (String key : new TreeSet<>(data.stringPropertyNames())) {
				if (!key.startsWith("appt."))
					continue;
				String id = key.substring(5);
				// start in minutes from the stub's start, alarm lead in minutes, subject
				String[] appt = data.getProperty(key).split(",", 3);
				long start = started + Long.parseLong(appt[0].trim()) * MINUTE;
				if (start < from || start > to)
					continue;
				String subject = escape(appt[2].trim());
				sb.append("<appt id=\"" + id + "\" name=\"" + subject + "\">");
				if (!dismissed.contains(id))
					sb.append("<alarmData nextAlarm=\"" + (start - Long.parseLong(appt[1].trim()) * MINUTE) + "\" alarmInstStart=\"" + start + "\" name=\"" + subject + "\"/>");
				sb.append("</appt>");
			}
			return sb.append("</SearchResponse>").toString();
		}
		if ("DismissCalendarItemAlarmRequest".equals(name)) {
			sb.append("<DismissCalendarItemAlarmResponse xmlns=\"urn:zimbraMail\">");
			NodeList appts = request.getElementsByTagNameNS(ns, "appt");
			for (int i = 0; i < appts.getLength(); i++) {
				String id = ((Element)appts.item(i)).getAttribute("id");
				if (data.containsKey("appt." + id)) {
					dismissed.add(id);
					sb.append("<appt calItemId=\"" + id + "\"/>");
				}
			}
			return sb.append("</DismissCalendarItemAlarmResponse>").toString();
		}
		throw new Exception("unknown request: " + name);
	}
	
	/**
	 * @return text of the request's child element of that name, "" if there is none
	 */
	private static String text(Element request, String name) {
		NodeList nl = request.getElementsByTagNameNS(request.getNamespaceURI(), name);
		return nl.getLength() > 0 ? nl.item(0).getTextContent() : "";
	}
	
	/**
	 * Escapes text for XML content and attribute values
	 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
