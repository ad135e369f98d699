/*
 * The app's settings and shared state, reached through the static instance that BaseMidlet
 * creates. Variables and typed-value suggestions live in the PersistentStore, each under its own
 * key behind a prefix ("var:" and "pax:") so they never meet other store keys. It also reads jar
 * resources, keeps the service index (cached, keyed by service name) with the stored service
 * definitions, and moves a record index with its stored values to and from the server
 * (/s/u upload, /s/d download) on a TaskRunner thread.
 */
package app.net;

import app.AppException;
import app.BaseMidlet;
import app.HelpText;
import app.section.DelimitedRecord;
import app.section.RecordFile;
import app.section.RecordIndex;
import app.task.Item2;
import app.task.LineReader;
import app.task.TaskRunner;
import app.task.TextUtil;
import store.PersistentStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

public final class AppSettings {

	public static AppSettings instance = null;

	// Store key prefixes; PersistentStore's index forbids '#' and newlines in keys.
	private static final String VAR_PREFIX = "var:";
	private static final String SUGGESTION_PREFIX = "pax:";
	private static final String SERVICE_INDEX = "ServiceIndex";

	private RecordIndex serviceIndex = null;

	// What the running transfer moves: set by startUpload/startDownload, used by finishTask.
	private boolean uploading = false;
	private Displayable transferScreen = null;
	private RecordIndex transferIndex = null;
	private String transferName = null;

	/*
	 * Variables
	 */

	public static void putVar(String k, String v) throws AppException {
		PersistentStore.getInstance().put(VAR_PREFIX + k, v);
	}

	/**
	 * The variable's value, or "" when it is unset.
	 */
	public final String getSetting(String k) {
		return PersistentStore.getInstance().get(VAR_PREFIX + k);
	}

	public final long getLong(String k) {
		try {
			return Long.parseLong(getSetting(k).trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public final int getInt(String k) {
		try {
			return Integer.parseInt(getSetting(k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public final boolean getBoolean(String k) {
		return getSetting(k).equals("true");
	}

	public final String getLastUpdate() {
		return getSetting("IOTA-Last-Update");
	}

	public final void setLastUpdate(String stamp) throws AppException {
		putVar("IOTA-Last-Update", stamp);
	}

	public final void resetUpdateState() throws AppException {
		putVar("IOTA-Require-Update", "false");
		putVar("NoMoreUpdate", "false");
	}

	/*
	 * Suggestions: per key, the values typed so far, newest first, one a line
	 */

	public static void addSuggestion(Item2 data) {
		try {
			String value = data.getValue();
			// A blank value, or one spanning lines, cannot be offered as a one-line suggestion.
			if (value == null || (value = value.trim()).length() == 0 || value.indexOf('\n') >= 0) {
				return;
			}
			StringBuffer list = new StringBuffer(value);
			LineReader old = new LineReader(PersistentStore.getInstance().get(SUGGESTION_PREFIX + data.getKey()));
			String line;
			while ((line = old.readLine()) != null) {
				if (!line.equals(value)) {
					list.append('\n').append(line);
				}
			}
			PersistentStore.getInstance().put(SUGGESTION_PREFIX + data.getKey(), list.toString());
		} catch (Throwable t) {
			// A suggestion that cannot be stored is simply not offered later.
		}
	}

	/**
	 * The newline-separated suggestions for key, or null when there are none.
	 */
	public static String getSuggestions(String key) {
		String list = PersistentStore.getInstance().get(SUGGESTION_PREFIX + key);
		return list.length() > 0 ? list : null;
	}

	/*
	 * Resources
	 */

	/**
	 * The jar resource at path as UTF-8 text; a missing or unreadable one is AppException 84.
	 */
	public final String readResource(String path) throws AppException {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new AppException(84);
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return TextUtil.fromUtf8(bytes.toByteArray());
		} catch (IOException e) {
			throw new AppException(84);
		} finally {
			try { in.close(); } catch (IOException e) { }
		}
	}

	/*
	 * Services: the index lines are id#name#type#, keyed by name (field 1)
	 */

	public final RecordIndex getServiceIndex() {
		if (serviceIndex == null) {
			serviceIndex = PersistentStore.openIndex(SERVICE_INDEX, 1);
		}
		return serviceIndex;
	}

	/**
	 * Drops the cached index, so the next getServiceIndex reads the stored one again.
	 */
	public final void clearServiceIndex() {
		serviceIndex = null;
	}

	/**
	 * Adds record to the index and stores the index; a listed service called name goes first, so
	 * captions stay unique.
	 */
	public final void insertService(DelimitedRecord record, String name) throws AppException {
		RecordIndex index = getServiceIndex();
		DelimitedRecord old = (DelimitedRecord) index.getByKey().remove(name);
		if (old != null) {
			index.removeElement(old);
			if (index.getByTag().get(old.fieldAt(0)) == old) {
				index.getByTag().remove(old.fieldAt(0));
			}
		}
		index.addElement(record);
		PersistentStore.getInstance().put(SERVICE_INDEX, index.toString());
	}

	/**
	 * Removes the stored definition of every listed service and stores an empty index.
	 */
	public final void removeAllServices() throws AppException {
		PersistentStore store = PersistentStore.getInstance();
		RecordIndex index = getServiceIndex();
		for (int i = 0; i < index.size(); i++) {
			store.remove(((DelimitedRecord) index.elementAt(i)).fieldAt(0));
		}
		store.put(SERVICE_INDEX, "");
		clearServiceIndex();
	}

	/**
	 * The stored definition of service id, parsed; AppException 87 when none is stored.
	 */
	public final RecordFile getService(String id) throws AppException {
		String text = PersistentStore.getInstance().get(id);
		if (text.length() == 0) {
			throw new AppException(87);
		}
		return RecordFile.parse(text);
	}

	/*
	 * Upload and download of a record index with the values stored under its records' keys
	 */

	public final void startUpload(Displayable screen, RecordIndex index, String name) {
		startTransfer(true, screen, index, name);
	}

	public final void startDownload(Displayable screen, RecordIndex index, String name) {
		startTransfer(false, screen, index, name);
	}

	private void startTransfer(boolean up, Displayable screen, RecordIndex index, String name) {
		uploading = up;
		transferScreen = screen;
		transferIndex = index;
		transferName = name;
		BaseMidlet.instance.showWait();
		new TaskRunner(screen, 3).start();
	}

	/**
	 * Runs the transfer set up by startUpload or startDownload, on the TaskRunner's thread. A reply
	 * other than 200 is AppException 83.
	 */
	public final void finishTask() throws AppException {
		PersistentStore store = PersistentStore.getInstance();
		Vector params = new Vector();
		params.addElement(new Item2("name", transferName));
		if (uploading) {
			// Each record goes as paramN (its line) with valueN (the text stored under its key).
			int n = transferIndex.size();
			params.addElement(new Item2("index", Integer.toString(n)));
			for (int i = 0; i < n; i++) {
				DelimitedRecord record = (DelimitedRecord) transferIndex.elementAt(i);
				params.addElement(new Item2("param" + (i + 1), record.toString()));
				params.addElement(new Item2("value" + (i + 1), store.get(record.fieldAt(0))));
			}
			post("/s/u", params);
			BaseMidlet.instance.showInfo(HelpText.getLine(86), transferScreen);
		} else {
			storeDownload(post("/s/d", params).body.toString());
			clearServiceIndex();
			// The list screen that started this is stale; it is rebuilt when opened again.
			BaseMidlet.instance.showInfo(HelpText.getLine(86), BaseMidlet.instance.getCurrent());
		}
	}

	private static HttpResponse post(String path, Vector params) throws AppException {
		HttpResponse response = new HttpClient().post("http://" + HttpClient.getServer() + path, params, null);
		if (response.statusCode != HttpConnection.HTTP_OK) {
			throw new AppException(83);
		}
		return response;
	}

	/**
	 * body is index##value1##value2##..., the values in the order of the index records, the last
	 * "##" optional. Values go under their records' field 0, then the index text under the name.
	 */
	private void storeDownload(String body) throws AppException {
		PersistentStore store = PersistentStore.getInstance();
		int end = body.indexOf("##");
		String indexText = end < 0 ? body : body.substring(0, end);
		RecordIndex index = new RecordIndex();
		RecordFile.loadInto(index, indexText);
		for (int i = 0; i < index.size() && end >= 0; i++) {
			int start = end + 2;
			end = body.indexOf("##", start);
			String value = (end < 0 ? body.substring(start) : body.substring(start, end)).trim();
			// Past the last "##" only a blank tail is left: no more values.
			if (end < 0 && value.length() == 0) {
				break;
			}
			store.put(((DelimitedRecord) index.elementAt(i)).fieldAt(0), value);
		}
		store.put(transferName, indexText);
	}
}
