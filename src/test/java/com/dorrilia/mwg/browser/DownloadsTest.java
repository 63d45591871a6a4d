/*
 * Tests downloading against an HttpServer on a free loopback port. Every response is sent in two
 * chunks, so the DownloadItem is seen mid-download before it finishes. Each download is started
 * through the tab's DownloadListener and appended to the WebViewManager's shared list, then
 * watched until it finishes and its result toast appears. The DownloadsListActivity rows are then
 * used to open, delete and abort downloads. Setup clears that list first, so rows are numbered
 * from 0 in the order the test started them.
 */
package com.dorrilia.mwg.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.data.DownloadItem;
import com.dorrilia.mwg.manager.WebViewManager;
import com.dorrilia.mwg.ui.activities.DownloadsListActivity;
import com.dorrilia.mwg.ui.activities.MPCBrowserMain;
import com.dorrilia.mwg.util.DownloadStorage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	private HttpServer server;
	/**
	 * Holds the /slow.bin response between its chunks until counted down. Both the test and
	 * tearDown count it down; a second countDown on a latch already at zero does nothing.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private String base;
	private MPCBrowserMain a;
	/**
	 * The list belongs to the WebViewManager singleton and outlives a single test, hence the clear
	 * in setUp.
	 */
	private final List<DownloadItem> downloads = WebViewManager.getInstance().getDownloads();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back when base is built, so parallel runs
		// do not collide.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean slow = exchange.getRequestURI().getPath().equals("/slow.bin");
			if (exchange.getRequestURI().getPath().equals("/missing.bin")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// Declares 65536 bytes, then sends 16384 and 49152 (16384 + 49152 = 65536). A finished
			// download therefore has the whole declared length, and one cut between the chunks
			// shows progress above 0 but below 100.
			exchange.sendResponseHeaders(200, 65536);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[16384]);
			out.flush();
			try {
				if (slow) {
					// Waits at most 10 seconds for the latch, so a test that never releases it
					// still lets the handler end.
					release.await(10, TimeUnit.SECONDS);
				}
				// Writing fails when the client has already dropped the connection, as an aborted
				// download does; the catch lets the exchange still close.
				out.write(new byte[49152]);
			} catch (Exception ignored) {
			}
			exchange.close();
		});
		// A cached pool runs each request on its own thread, so a waiting /slow.bin does not hold
		// back other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The browser refuses to download when storage is not mounted, as TabsTest shows, so this
		// state must be set before any download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		downloads.clear();
		a = Harness.startBrowser();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** The page hands a link to the browser's download listener, as the engine does; waits for the report after "started". */
	private DownloadItem download(String url) throws Exception {
		// Counts toasts first because the wait needs at least two new ones: the "started" toast
		// and the finished or error toast after it.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(Browser.tab(a)).getDownloadListener().onDownloadStart(url, "", "", "", 0);
		// The listener appends the new item at the end of the shared list, so the last element is
		// the download just started.
		DownloadItem item = downloads.get(downloads.size() - 1);
		Harness.waitFor(() -> item.isFinished() && ShadowToast.shownToastCount() > toasts + 1);
		return item;
	}

	private ListView openList() {
		Browser.menu(a, R.id.Downloads);
		Activity screen = Browser.follow(a, DownloadsListActivity.class);
		// Lets queued main-thread work run so the list has its rows before they are read.
		Harness.idle();
		return screen.findViewById(R.id.DownloadsListActivity_List);
	}

	@Test
	public void aDownloadIsSavedReportedListedOpenedAndDeleted() throws Exception {
		DownloadItem item = download(base + "report.pdf");
		File file = new File(DownloadStorage.getDownloadDirectory(), "report.pdf");
		// The whole 65536-byte body must be on disk.
		assertEquals(65536, file.length());
		assertEquals(100, item.getProgress());
		assertEquals(a.getString(R.string.Main_DownloadFinishedMsg), ShadowToast.getTextOfLatestToast());
		List<Notification> posted = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(a.getString(R.string.Browserpkg), posted.get(posted.size() - 1).getChannelId());

		ListView list = openList();
		assertEquals(a.getString(R.string.DownloadListActivity_Finished, "report.pdf"),
				((TextView) list.getChildAt(0).findViewById(R.id.DownloadRow_FileName)).getText().toString());
		list.getChildAt(0).findViewById(R.id.DownloadRow_OpenBtn).performClick();
		Intent open = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://com.dorrilia.mwg.fileProvider/root" + file.getAbsolutePath(), open.getDataString());
		// On a finished row the Stop button deletes the file and removes the row.
		list.getChildAt(0).findViewById(R.id.DownloadRow_StopBtn).performClick();
		assertFalse(file.exists());
		assertEquals(0, list.getCount());
	}

	@Test
	public void failedDownloadsShowTheirErrorAndAbortStopsARunningOne() throws Exception {
		download(base + "missing.bin");
		// A 404 is reported in a toast that contains the status code.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
		// Binding to port 0 and closing again yields a port that nothing listens on, so the
		// download's connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		DownloadItem refused = download("http://127.0.0.1:" + closed.getLocalPort() + "/x.bin");
		assertEquals(a.getString(R.string.Main_DownloadErrorMsg, refused.getErrorMessage()), ShadowToast.getTextOfLatestToast());

		// Started directly rather than through download(), which would block until the download
		// finished.
		shadowOf(Browser.tab(a)).getDownloadListener().onDownloadStart(base + "slow.bin", "", "", "", 0);
		DownloadItem slow = downloads.get(downloads.size() - 1);
		// Counted after the start so the final check proves that aborting posts no toast.
		int toasts = ShadowToast.shownToastCount();
		// Progress rises above 0 once the first 16384 bytes arrive, while the server is still held
		// at the latch.
		Harness.waitFor(() -> slow.getProgress() > 0);
		ListView list = openList();
		// Row 2 is slow.bin, after missing.bin at 0 and the refused download at 1.
		assertFalse(list.getChildAt(2).findViewById(R.id.DownloadRow_OpenBtn).isEnabled()); // no opening a partial file
		list.getChildAt(2).findViewById(R.id.DownloadRow_StopBtn).performClick();
		// Releasing the server after the abort makes it send the rest; the item must still end
		// aborted.
		release.countDown();
		Harness.waitFor(slow::isFinished);
		assertTrue(slow.isAborted());
		assertEquals(a.getString(R.string.DownloadListActivity_Aborted, "slow.bin"),
				((TextView) list.getChildAt(2).findViewById(R.id.DownloadRow_FileName)).getText().toString());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
