/*
 * Sends SOAP requests over HTTP to one device, whose IP is fixed at construction and is the only
 * instance state. Each public method runs the same steps in order: build a POST with that action's
 * SOAPACTION header, assemble the XML envelope from SoapXmlConstants pieces, send it, reject a
 * null or non-200 response with HttpException, parse the body into a key/value map, then check the
 * SOAP error code. Only postGetDeviceInfo returns data, wrapping the map in a GetDeviceInfoImpl;
 * the other three signal success just by returning.
 */
package com.draratro.nssetup.app.nscommunicator;

import com.draratro.nssetup.app.log.NssLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * SOAPリクエスト/レスポンスを処理するクラスです.
 */
public class NssNSCommunicator {

    private static final String TAG = NssNSCommunicator.class.getSimpleName();

    /**
     * Target device address, placed between URLBASE_HEAD and URLBASE_FOOT to form the URL of every
     * request.
     */
    private String mDeviceIp;

    public NssNSCommunicator(String ip) {
        this.mDeviceIp = ip;
    }

    /**
     * Requests device info and wraps the parsed map in a GetDeviceInfoImpl; a map that fails to
     * parse, or that carries a non-OK error code, raises SoapException before that object is
     * built.
     */
    public GetDeviceInfo postGetDeviceInfo() throws HttpException, SoapException {
        HttpPost httpPost   = this.createHttpPostHeader(SoapXmlConstants.SOAP_GET_DEVICEINFO);
        String soapXmlBody  = this.createGetDeviceInfoBody();
        HttpResponse result = this.postSoapMessage(httpPost, soapXmlBody);

        // A null response means postSoapMessage caught a send error; both that case and any
        // non-200 status become the same message-less HttpException.
        if(result == null || result.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpException();
        }

        HashMap<String, String> parseResult = this.parseSoapResponse(result);

        // Must run before the constructor below, because it rejects a null map that the
        // constructor would otherwise dereference.
        this.checkSoapError(parseResult);

        return new GetDeviceInfoImpl(parseResult);
    }

    /**
     * Sends new wireless settings; ssid and password are XML-escaped in the body, while security,
     * bssid and lastTransactionId are inserted as given.
     */
    public void postSetDeviceInfo(String security, String ssid, String bssid, String password, String lastTransactionId) throws HttpException, SoapException {
        HttpPost httpPost  = this.createHttpPostHeader(SoapXmlConstants.SOAP_SET_DEVICEINFO);

        String soapXmlBody = this.createSetDeviceInfoBody(security, ssid, bssid, password, lastTransactionId);

        HttpResponse result = this.postSoapMessage(httpPost, soapXmlBody);

        if(result == null || result.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpException();
        }

        HashMap<String, String> parseResult = this.parseSoapResponse(result);
        this.checkSoapError(parseResult);
    }

    /**
     * Sends the wireless-start action carrying the given transaction id, with the same status and
     * error-code checks as the other calls.
     */
    public void postSetWirelessStart(String lastTransactionId) throws HttpException, SoapException {
        HttpPost httpPost                      = this.createHttpPostHeader(SoapXmlConstants.SOAP_SET_WIRELESS_START);
        String soapXmlBody                     = this.createSetWirelessStartBody(lastTransactionId);
        HttpResponse httpResponse              = this.postSoapMessage(httpPost, soapXmlBody);

        if(httpResponse == null || httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpException();
        }

        HashMap<String, String> parseResult = this.parseSoapResponse(httpResponse);

        this.checkSoapError(parseResult);
    }

    /**
     * Sends the sound-start action, which takes no parameters, so its body is the same on every
     * call.
     */
    public void postSetSoundStart() throws HttpException, SoapException {
        HttpPost httpPost                      = this.createHttpPostHeader(SoapXmlConstants.SOAP_SET_SOUND_START);
        String soapXmlBody                     = this.createSetSoundStartBody();
        HttpResponse httpResponse              = this.postSoapMessage(httpPost, soapXmlBody);

        if(httpResponse == null || httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpException();
        }

        HashMap<String, String> parseResult = this.parseSoapResponse(httpResponse);

        this.checkSoapError(parseResult);
    }

    /**
     * The URL comes from the device IP and the common headers are identical for every action; only
     * SOAPACTION depends on the action code.
     */
    private HttpPost createHttpPostHeader(int soapAction) {
        String urlbase = SoapXmlConstants.URLBASE_HEAD +
                         this.mDeviceIp +
                         SoapXmlConstants.URLBASE_FOOT;

        HttpPost httpPost = new HttpPost(urlbase);

        httpPost.setHeader("USER-AGENT", "DLNADOC/1.50");
        httpPost.setHeader("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
        httpPost.setHeader("X-AV-Client-Info", "");
        httpPost.setHeader("X-AV-Physical-Unit-Info", "");

        // The case labels require the SoapXmlConstants action codes to be compile-time int
        // constants; any other value leaves the POST without a SOAPACTION header.
        switch(soapAction) {
        case SoapXmlConstants.SOAP_GET_DEVICEINFO:
            httpPost.setHeader("SOAPACTION", "\"urn:schemas-sony-com:service:X_NTSP:1#X_GetDeviceInfo\"");
            break;
        case SoapXmlConstants.SOAP_SET_DEVICEINFO:
            httpPost.setHeader("SOAPACTION", "\"urn:schemas-sony-com:service:X_NTSP:1#X_SetDeviceInfo\"");
            break;
        case SoapXmlConstants.SOAP_SET_WIRELESS_START:
            httpPost.setHeader("SOAPACTION", "\"urn:schemas-sony-com:service:X_NTSP:1#X_SetWirelessStart\"");
            break;
        case SoapXmlConstants.SOAP_SET_SOUND_START:
            httpPost.setHeader("SOAPACTION", "\"urn:schemas-sony-com:service:X_NTSP:1#X_SetSoundStart\"");
            break;
        }

        return httpPost;
    }

    /**
     * Concatenates fixed pieces only, so the result is the same on every call.
     */
    private String createGetDeviceInfoBody() {
        return new StringBuffer()
        .append(SoapXmlConstants.XML_ENVELOP_START)
        .append(SoapXmlConstants.XML_BODY_START)
        .append(SoapXmlConstants.XML_GETDEVICEINFO)
        .append(SoapXmlConstants.XML_BODY_END)
        .append(SoapXmlConstants.XML_ENVELOP_END)
        .toString();
    }

    /**
     * Nests each value inside its start/end element pair in the order security, ssid, bssid, key,
     * transaction id, all within the set-device-info element.
     */
    private String createSetDeviceInfoBody(String security, String ssid, String bssid, String password, String lastTransactionId) {
        return new StringBuffer()
          .append(SoapXmlConstants.XML_ENVELOP_START)
          .append(SoapXmlConstants.XML_BODY_START)
          .append(SoapXmlConstants.XML_SETDEVICEINFO_START)
          .append(SoapXmlConstants.XML_SECURITY_START)
          .append(security)
          .append(SoapXmlConstants.XML_SECURITY_END)
          .append(SoapXmlConstants.XML_SSID_START)
          .append(escapeXml(ssid))
          .append(SoapXmlConstants.XML_SSID_END)
          .append(SoapXmlConstants.XML_BSSID_START)
          .append(bssid)
          .append(SoapXmlConstants.XML_BSSID_END)
          .append(SoapXmlConstants.XML_KEY_START)
          .append(escapeXml(password))
          .append(SoapXmlConstants.XML_KEY_END)
          .append(SoapXmlConstants.XML_TID_START)
          .append(lastTransactionId)
          .append(SoapXmlConstants.XML_TID_END)
          .append(SoapXmlConstants.XML_SETDEVICEINFO_END)
          .append(SoapXmlConstants.XML_BODY_END)
          .append(SoapXmlConstants.XML_ENVELOP_END)
          .toString();
    }

    /**
     * XMLの要素内に埋め込めるよう、特殊文字をエスケープします.
     * nullはそのまま返します。
     */
    private static String escapeXml(String value) {
        // Returning null keeps the caller's append unchanged: StringBuffer.append(String) writes
        // the text "null" for it.
        if(value == null) {
            return null;
        }
        // The capacity is only a starting size and grows as entities lengthen the text, e.g.
        // "a&b<c" (5 chars) becomes "a&amp;b&lt;c" (12 chars).
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch(c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Unlike the get and set device-info bodies, this one and the sound-start body begin with
     * XML_START before the envelope.
     */
    private String createSetWirelessStartBody(String lastTransactionId) {
        return new StringBuffer()
          .append(SoapXmlConstants.XML_START)
          .append(SoapXmlConstants.XML_ENVELOP_START)
          .append(SoapXmlConstants.XML_BODY_START)
          .append(SoapXmlConstants.XML_SETWIRELESSSTART_START)
          .append(SoapXmlConstants.XML_TID_START)
          .append(lastTransactionId)
          .append(SoapXmlConstants.XML_TID_END)
          .append(SoapXmlConstants.XML_SETWIRELESSSTART_END)
          .append(SoapXmlConstants.XML_BODY_END)
          .append(SoapXmlConstants.XML_ENVELOP_END)
          .toString();
    }

    private String createSetSoundStartBody() {
        return new StringBuffer()
        .append(SoapXmlConstants.XML_START)
        .append(SoapXmlConstants.XML_ENVELOP_START)
        .append(SoapXmlConstants.XML_BODY_START)
        .append(SoapXmlConstants.XML_SETSOUNDSTART)
        .append(SoapXmlConstants.XML_BODY_END)
        .append(SoapXmlConstants.XML_ENVELOP_END)
        .toString();
    }

    /**
     * Attaches the body as a UTF-8 text/xml entity and executes it on a new client with 5000 ms
     * connect and read timeouts. UnsupportedEncodingException, ClientProtocolException and other
     * IOExceptions, timeouts included, all end in a null return, which callers turn into
     * HttpException; other exceptions propagate.
     */
    private HttpResponse postSoapMessage(HttpPost httpPost, String body) {
        HttpResponse httpResponse = null;
        try {
            StringEntity entity = new StringEntity(body, "UTF-8");
            entity.setContentType("text/xml");

            httpPost.setEntity(entity);

            HttpParams httpParams     = new BasicHttpParams();
            int connectionTimeout     = 5*1000;
            int socketTimeout         = 5*1000;
            HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            httpResponse = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e1) {

        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        }

        return httpResponse;
    }

    /**
     * SOAPレスポンスをパースします.
     * @param soapResponse
     * @return パース結果。失敗時はnull
     */
    private HashMap<String, String> parseSoapResponse(HttpResponse soapResponse) {
        // Stays null if a ParseException or IOException is caught, so checkSoapError then raises
        // SoapException with status 500.
        HashMap<String, String> result = null;

        try {
            HttpEntity entity = soapResponse.getEntity();
            InputStream is = entity.getContent();

            result = SoapResponseParser.parse(is);
        } catch (ParseException e) {

        } catch (IOException e) {

        }

        return result;
    }

    /**
     * A null map gives SoapException(500); otherwise the ERROR_CODE entry alone decides between a
     * normal return and an exception.
     */
    private void checkSoapError(HashMap<String, String> parseResult) throws SoapException {
        if(parseResult == null) {
            // The response could not be parsed.
            throw new SoapException(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }

        // The entry must exist and be numeric; otherwise Integer.parseInt throws
        // NumberFormatException, which is not a SoapException and passes straight to the caller.
        int errorCode = Integer.parseInt(parseResult.get(SoapXmlConstants.ERROR_CODE));

        NssLog.d(TAG, "SOAP Error code = " + errorCode);

        // Any code other than ERROR_OK is passed on unchanged inside SoapException, so callers
        // receive the parsed code itself.
        if(errorCode != SoapXmlConstants.ERROR_OK) {
            throw new SoapException(errorCode);
        }
    }
}
