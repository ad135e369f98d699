/*
 * Posts form parameters over the phone's HttpConnection and returns the reply as an HttpResponse.
 * A failed connection becomes AppException 85, unless cancel was called from another thread: then
 * post returns what it has, and the caller sees isCancelled() and gives up quietly.
 */
package app.net;

import app.AppException;
import app.task.Item2;
import app.task.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {

	private volatile boolean cancelled = false;
	private HttpConnection connection = null;
	private OutputStream output = null;
	private InputStream input = null;

	/**
	 * The home server as host:port, the MSE setting.
	 */
	public static String getServer() {
		return AppSettings.instance.getSetting("MSE");
	}

	/**
	 * The flag, passed only by the /x/l post, changes nothing.
	 */
	public final HttpResponse post(String url, Vector params, Vector headers, boolean flag)
			throws AppException {
		return post(url, params, headers);
	}

	/**
	 * params and headers are Item2 lists and may be null. params go out as the form-encoded UTF-8
	 * body, headers as request properties.
	 */
	public final HttpResponse post(String url, Vector params, Vector headers) throws AppException {
		HttpResponse response = new HttpResponse();
		try {
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			for (int i = 0; headers != null && i < headers.size(); i++) {
				Item2 header = (Item2) headers.elementAt(i);
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			output = connection.openOutputStream();
			output.write(TextUtil.toUtf8Bytes(joinParams(params)));
			output.close();
			response.statusCode = connection.getResponseCode();
			String key;
			for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++) {
				response.addHeader(key, connection.getHeaderField(i));
			}
			readBody(response);
		} catch (IOException e) {
			if (!cancelled) {
				throw new AppException(85);
			}
		} catch (RuntimeException e) {
			// cancel closes the connection under this thread's feet, which may fail in any way.
			if (!cancelled) {
				throw e;
			}
		} finally {
			closeAll();
		}
		return response;
	}

	private void readBody(HttpResponse response) throws IOException {
		try {
			input = connection.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			while ((n = input.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			response.body.append(TextUtil.fromUtf8(bytes.toByteArray()));
		} catch (IOException e) {
			// The platform may refuse the body of an error status; the status is the answer then.
			if (response.statusCode < 400) {
				throw e;
			}
		}
	}

	/**
	 * Gives key=value pairs joined by '&', each value escaped by Item2.getEscapedValue; a null value
	 * is sent empty.
	 */
	private static String joinParams(Vector params) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; params != null && i < params.size(); i++) {
			Item2 param = (Item2) params.elementAt(i);
			if (i > 0) {
				sb.append('&');
			}
			sb.append(param.getKey()).append('=');
			if (param.getValue() != null) {
				sb.append(param.getEscapedValue());
			}
		}
		return sb.toString();
	}

	private void closeAll() {
		try { if (input != null) input.close(); } catch (Throwable t) { }
		try { if (output != null) output.close(); } catch (Throwable t) { }
		try { if (connection != null) connection.close(); } catch (Throwable t) { }
		input = null;
		output = null;
		connection = null;
	}

	/**
	 * Marks this client cancelled and closes whatever post has open, so a blocked post returns.
	 */
	public final void cancel() {
		cancelled = true;
		closeAll();
	}

	public final boolean isCancelled() {
		return cancelled;
	}
}
