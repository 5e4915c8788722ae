/*
 * Runs one static scenario method of LocalProviderTest, chosen by name, inside a child JVM and
 * reports its outcome through the child's exit status. The parent side (run) writes the registry
 * entry and starts the child with an extended PATH and REGISTRY_DIR. It waits up to a minute and
 * asserts exit code 0, showing the child's captured output on failure. The child side (main)
 * creates the provider, waits for the created event, attaches itself as listener and then invokes
 * the scenario. Every listener callback turns its event into a one-line string in a shared list,
 * which expect polls under the object's monitor.
 */
package com.sec.allshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sec.allshare.local.ClientInfo;
import com.sec.allshare.local.ILocalProviderEventListener;
import com.sec.allshare.local.LocalProvider;
import com.sec.allshare.local.MediaUpdateInfo;
import com.sec.allshare.local.ScanningInfo;
import com.sec.allshare.local.UploadInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one scenario of LocalProviderTest in a child JVM connected to the DMS service stand-in: ServiceConnector finds
 * the service with `reg query`, so the child runs with stubs/bin first on PATH and a registry that names the folder of
 * JNIInterface.dll as the service's install folder. The child records every event it gets, as text.
 */
public class DmsRun implements ServiceConnector.IServiceConnectEventListener, ILocalProviderEventListener {
	/**
	 * The scenario's working folder, passed as the child's second argument; scenarios create their
	 * media under it.
	 */
	public final File dir;
	/**
	 * Appended to by record and emptied by clear, both under this object's monitor, which expect
	 * also holds while it reads the list.
	 */
	public final List<String> events = new ArrayList<String>();
	/**
	 * Set by onCreated before its event is recorded, so main sees it set once expect("created
	 * ENABLED") returns.
	 */
	public ServiceProvider service;
	public LocalProvider local;

	private DmsRun(File dir) {
		this.dir = dir;
	}

	public static void run(String scenario, File dir) throws Exception {
		File registry = new File(dir, "registry");
		register(registry);
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), DmsRun.class.getName(), scenario, dir.getAbsolutePath());
		// stubs/bin is resolved against this JVM's working folder and put first, so the child
		// looks up commands there before the inherited PATH.
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		// The same REGISTRY_DIR that register passes to the reg command, so the child sees the
		// entry written just before.
		pb.environment().put("REGISTRY_DIR", registry.getAbsolutePath());
		File out = new File(dir, scenario + ".out");
		// stdout and stderr go together into dir/<scenario>.out, which becomes the assertion
		// message if the exit code is not 0.
		pb.redirectErrorStream(true).redirectOutput(out);
		Process child = pb.start();
		// After 60 seconds the child is killed and then waited for, so exitValue below reads a
		// finished process instead of throwing IllegalThreadStateException.
		if (!child.waitFor(60, TimeUnit.SECONDS)) {
			child.destroyForcibly().waitFor();
		}
		assertEquals(0, child.exitValue(), Files.readString(out.toPath()));
	}

	/** Names the folder of JNIInterface.dll as the service's install folder in the registry kept in that folder. */
	static void register(File registry) throws Exception {
		// The whole java.library.path is taken as one folder and given a trailing separator before
		// being stored as INSTALLDIR.
		String install = new File(System.getProperty("java.library.path")).getAbsolutePath() + File.separator;
		ProcessBuilder reg = new ProcessBuilder("stubs/bin/reg", "add", "HKLM\\SOFTWARE\\Samsung\\DMSASF", "/v", "INSTALLDIR",
				"/t", "REG_SZ", "/d", install).inheritIO();
		// The registry folder is handed to the reg command through the environment, the same way
		// run hands it to the child.
		reg.environment().put("REGISTRY_DIR", registry.getAbsolutePath());
		assertEquals(0, reg.start().waitFor());
	}

	/**
	 * args[0] is the scenario method name and args[1] the working folder. Any failure prints its
	 * stack trace and the events received so far to stdout, which run captures, and exits with 1;
	 * success exits with 0.
	 */
	public static void main(String[] args) throws Exception {
		DmsRun dms = new DmsRun(new File(args[1]));
		try {
			ServiceConnector.createServiceProvider(dms);
			dms.expect("created ENABLED");
			dms.local = dms.service.getLocalProvider();
			dms.local.setListener(dms);
			// Reflection wraps a scenario's own failure in InvocationTargetException, which the
			// catch unwraps so the printed trace is the assertion itself.
			LocalProviderTest.class.getDeclaredMethod(args[0], DmsRun.class).invoke(null, dms);
		} catch (Throwable e) {
			(e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace(System.out);
			System.out.println("events: " + dms.events);
			System.exit(1);
		}
		// An explicit exit ends the JVM even if threads left by the connection are still running.
		System.exit(0);
	}

	/** Waits until the event has been received. */
	public synchronized void expect(String event) throws InterruptedException {
		// Checks the whole list, so an event recorded before the call also satisfies it; call
		// clear first to wait only for later ones. wait(100) releases the lock so callbacks can
		// record, and the 10-second deadline ends the loop even without notifications.
		long end = System.currentTimeMillis() + 10000;
		while (!events.contains(event) && System.currentTimeMillis() < end) {
			wait(100);
		}
		assertTrue(events.contains(event), "no event " + event + " in " + events);
	}

	public synchronized void clear() {
		events.clear();
	}

	private synchronized void record(String event) {
		events.add(event);
		// Wakes any waiting expect so it rechecks at once instead of after its 100 ms timeout.
		notifyAll();
	}

	public void onCreated(ServiceProvider provider, ServiceConnector.ServiceState state) {
		service = provider;
		record("created " + state);
	}

	public void onDeleted(ServiceProvider provider) {
		// Records only whether a provider was passed, giving "deleted true" or "deleted false".
		record("deleted " + (provider != null));
	}

	public void onStarted() {
		record("started");
	}

	public void onStopped() {
		record("stopped");
	}

	public void onFriendlyNameChanged(String name) {
		record("friendlyName " + name);
	}

	private void client(String event, ClientInfo c) {
		record(event + " " + c.getAddress() + " " + c.isAllowed());
	}

	public void onNewClientAccessed(ClientInfo c) {
		client("newClient", c);
	}

	public void onClientInfoChanged(ClientInfo c) {
		client("clientChanged", c);
	}

	public void onClientAllowed(ClientInfo c) {
		client("clientAllowed", c);
	}

	public void onClientDenied(ClientInfo c) {
		client("clientDenied", c);
	}

	private void scan(String event, ScanningInfo s) {
		// Scanned count over total, then the folder, e.g. "scanCompleted 3/3 <folder>" or
		// "scanStarted 0/1 <folder>".
		record(event + " " + s.getScanCount() + "/" + s.getTotalFileNumber() + " " + s.getFolderPath());
	}

	public void onScanningStarted(ScanningInfo s) {
		scan("scanStarted", s);
	}

	public void onScanningProgressChanged(ScanningInfo s) {
		scan("scanProgress", s);
	}

	public void onScanningCompleted(ScanningInfo s) {
		scan("scanCompleted", s);
	}

	public void onShareFolderAdded(String path) {
		record("folderAdded " + path);
	}

	public void onShareFolderRemoved(String path) {
		record("folderRemoved " + path);
	}

	private void upload(String event, UploadInfo u) {
		// For a five-byte image upload this gives "uploadCompleted ITEM_IMAGE COMPLETED 5/5
		// <folder>/photo.jpg".
		record(event + " " + u.getMediaType() + " " + u.getUploadState() + " " + u.getUploadSize() + "/" + u.getTotalSize()
				+ " " + u.getFilepath());
	}

	public void onUploadStarted(UploadInfo u) {
		upload("uploadStarted", u);
	}

	public void onUploadProgressChanged(UploadInfo u) {
		upload("uploadProgress", u);
	}

	public void onUploadCompleted(UploadInfo u) {
		upload("uploadCompleted", u);
	}

	public void onUploadInterupted(UploadInfo u) {
		// The event text keeps the listener method's spelling, so scenarios must expect
		// "uploadInterupted".
		upload("uploadInterupted", u);
	}

	public void onUploadFolderChanged(UploadInfo u) {
		// Carries only the media type and folder, with no state or sizes.
		record("uploadFolderChanged " + u.getMediaType() + " " + u.getFilepath());
	}

	private void media(String event, MediaUpdateInfo m) {
		// Type and file path, e.g. "mediaAdded ITEM_IMAGE <folder>/d.jpg".
		record(event + " " + m.getMediaType() + " " + m.getFilepath());
	}

	public void onMediaAdded(MediaUpdateInfo m) {
		media("mediaAdded", m);
	}

	public void onMediaRemoved(MediaUpdateInfo m) {
		media("mediaRemoved", m);
	}

	public void onMediaUpdated(MediaUpdateInfo m) {
		media("mediaUpdated", m);
	}
}
