/*
 * Runs the local DMS service end to end against a folder given as the argument, after writing four
 * small files into it. Connector callbacks and a proxy listener both push event names into one
 * queue. main calls await after each step so the next call runs only once the service reports the
 * previous one done: start, scan, client access, stop and delete. It prints names, share lists,
 * search results and HTTP status codes along the way.
 */
package com.sec.allshare;

import com.sec.allshare.local.ClientInfo;
import com.sec.allshare.local.ILocalProviderEventListener;
import com.sec.allshare.local.LocalProvider;
import com.sec.allshare.local.MediaUpdateInfo;
import com.sec.allshare.local.ScanningInfo;
import com.sec.allshare.local.SearchCriteria;
import com.sec.allshare.local.SortCriteria;
import com.sec.allshare.local.UploadInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** README's example: the AllShare library driving the local DMS service (arg: a folder to share). */
public class AllShareExample {
	/**
	 * Every callback name lands here, and await consumes it.
	 */
	static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Set by onCreated and read only after await("onCreated") has seen that event.
	 */
	static ServiceProvider service;

	public static void main(String[] args) throws Exception {
		File media = new File(args[0]).getAbsoluteFile();
		new File(media, "uploads").mkdirs();
		for (String name : new String[] { "beach.jpg", "holiday.jpg", "song.mp3", "notes.txt" }) {
			// Each file's content is just its own name; the files only need to exist for the scan.
			Files.writeString(new File(media, name).toPath(), name);
		}
		ServiceConnector.createServiceProvider(new ServiceConnector.IServiceConnectEventListener() {
			public void onCreated(ServiceProvider provider, ServiceConnector.ServiceState state) {
				service = provider;
				event("onCreated", state);
			}

			public void onDeleted(ServiceProvider provider) {
				event("onDeleted", provider);
			}
		});
		await("onCreated");
		LocalProvider dms = service.getLocalProvider();
		// The proxy turns every listener method into event(method name, first argument) and
		// returns null.
		dms.setListener((ILocalProviderEventListener) Proxy.newProxyInstance(AllShareExample.class.getClassLoader(),
				new Class<?>[] { ILocalProviderEventListener.class },
				(proxy, method, a) -> event(method.getName(), a == null ? null : a[0])));
		dms.start();
		await("onStarted");
		dms.setFriendlyName("Living room PC");
		System.out.println("name " + dms.getFriendlyName() + ", UDN " + dms.getDeviceUDN() + ", id " + dms.getDeviceID());
		dms.addShareFolder(media.getPath());
		// Waits for the scan so that browse and search see the new files.
		await("onScanningCompleted");
		System.out.println("shared " + dms.getShareFolderList() + ", children " + dms.browseChildren(media.getPath()));
		System.out.println("images by title " + dms.searchMedia(new SearchCriteria.Builder(MediaType.ITEM_IMAGE).build(),
				new SortCriteria.Builder().setCap(SortCriteria.SortCap.TITLE).setOrder(SortCriteria.SortOrder.ASCENDING).build()));
		System.out.println("search 'beach' " + dms.searchMedia(new SearchCriteria.Builder(MediaType.ITEM_IMAGE)
				.setKeyword("beach").build(), new SortCriteria.Builder().build()));
		dms.setUploadFolder(MediaType.ITEM_IMAGE, new File(media, "uploads").getPath());
		System.out.println("image upload folder " + dms.getUploadFolder(MediaType.ITEM_IMAGE));
		String url = "http://127.0.0.1:9197" + media + "/beach.jpg";
		// This first request is what raises onNewClientAccessed, awaited below.
		System.out.println("client GET -> " + get(url));
		await("onNewClientAccessed");
		// get(0) throws if the client list is still empty.
		ClientInfo client = dms.getClientList().get(0);
		// The status is printed after allowing, for comparison with the first request.
		System.out.println("allow " + client.getAddress() + " -> " + dms.allowClient(client) + ", client GET -> " + get(url));
		dms.denyClient(client);
		System.out.println("deny " + client.getAddress() + ", client GET -> " + get(url));
		dms.stop();
		await("onStopped");
		// Deleting the provider raises onDeleted on the connector's listener.
		ServiceConnector.deleteServiceProvider(service);
		await("onDeleted");
		// Ends the process even if library threads are still running.
		System.exit(0);
	}

	static Object event(String name, Object arg) {
		// Picks the text by argument type; for example, a ScanningInfo with 3 of 4 files scanned
		// in /srv/media prints "3/4 /srv/media".
		String text = arg instanceof ScanningInfo ? ((ScanningInfo) arg).getScanCount() + "/"
				+ ((ScanningInfo) arg).getTotalFileNumber() + " " + ((ScanningInfo) arg).getFolderPath()
				: arg instanceof ClientInfo ? ((ClientInfo) arg).getAddress() + " allowed=" + ((ClientInfo) arg).isAllowed()
				: arg instanceof MediaUpdateInfo ? ((MediaUpdateInfo) arg).getMediaType() + " " + ((MediaUpdateInfo) arg).getFilepath()
				: arg instanceof UploadInfo ? ((UploadInfo) arg).getMediaType() + " " + ((UploadInfo) arg).getFilepath()
				: arg instanceof ServiceProvider ? "provider" : arg == null ? "" : arg.toString();
		System.out.println("  event " + name + " " + text);
		events.add(name);
		// Returns null so it can serve directly as the proxy's invocation result.
		return null;
	}

	static void await(String name) throws InterruptedException {
		// Events with other names are taken and dropped. Each poll waits up to 10 seconds, so the
		// loop fails only after 10 seconds with no event at all.
		for (String e = ""; !name.equals(e); ) {
			e = events.poll(10, TimeUnit.SECONDS);
			if (e == null) {
				throw new IllegalStateException("no " + name);
			}
		}
	}

	static int get(String url) throws Exception {
		// Only the status code is read; the response body is left unread.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}
}
