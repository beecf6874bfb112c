/*
 * STAND-IN for a device: the network speaker. Started, it is in setup mode: its open setup network is in range
 * of the phone (ShadowWifiRadio), and it serves SOAP over HTTP on 127.0.0.1:8080 (/X_NTSP_Control) and SSDP on
 * UDP 127.0.0.1:1900. It sees the access points of ShadowWifiRadio that are marked seenBySpeaker. Given a network
 * and its key by X_SetDeviceInfo, it joins that network and leaves setup mode; from then on it answers M-SEARCH
 * from a phone on the same network.
 */
package com.draratro.nssetup.stubs;

import com.draratro.nssetup.stubs.ShadowWifiRadio.AccessPoint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SpeakerStandIn {

	public static final String SETUP_SSID = "Sony_Wireless_Audio_Setup";
	private static final String SERVICE = "urn:schemas-sony-com:service:X_NTSP:1";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final List<String> SECURITIES = Arrays.asList(
			"NONE", "WEP", "WPA-PSK(TKIP)", "WPA-PSK(AES)", "WPA2-PSK(TKIP)", "WPA2-PSK(AES)");
	// The speaker's copy of the key that the app encrypts access keys with.
	private static final byte[] AES_KEY = {
		0x4e, 0x53, 0x2d, 0x53, 0x65, 0x74, 0x75, 0x70, 0x2d, 0x4b, 0x65, 0x79, 0x2d, 0x31, 0x32, 0x38,
	};

	private final String mDeviceId;
	private HttpServer mHttp;
	private DatagramSocket mSsdp;
	private int mTransactionId = (int) (System.currentTimeMillis() % 100000);
	private List<AccessPoint> mSeen = new ArrayList<AccessPoint>();
	private String mJoinedSsid = "";
	private int mSoundCount;
	private final List<String> mActions = new ArrayList<String>();

	public SpeakerStandIn(String deviceId) {
		mDeviceId = deviceId;
	}

	/** Starts the speaker in setup mode. */
	public synchronized void start() throws IOException {
		mJoinedSsid = "";
		mTransactionId++;
		ShadowWifiRadio.removeAccessPoint(SETUP_SSID);
		ShadowWifiRadio.addAccessPoint(new AccessPoint(SETUP_SSID, mDeviceId.toLowerCase(), "[ESS]", -30, null));
		mSeen = seenAccessPoints();

		InetAddress loopback = InetAddress.getLoopbackAddress();
		mHttp = HttpServer.create(new InetSocketAddress(loopback, 8080), 0);
		mHttp.createContext("/X_NTSP_Control", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] answer = answer(exchange.getRequestHeaders().getFirst("SOAPACTION"), exchange).getBytes(UTF8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream body = exchange.getResponseBody();
				body.write(answer);
				body.close();
			}
		});
		mHttp.start();

		mSsdp = new DatagramSocket(new InetSocketAddress(loopback, 1900));
		final DatagramSocket ssdp = mSsdp;
		Thread ssdpThread = new Thread(new Runnable() {
			@Override
			public void run() {
				answerSsdp(ssdp);
			}
		}, "speaker-ssdp");
		ssdpThread.setDaemon(true);
		ssdpThread.start();
	}

	/** Stops answering: frees its ports. Its network stays in range until the radio is reset. */
	public synchronized void stop() {
		if (mHttp != null) {
			mHttp.stop(0);
			mSsdp.close();
			mHttp = null;
		}
	}

	public synchronized int soundCount() {
		return mSoundCount;
	}

	/** @return the SOAP actions received, in order */
	public synchronized List<String> actions() {
		return new ArrayList<String>(mActions);
	}

	/** @return the network that the speaker joined, or "" */
	public synchronized String joinedSsid() {
		return mJoinedSsid;
	}

	private synchronized String answer(String soapAction, HttpExchange exchange) {
		String action = soapAction == null ? "" : soapAction.replace("\"", "");
		action = action.startsWith(SERVICE + "#") ? action.substring(SERVICE.length() + 1) : "";
		mActions.add(action);
		Document request;
		try {
			request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
		} catch (Exception e) {
			return response(action, "", 400);
		}

		if (action.equals("X_GetDeviceInfo")) {
			StringBuilder fields = new StringBuilder()
					.append(field("DeviceID", mDeviceId))
					.append(field("DeviceName", "Network Speaker"))
					.append(field("ModelName", "NS-1"))
					.append(field("LastTransactionID", String.valueOf(mTransactionId)))
					.append(field("SsidKeyConnect", mJoinedSsid))
					.append(field("SsidKeySet", mJoinedSsid))
					.append(field("ConnectionType", mJoinedSsid.length() == 0 ? "Setup" : "Wireless"));
			StringBuilder securities = new StringBuilder(), ssids = new StringBuilder(), bssids = new StringBuilder();
			for (int i = 0; i < mSeen.size(); i++) {
				String comma = i == 0 ? "" : ",";
				securities.append(comma).append(security(mSeen.get(i).capabilities));
				ssids.append(comma).append(mSeen.get(i).ssid);
				bssids.append(comma).append(mSeen.get(i).bssid);
			}
			fields.append(field("SecurityList", securities.toString()))
					.append(field("SsidList", ssids.toString()))
					.append(field("BSsidList", bssids.toString()))
					.append(field("NumberOfAP", String.valueOf(mSeen.size())));
			return response(action, fields.toString(), 200);
		} else if (action.equals("X_SetWirelessStart")) {
			mSeen = seenAccessPoints();
			mTransactionId++;
			return response(action, "", 200);
		} else if (action.equals("X_SetSoundStart")) {
			mSoundCount++;
			System.out.println("Speaker " + mDeviceId + ": plays its test sound (" + mSoundCount + ")");
			return response(action, "", 200);
		} else if (!action.equals("X_SetDeviceInfo")) {
			return response(action, "", 400);
		}

		String ssid = text(request, "Ssid"), bssid = text(request, "BSsid"), key = decrypt(text(request, "Key"));
		if (!String.valueOf(mTransactionId).equals(text(request, "TransactionID"))) {
			return response(action, "", 409);
		} else if (ssid == null || key == null || !SECURITIES.contains(text(request, "Security"))) {
			return response(action, "", 400);
		}
		for (AccessPoint ap : seenAccessPoints()) {
			boolean bssidMatches = bssid == null || bssid.equals("\"\"") || bssid.equalsIgnoreCase(ap.bssid);
			if (ap.ssid.equals(ssid) && bssidMatches && (ap.key == null ? key.length() == 0 : ap.key.equals(key))) {
				mJoinedSsid = ssid;
				ShadowWifiRadio.removeAccessPoint(SETUP_SSID);
				break;
			}
		}
		return response(action, "", 200);
	}

	private void answerSsdp(DatagramSocket socket) {
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), UTF8);
				String joined = joinedSsid();
				if (request.startsWith("M-SEARCH") && request.contains(SERVICE) && joined.length() > 0
						&& joined.equals(ShadowWifiRadio.connectedSsid())) {
					byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
							+ "LOCATION: http://" + socket.getLocalAddress().getHostAddress() + ":8080/X_NTSP_Control\r\n"
							+ "ST: " + SERVICE + "\r\nUSN: uuid:" + mDeviceId + "::" + SERVICE + "\r\n\r\n").getBytes(UTF8);
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// Closed by stop(), or a packet that could not be answered.
			}
		}
	}

	private static List<AccessPoint> seenAccessPoints() {
		List<AccessPoint> seen = ShadowWifiRadio.accessPointsSeenBySpeaker();
		for (int i = seen.size() - 1; i >= 0; i--) {
			if (seen.get(i).ssid.equals(SETUP_SSID)) {
				seen.remove(i);
			}
		}
		return seen;
	}

	private static String security(String capabilities) {
		String cipher = capabilities.contains("TKIP") ? "(TKIP)" : "(AES)";
		if (capabilities.contains("WPA2-")) {
			return "WPA2-PSK" + cipher;
		} else if (capabilities.contains("WPA-")) {
			return "WPA-PSK" + cipher;
		}
		return capabilities.contains("WEP") ? "WEP" : "NONE";
	}

	private static String decrypt(String encoded) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Document request, String tag) {
		NodeList nodes = request.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String field(String tag, String value) {
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + tag + ">" + escaped + "</" + tag + ">\n";
	}

	private static String response(String action, String fields, int errorCode) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n<s:Body>\n"
				+ "<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">\n" + fields
				+ field("ErrorCode", String.valueOf(errorCode))
				+ "</u:" + action + "Response>\n</s:Body>\n</s:Envelope>\n";
	}
}
