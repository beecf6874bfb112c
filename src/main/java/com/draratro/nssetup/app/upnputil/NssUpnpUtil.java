/*
 * Gathers the devices that answer an SSDP search, one entry per IP address. Each of TRY_SEND
 * rounds opens an MSearcher, sends the request, and keeps reading replies until five reads have
 * returned null, then closes the socket. If opening or sending throws IOException, the latest
 * searcher is closed and the list gathered so far is returned.
 */
package com.draratro.nssetup.app.upnputil;

import com.draratro.nssetup.app.log.NssLog;

import java.io.IOException;
import java.util.ArrayList;

public class NssUpnpUtil {
    private static final int TRY_RECEIVE = 5;
    private static final int TRY_SEND = 1;
    private static final String TAG = NssUpnpUtil.class.getSimpleName();

    public static ArrayList<DeviceSearchInfo> getConnectedDeviceIpList() {
        ArrayList<DeviceSearchInfo> s_deviceInfoList = new ArrayList<DeviceSearchInfo>();
        MSearcher msearcher = null;

        try {
            for (int j = 0; j < TRY_SEND; j++) {
                msearcher = new MSearcher();

                NssLog.d(TAG, "Send SSDP Packet");
                msearcher.sendSsdpPacket();

                // keep receiving until TRY_RECEIVE timeouts have occurred
                int timeoutCnt = 0;
                // Timeouts need not be consecutive: replies A, null, A, then four nulls end the
                // loop with list [A]. Each null costs about one second, so the loop runs at least
                // about five seconds.
                while (timeoutCnt < TRY_RECEIVE) {
                    DeviceSearchInfo s_deviceInfo = msearcher.getSsdpResponse();
                    if (s_deviceInfo == null) {
                        // time out occured
                        timeoutCnt++;
                    } else {
                        boolean is_found = false;
                        // Duplicates are matched by IP string only, so the first reply from an
                        // address keeps its NTSP flag and later ones are dropped.
                        for (DeviceSearchInfo s_info : s_deviceInfoList) {
                            if (s_info.getIpAddress().equals(s_deviceInfo.getIpAddress())) {
                                is_found = true;
                                break;
                            }
                        }
                        if (!is_found) {
                            s_deviceInfoList.add(s_deviceInfo);
                        }
                    }
                }
                msearcher.socketClose();
            }

        } catch (IOException e) {
            if (msearcher != null) {
                msearcher.socketClose();
            }
        }
        return s_deviceInfoList;
    }
}
