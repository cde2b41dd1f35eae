/*
 * Builds XML requests in an `nd` envelope, POSTs them to a delivery-queue service and parses the
 * reply in one of two ways: with `android.sax` listeners set up in the constructor, or into an
 * `XmlNode` tree. The static initializer picks the default service URL from a fixed name-to-URL
 * table, and a `Service` that carries its own URL overrides it. Callers construct an instance with
 * a request type, set the body and flags, attach any extra listeners to `getResponseElement()`,
 * and only then call `sendRequest`, because parsing happens inside that call. Every instance
 * appends server `command` elements to one static list, and `sendRequest` handles a catalog reload
 * from it only after a successful response. Static helpers also fetch plain GET content as a
 * stream, a string or a file.
 */
package com.evsanor.pressreader.android.core;

import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class HttpRequestHelper {
	private static final String TAG = "HttpRequestHelper";
	/**
	 * Default POST target; `setCurrentServer` replaces it only when the given name maps to a
	 * non-empty URL.
	 */
	private static String sServiceUrl;
    private static final HashMap<String, String> sServerList = new HashMap<String, String>();
	private static final int CONNECTION_CONNECT_TIMEOUT = 30000;
	private RootElement mRootElement;
	private XmlNode mRootNode;
	
	static {
		// Keys are the names accepted by `setCurrentServer` and returned by `getServers`.
		sServerList.put("Productive", "https://secure.publisher.example/epaper/services/deliveryqueue.ashx");
		sServerList.put("test/alpha", "https://secure.publisher.example/test/alpha/services/DeliveryQueue.ashx");
		sServerList.put("test/alpha_test", "https://secure.publisher.example/test/alpha_test/services/DeliveryQueue.ashx");
        sServerList.put("test/21","https://www.viewer.example/test/viewer21/services/DeliveryQueue.ashx");
		sServerList.put("test/qa", "https://secure.publisher.example/test/qa/services/DeliveryQueue.ashx");

		// Productive is set first so that a debug server name missing from the table leaves the
		// productive URL in place rather than none.
		setCurrentServer("Productive");
		if (GApp.sInstance.getUserSettings().isDebugMode()) {
			setCurrentServer(GApp.sInstance.getUserSettings().getDebugServerName());
		}
	}
	
	/**
	 * An unknown or null name yields null from the map, so `isEmpty` is true and the current URL
	 * is kept.
	 */
	public static void setCurrentServer(String serverName){
	    String value = sServerList.get(serverName);
	    if(!TextUtils.isEmpty(value)){
	        sServiceUrl = value;
	    }
	}
	
	/**
	 * A service's own URL wins; a null service or an empty service URL falls back to the current
	 * global URL.
	 */
	public static String getServerUrl(Service service){
	    boolean empty = service == null || TextUtils.isEmpty(service.getServerUrl());
	    return empty? sServiceUrl : service.getServerUrl();
	}
	
	public static void restoreProductiveServer(){
        setCurrentServer("Productive");
	}
	
	/**
	 * The array is sized to the map, and its order follows `HashMap` iteration, which is
	 * unspecified.
	 */
	public static String[] getServers(){
	    String[] result = new String[sServerList.size()];
	    int index = 0;
	    for (String key : sServerList.keySet()) {
            result[index++] = key;
        }
	    return result;
	}
	
	private String mRequestType;
	private String mRequestBody = "";
	private boolean mUseXmlNode;
	/**
	 * When true, `getRequestBody` prefixes the body with an authentication block built from the
	 * service.
	 */
	private boolean mAppendAuthInfo = true;
	/**
	 * Chooses between the template with the `client-info` block and the bare envelope.
	 */
	private boolean mAppendClientInfo = true;
	
	private Element mResponseElement;
	private XmlNode mResponseNode;
	
	private int mResponseErrorCode;
	private String mResponseErrorMessage;
	
	/**
	 * Static, so commands from every instance and request gather here until something removes
	 * them; both parsing paths append to it.
	 */
	private static final List<NDCommand> mCommands = new LinkedList<NDCommand>();
	
	public static class NDCommand {
		/**
		 * Values must match the `name` attribute exactly, because both parsers use `valueOf`,
		 * which throws `IllegalArgumentException` on an unknown name.
		 */
		public static enum Type { Alert, reload_catalog, ReloadCatalog, Action }
		
		public Type Name;
		public String Data;
	}
	
	/**
	 * Carries the server's numeric error code; `getMessage` returns the server text, which is null
	 * when the response had no `error-message`.
	 */
	public static class ResponseException extends Exception {
		private static final long serialVersionUID = -8076145540163767885L;
		
		private final int mResponseErrorCode;
		private final String mResponseErrorMessage;
		
		public ResponseException(final int code, final String message) {
			mResponseErrorCode = code;
			mResponseErrorMessage = message;
		}
		
		public int getResponseErrorCode() {
			return mResponseErrorCode;
		}
		
		@Override
		public String getMessage() {
			return mResponseErrorMessage;
		}
	}
	
	public static class InvalidResponseException extends Exception { private static final long serialVersionUID = 9043270468169466092L; }
	
	/**
	 * The client-info branch is formatted twice. Here the eleven client fields are filled, and
	 * `%%s` becomes `%s`, leaving two placeholders that `sendRequest` and `getRequestHash` fill
	 * with the type and body. The values pass through `escapeFormat`, so a model such as `50%`
	 * becomes `50%%` here and comes out as `50%` after the second format.
	 */
	private String getRequestTemplate() {

		String serviceName = GApp.sInstance.getGeneralInfo().getServiceName();
				
		return mAppendClientInfo ? String.format("" +
				"<?xml version='1.0' encoding='UTF-8'?>" +
				"<nd version='1.0'>" +
				"<client-info>" +
				"<software>PRAndroid</software>" +
				"<version>%s</version>" +
				"<app-version>%s</app-version>" +
				"<client-type>PC</client-type>" +
				"<client-subtype>Tablet</client-subtype>" +
				"<system-manufacturer>%s</system-manufacturer>" +
				"<system-model>%s</system-model>" +
				"<installkey1>%s</installkey1>" +
				"<client-locale-language>%s</client-locale-language>" +
				"<client-locale-country>%s</client-locale-country>" +
				"<client-locale-variant>%s</client-locale-variant>" +
				"<application-id>%s</application-id>" +
				"<default-service-name>%s</default-service-name>" +
				"<device-token>%s</device-token>" +
				"</client-info>" +
				"<request id='0' type='%%s'>%%s</request>" +
				"</nd>",
				escapeFormat(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getCodeVersion())),
				escapeFormat(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getAppVersion())),
				escapeFormat(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getSystemManufacturer())),
				escapeFormat(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getSystemModel())),
				escapeFormat(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getAffiliation())),
				escapeFormat(XmlHelper.XmlEncode(Language.convertIsoJava2Net(Locale.getDefault().getLanguage()))),
				escapeFormat(XmlHelper.XmlEncode(Locale.getDefault().getCountry())),
				escapeFormat(XmlHelper.XmlEncode(Locale.getDefault().getVariant())),
				escapeFormat(XmlHelper.XmlEncode(GApp.sInstance.getPackageName())),
				escapeFormat(XmlHelper.XmlEncode(serviceName)),
				escapeFormat(XmlHelper.XmlEncode(GApp.sInstance.getUserSettings().getPushId()))
			) :
			"<?xml version='1.0' encoding='UTF-8'?>" +
			"<nd version='1.0'>" +
			"<request id='0' type='%s'>%s</request>" +
			"</nd>";
	}
	
	/**
	 * Doubles every percent sign so the value survives a later `String.format`; null is returned
	 * unchanged.
	 */
	private static String escapeFormat(String value) {
		return value == null ? null : value.replace("%", "%%");
	}
	
	public HttpRequestHelper(String type) {
		this(type, false, false);
	}
	
	public HttpRequestHelper(String type, boolean externalErrorHandling) {
		this(type, externalErrorHandling, false);
	}
	
	/**
	 * An empty or null type throws. In `XmlNode` mode only an empty tree is prepared. In SAX mode,
	 * listeners for `command` and `response` are registered now because `Xml.parse` later drives
	 * them.
	 */
	public HttpRequestHelper(String type, boolean externalErrorHandling, boolean bUseXmlNode) {
		if (TextUtils.isEmpty(type)) {
			throw new NullPointerException();
		}
		mRequestType = type;
		mUseXmlNode = bUseXmlNode;
		if (mUseXmlNode) {
			mRootNode = new XmlNode();
		} else {		
			mRootElement = new RootElement("nd");
			
			final Element cmdNode = mRootElement.getChild("command");
			
			// Holds the command opened by the latest `command` start tag, so the following `data`
			// end tag fills that same command.
			final NDWrapper<NDCommand> wrapper = new NDWrapper<NDCommand>();
			cmdNode.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					wrapper.value = new NDCommand();
					wrapper.value.Name = NDCommand.Type.valueOf(attributes.getValue("name"));
					mCommands.add(wrapper.value);
				}
			});
			final Element cmdData = cmdNode.getChild("data");
			cmdData.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					wrapper.value.Data = body;
				}
			});
			
			// Exposed so callers can attach listeners for their own response children before
			// `sendRequest` parses.
			mResponseElement = mRootElement.getChild("response");
			
			// With external error handling, nothing in SAX mode sets `mResponseErrorCode`. It
			// stays 0, so `sendRequest` throws no `ResponseException` and the caller must read
			// errors itself.
			if (!externalErrorHandling) {
				mResponseElement.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// Reset at each `response` start so an error from an earlier request on
						// this instance is not carried over.
						mResponseErrorCode = 0;
						mResponseErrorMessage = null;
					}
				});
				
				mResponseElement.getChild("error-code").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Non-numeric text makes `parseInt` throw `NumberFormatException` out of
						// parsing.
						mResponseErrorCode = Integer.parseInt(body);
					}
				});
				
				mResponseElement.getChild("error-message").setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						mResponseErrorMessage = body;
					}
				});
			}
		}
	}
	
	public String getRequestType() {
		return mRequestType;
	}
	
	public HttpRequestHelper setRequestBody(String body) {
		mRequestBody = body;
		return this;
	}
	
	/**
	 * Wraps the body in the authentication block once and turns off automatic appending, so
	 * `getRequestBody` does not add a second block.
	 */
	public HttpRequestHelper setExtendedAuthRequestBody(Service service, String body) {
		mAppendAuthInfo = false;
		mRequestBody = buildAuthInfo(service, body);
		return this;
	}
	
	/**
	 * Each entry becomes `<key>value</key>` in `keySet` order. For example, key `id` with value
	 * `5` gives `<id>5</id>`. The value goes through `%s`, so null becomes the text `null`, and
	 * keys are inserted without encoding.
	 */
	public HttpRequestHelper setRequestBody(Bundle params) {
		final StringBuilder builder = new StringBuilder();
		for (String key : params.keySet()) {
			builder.append(String.format("<%1$s>%2$s</%1$s>", key, XmlHelper.XmlEncode(String.format("%s", params.get(key)))));
		}
		mRequestBody = builder.toString();
		return this;
	}
	
	public HttpRequestHelper setAppendAuthInfo(boolean appendAuthInfo) {
		mAppendAuthInfo = appendAuthInfo;
		return this;
	}
	
	public HttpRequestHelper setAppendClientInfo(boolean appendClientInfo) {
		mAppendClientInfo = appendClientInfo;
		return this;
	}
	
	public Element getResponseElement() {
		return mResponseElement;
	}

	public XmlNode getResponseNode() {
		return mResponseNode;
	}

	public static List<NDCommand> getCommands() {
		return mCommands;
	}
	
	/**
	 * CRC32 of the global URL plus the fully formatted request. Identical type, body,
	 * authentication and client info give the same hash, while a change in locale or app version
	 * inside the client info changes it.
	 */
	public String getRequestHash(Service service){
		String requestBody = String.format(getRequestTemplate(), mRequestType, this.getRequestBody(service));
		return FileUtil.computeCRC32(sServiceUrl + requestBody);
	}
	
	/**
	 * Uses the service's own URL or the global one, with the default timeout.
	 */
	public void sendRequest(Service service) throws Exception {
	    sendRequest(service, HttpRequestHelper.getServerUrl(service));
	}
	
    public void sendRequest(Service service, int timeout) throws Exception {
        sendRequest(service, HttpRequestHelper.getServerUrl(service), timeout);
    }
    
    public void sendRequest(Service service, String serverUrl) throws Exception {
        sendRequest(service, serverUrl, CONNECTION_CONNECT_TIMEOUT);
    }
	
	/**
	 * The same timeout applies to both connect and read. Errors reported in the response body are
	 * handled after the connection is closed.
	 */
	public void sendRequest(Service service, String serverUrl, int timeout) throws Exception {

        // Checked before any connection is opened, so offline calls fail fast with `IOException`.
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            throw new IOException("No network connection");
        }
        // Only rejects an invalid service when authentication will be appended; a null service
        // passes.
        if (mAppendAuthInfo && (service != null && !service.isValid())) {
            throw new IllegalArgumentException("Service is not valid");
        }
		URL url;
		// An empty explicit URL falls back to the global URL, not to the service's URL.
		if(TextUtils.isEmpty(serverUrl)){
		    serverUrl = sServiceUrl;
		}
        // Start time for the elapsed milliseconds written to the debug log.
        final long requestTimestamp = System.currentTimeMillis();
		url = new URL(serverUrl);
		
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		try{
			conn = (HttpURLConnection)url.openConnection();
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
		
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			conn.setDoOutput(true);			
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			String requestBody = "";
			// The body is fully written and both streams are closed before `getInputStream`, which
			// completes the exchange; `HttpURLConnection` throws `IOException` there for HTTP
			// error statuses.
			OutputStream os = conn.getOutputStream();
			try{
			    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
			    try{
			        requestBody = String.format(getRequestTemplate(), mRequestType, this.getRequestBody(service));
			        writer.write(requestBody);
			    }finally{
			        writer.close();
			    }
			} finally{
				os.close();
			}	
			
			// the request body carries authentication data, so it is only logged in debug mode
			if (GApp.sInstance.getUserSettings().isDebugMode()) {
				// Logs the full request text; the non-debug branch logs only type and URL.
				Logger.sInstance.log("DeliveryQueue", mRequestType + "@" + serverUrl + " [RQ]:\n" + requestBody );
			} else {
				Logger.sInstance.log("DeliveryQueue", mRequestType + "@" + serverUrl + " [RQ]");
			}
			inputStream = conn.getInputStream();
			
			// Reaching this line means the server answered, so the service is marked reachable and
			// valid; an error code below can mark it invalid again.
			if (service != null) {
				service.updateReachableTime();
				service.setValid(true);
			}

			if (GApp.sInstance.getUserSettings().isDebugMode()) {
				// Debug mode reads the whole reply into a string for logging. `readLine` drops
				// line breaks, so the joined lines are what gets parsed, decoded with the platform
				// default charset rather than the explicit UTF-8 of the other branch.
				final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				String xml;
				try {
					final StringBuilder builder = new StringBuilder();
					
					String line;
					while ((line = br.readLine()) != null) {
						builder.append(line);
					}
					xml = builder.toString();
				} finally {
					if (br != null) br.close();
				}
				// Milliseconds from just before connecting until the reply was fully read.
				long execTime = System.currentTimeMillis() - requestTimestamp;
				if (execTime > 1000)
					Logger.sInstance.log("DeliveryQueue", mRequestType + "@" + serverUrl + "(wc:"+conn.getHeaderFields().get("wc")+") " + execTime + "ms [RS]:\n" + xml);
				else 
					Logger.sInstance.log("DeliveryQueue", mRequestType + "@" + serverUrl +"(wc:"+conn.getHeaderFields().get("wc")+") " + execTime + "ms [RS]:\n" + xml);
				// Both modes parse the same text that was logged.
				if (mUseXmlNode) {
					mRootNode.parse(xml);
					processResponseNode();
				} else {
					Xml.parse(xml, mRootElement.getContentHandler());
				}
			} else {
				if (mUseXmlNode) {
					mRootNode.parse(inputStream);
					processResponseNode();
				} else {
					Xml.parse(inputStream, Xml.Encoding.UTF_8, mRootElement.getContentHandler());
				}
			}
		} finally{
			// Close errors are ignored so cleanup always reaches `disconnect`.
			if (inputStream != null) {
				try {
				    inputStream.close();
				} catch (IOException ignore) {}
				inputStream = null;
			}
			if(conn != null){
				conn.disconnect();
				conn = null;
			}
		}
		// handle the error code reported in the response
		if (mResponseErrorCode != 0) {
			// Non-zero means the parsed response carried an `error-code`.
			Logger.sInstance.e(TAG, mResponseErrorMessage + " (" + mResponseErrorCode + ") on " + mRequestType);
			// These three codes mark the service invalid and force a reachability check before any
			// exception or retry.
			if (service!=null && ((mResponseErrorCode == HttpResponseCodes.WrongActivationNumber) 
                || (mResponseErrorCode == HttpResponseCodes.WrongClientNumber) 
                || (mResponseErrorCode == HttpResponseCodes.UserBlackList))
            ) {
			    service.setValid(false);
			    GApp.sInstance.getServiceReachability().force();
            }
			
			// For a wrong client number, the request is retried after a new device id when the id
			// algorithm is above 5. If the reset returns 5, local data is cleared, the service is
			// deleted and the device re-authorized first. The retry uses `getServerUrl(service)`
			// and the default timeout, not the arguments of this call, and goes through this same
			// path again.
			if (mResponseErrorCode == HttpResponseCodes.WrongClientNumber) {
				Logger.sInstance.e(TAG, "trying new device-id, current = "+GApp.sInstance.getGeneralInfo().getDeviceId());
				if(GApp.sInstance.getGeneralInfo().getDeviceIdAlgorithm()>5){
					int alg = GApp.sInstance.getGeneralInfo().resetDeviceId();
					if(alg ==5){
						DatabaseHelper.clearDatabase();
						DataStorageHelper.clearAll();
						if (service!=null)
						    service.delete(true);
						GApp.sInstance.getDeviceAuthorizationManager().authorize();
					}
					Thread.sleep(500);
					this.sendRequest(service);
					return;
				}
				throw new ResponseException(mResponseErrorCode, mResponseErrorMessage);
			}
			
			// Any other non-zero code becomes a `ResponseException`.
			if (mResponseErrorCode != HttpResponseCodes.WrongClientNumber) {
				throw new ResponseException(mResponseErrorCode, mResponseErrorMessage);
			}
		}
		// Runs only after a successful response; a thrown ResponseException or a retried request
		// skips it here.
		processCommonCommands(service);
	}
	
	/**
	 * Scans only the root's direct children. A `command` needs a `name` attribute and at least one
	 * child, whose value becomes `Data`. A `response` becomes `mResponseNode`, and its error
	 * fields are reset and then read when present.
	 */
	private void processResponseNode() {
		for (XmlNode node : mRootNode.getChildren()) {
			if (node.getName().equals("command")) {
				NDCommand cmd = new HttpRequestHelper.NDCommand();
				cmd.Name = NDCommand.Type.valueOf(node.getAttribute("name"));
				cmd.Data = node.getChild(0).getValue();
				mCommands.add(cmd);
			} else if (node.getName().equals("response")) {
				mResponseNode = node;
				mResponseErrorCode = 0;
				mResponseErrorMessage = null;
				if (mResponseNode.hasChild("error-code")) {
					mResponseErrorCode = Integer.parseInt(mResponseNode.getChild("error-code").getValue());
				}
				if (mResponseNode.hasChild("error-message")) {
					mResponseErrorMessage = mResponseNode.getChild("error-message").getValue();
				}
			}
		}
	}
	
	/**
	 * Iterates over a copy so removing from the shared list cannot disturb the loop. Only the
	 * first reload command is handled and removed; the catalog of this service is updated, and any
	 * other commands stay in the list.
	 */
	private void processCommonCommands(final Service service) {
		if (getCommands().size() == 0) {
			return;
		}
		final List<NDCommand> commands = new LinkedList<NDCommand>(getCommands());
		for (NDCommand cmd : commands) {
			if (cmd.Name == NDCommand.Type.reload_catalog || cmd.Name == NDCommand.Type.ReloadCatalog) {
				Catalog catalog = Catalog.getCatalog(service);
				catalog.update();
				getCommands().remove(cmd);
				break;
			}
		}
	}
	
	/**
	 * Offline and device-account services are deleted first. An offline service also removes
	 * library items whose service name matches. Authorization then runs with the service's URL and
	 * name, and a constraint violation from SQLite is printed and swallowed.
	 */
	private synchronized void fixActivation(Service service) throws Exception {
		boolean isOffline = service.isOffline();
		if (isOffline || service.isDeviceAccount()) {
            service.delete(true);
        }
		
		if (isOffline) {
		    String name = service.getName();
			if (!TextUtils.isEmpty(name)) {
				List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
				for (MyLibraryItem item : items) {
					if (name.equals(item.getServiceName())) {
						item.delete();
					}
				}
			}
		}
		try {
		    GApp.sInstance.getDeviceAuthorizationManager().authorize(service.getServerUrl(),service.getName());
		}catch (SQLiteConstraintException e){
		    e.printStackTrace();
		}
	}
	
	/**
	 * `Locale.US` keeps the `%d` client number in ASCII digits. Name and user name are
	 * XML-encoded; the activation number and `requestBody` are inserted as given, with the body
	 * placed inside `authentication`.
	 */
	private String buildAuthInfo(Service service, final String requestBody) {
		return String.format(Locale.US,
				"<service-name>%s</service-name>" +
				"<authentication>" +
				"<user-name>%s</user-name>" +
				"<activation-number>%s</activation-number>" +
				"<client-number>%d</client-number>" +
				"%s" +
				"</authentication>",
				XmlHelper.XmlEncode(service.getName()),
				XmlHelper.XmlEncode(service.getUserName()),
				service.getActivationNumber(),
				GApp.sInstance.getGeneralInfo().getClientNumber(),
				requestBody
				);
	}
	
	/**
	 * With appending off, the body is returned as set. With appending on, the authentication block
	 * is prepended unless the service is null.
	 */
	private String getRequestBody(Service service) {
		if (!mAppendAuthInfo) {
			return mRequestBody;
		} else {
			return service == null ? mRequestBody : buildAuthInfo(service, "") + mRequestBody;
		}
	}
	
	/**
	 * Failures while opening the connection propagate, but read and parse errors inside the try
	 * are printed and swallowed. The handler may therefore have seen only part of the document
	 * with no exception reaching the caller.
	 */
	public static void getContent(final String url, final ContentHandler handler) throws Exception {

		HttpURLConnection con = createGETConnection(url);		

		
		InputStream inputStream = null;
		try {
			inputStream = con.getInputStream();

			if (GApp.sInstance.getUserSettings().isDebugMode()) {
				final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				String xml;
				final StringBuilder builder = new StringBuilder();
				
				String line;
				while ((line = br.readLine()) != null) {
					builder.append(line);
				}
				xml = builder.toString();
				Logger.sInstance.d("DeliveryQueue", url + "->\n" + xml);
				Xml.parse(xml, handler);
			} else {
				Xml.parse(inputStream, Xml.Encoding.UTF_8, handler);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignore) {}
			}
			
			if (con != null) {
				con.disconnect();
			}
		}
	}
	
	/**
	 * Uses the same 30-second value for connect and read timeouts.
	 */
	private static HttpURLConnection createGETConnection(final String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setInstanceFollowRedirects(true);
		con.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
		con.setReadTimeout(CONNECTION_CONNECT_TIMEOUT);
		con.setRequestMethod("GET");
		return con;
	}
	
	/**
	 * Returns the body only for HTTP 200; any other status or any `Throwable` gives null.
	 */
	public static String getContentAsString(String url) {
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		String result = null;
		try{
			conn = createGETConnection(url);
			
		    int responseCode  = conn.getResponseCode();
		    if ( responseCode == HttpURLConnection.HTTP_OK){
		        inputStream = conn.getInputStream();
		        result = FileUtil.readStream(inputStream).toString();
		    }
		}catch(Throwable t){
			t.printStackTrace();
		}finally {
			FileUtil.closeStream(inputStream);
			if(conn!=null){
				conn.disconnect();
			}
		}		
		
		return result;
	}

	/**
	 * True only for HTTP 200 when `streamToFile` returned without throwing; any failure is printed
	 * and gives false.
	 */
	public static boolean downloadContent(String url, File file) {
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		boolean result = false;
		try{
			conn = createGETConnection(url);
			
		    int responseCode  = conn.getResponseCode();
		    if ( responseCode == HttpURLConnection.HTTP_OK ) {
		    	inputStream = conn.getInputStream();
		        FileUtil.streamToFile(inputStream, file.getAbsolutePath());
		        result = true;
		    }
		}catch(Throwable t){
			t.printStackTrace();
		}finally {
			FileUtil.closeStream(inputStream);
			if(conn!=null){
				conn.disconnect();
			}
		}
		
		return result;
	}
}
