/*
 * Sends one SSDP M-SEARCH discovery request to the multicast group and reads the replies one
 * datagram at a time. The constructor opens the socket with a one-second receive timeout, so
 * callers call sendSsdpPacket first, then getSsdpResponse repeatedly, then socketClose. Each reply
 * becomes a DeviceSearchInfo holding the sender's IP and whether the reply text contains the NTSP
 * search-target line.
 */
package com.draratro.nssetup.app.upnputil;

import com.draratro.nssetup.app.log.NssLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class MSearcher {

	private static final String TAG = MSearcher.class
			.getSimpleName();
	private MulticastSocket mSocket;
	/**
	 * A system property can override the group address; otherwise the standard SSDP multicast
	 * address is used.
	 */
	private static final String SSDP_IP = System.getProperty("nssetup.ssdp.ip", "239.255.255.250");
	private static final short SSDP_PORT = 1900;
	private static final String NTSP_STATUS = "ST: urn:schemas-sony-com:service:X_NTSP:1";

	private static final String DISCOVER_MESSAGE
									= "M-SEARCH * HTTP/1.1\r\n"
									+ "HOST:239.255.255.250:1900\r\n"
									+ "MAN:\"ssdp:discover\"\r\n"
									+ "ST:urn:schemas-sony-com:service:X_NTSP:1\r\n"
									+ "MX:1\r\n"
									+ "X-AV-Client-Info:\r\n"
									+ "X-AV-Physical-Unit-Info:\r\n\r\n";

	
		MSearcher() throws IOException {
			mSocket = new MulticastSocket();
			// After 1000 ms with no datagram, receive throws SocketTimeoutException, an
			// IOException, which getSsdpResponse turns into null.
			mSocket.setSoTimeout(1000);
		}

		
		private DatagramPacket createSsdpPacket() {
			InetAddress addr = null;
			DatagramPacket packetToSend = null;

			try {
				addr = InetAddress.getByName(SSDP_IP);
				NssLog.d(TAG, "Created address = [" + addr.getHostAddress()
						+ "]");
				// The packet is built only when the resolved address prints exactly as SSDP_IP,
				// which holds for a literal IP string; any other result gives null.
				if (addr.getHostAddress().compareTo(SSDP_IP) == 0) {
					byte[] reqByteArray = DISCOVER_MESSAGE.getBytes();
					packetToSend = new DatagramPacket(reqByteArray,
							reqByteArray.length, addr, SSDP_PORT);
				} else {
					packetToSend = null;
				}

			} catch (UnknownHostException e) {
				packetToSend = null;
			}

			return packetToSend;
		}

		public void sendSsdpPacket() throws IOException {
			DatagramPacket packetToSend = createSsdpPacket();
				mSocket.send(packetToSend);
		}

		public DeviceSearchInfo getSsdpResponse() {
			DeviceSearchInfo sInfo = null;
			byte[] buf = new byte[1024];
			DatagramPacket pack = new DatagramPacket(buf, buf.length);
			try {
				mSocket.receive(pack);
				// The whole 1024-byte buffer is decoded, including unused trailing bytes; longer
				// replies are cut at 1024 bytes, but contains() still finds the target line if it
				// falls inside.
				String res = new String(pack.getData(), "UTF-8");
				NssLog.i(TAG, "res = \n" + res);
				String ip = pack.getAddress().toString().substring(1);

				sInfo = new DeviceSearchInfo(ip, res.contains(NTSP_STATUS));
			} catch (IOException e) {
				NssLog.d(TAG, "getSsdpResponse() Exception occurred: " + e.getMessage());
				sInfo = null;
			}
			return sInfo;
		}

		public void socketClose() {
			mSocket.close();
		}
	}
