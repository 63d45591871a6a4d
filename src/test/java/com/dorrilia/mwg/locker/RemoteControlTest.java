/*
 * Covers the exchange with the RAC server in StubServers. It tests uploading app rows after a
 * parent login, applying statuses announced by an FCM message, saving a new FCM token, and sending
 * a DELETE with query parameters. Tests either read what StubServers.rac recorded, or set what it
 * will answer before the app asks.
 */
package com.dorrilia.mwg.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dorrilia.mwg.Harness;
import com.dorrilia.mwg.R;
import com.dorrilia.mwg.WithStandInServers;
import com.dorrilia.mwg.pc.applicationlocker.AppInfo;
import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.applicationlocker.AppsDatabase;
import com.dorrilia.mwg.pc.fcm.FcmListenerService;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;
import com.dorrilia.mwg.stubserver.StubServers;
import com.dorrilia.mwg.util.PCUtils;
import com.dorrilia.mwg.util.HttpMethod;
import com.dorrilia.mwg.util.HttpRequestHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneId;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest extends WithStandInServers {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Harness.register();
		app = Harness.app();
	}

	/** The parent logs in on PCLoginActivity for an action; returns the toast it ends with. */
	private String loginFor(String action) throws Exception {
		// Harness.login fills in the parent's credentials. waitFor blocks until the activity
		// finishes, by which time its closing toast has been shown.
		PCLoginActivity login = Harness.login(new Intent(app, PCLoginActivity.class).putExtra("Action", action),
				Harness.USER, Harness.PASSWORD);
		Harness.waitFor(login::isFinishing);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void uploadSendsTheAppsWithStatusAndScheduleAndClearsModifiedFlags() throws Exception {
		Locker.resolves(Locker.launcherIntent(), "com.game", "Game");
		// The row is written locked with slots ,60,61,. After the upload, its isModified flag must
		// read false.
		AppLockManager.init(app).setAppLocked("com.game", true, ",60,61,", true);

		assertEquals(app.getString(R.string.UpdateSuccess), loginFor("UpdateAppstoServerRAC"));
		JSONArray apps = new JSONObject(StubServers.rac.lastPayload(Harness.DEVICE)).getJSONArray("apps");
		JSONObject game = null;
		// Searches all uploaded apps for com.game, since other rows may be listed as well.
		for (int i = 0; i < apps.length(); i++) {
			if (apps.getJSONObject(i).getString("package_name").equals("com.game")) game = apps.getJSONObject(i);
		}
		assertEquals("Game", game.getString("title"));
		// A locked row uploads with status 0. With no limit ever set, the limit goes up as
		// 86400000 ms, a full day.
		assertEquals(0, game.getInt("status"));
		assertEquals(",60,61,", game.getString("time_slots"));
		assertEquals(86400000L, game.getLong("time_limit"));
		assertFalse(Locker.row("com.game").isModified);

		// Stopping the server and clearing StubServers.rac makes the next upload fail, which must
		// end in the UpdateFail toast.
		StubServers.rac.stop();
		StubServers.rac = null;
		assertEquals(app.getString(R.string.UpdateFail), loginFor("UpdateAppstoServerRAC"));
	}

	@Test
	public void pushFetchesTheServersStatusesAndNewTokenIsSaved() {
		AppLockManager.init(app).setAppLocked("com.game", false, "0", false);
		// The server is primed to report com.game with status 0, slots ,60,61, and a 3600000 ms
		// limit, unlike the unlocked local row.
		StubServers.rac.setApp(Harness.DEVICE, "com.game", 0, ",60,61,", 3600000L);
		FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
		long before = System.currentTimeMillis();

		// A message with apps=changed fetches the server's statuses. Status 0 becomes locked true
		// locally, and the stored time is reset to now with the system zone id.
		fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("apps", "changed")));
		AppInfo game = Locker.row("com.game");
		assertTrue(game.locked);
		assertEquals(",60,61,", game.timeSlots);
		assertEquals(3600000L, game.timeLimit);
		String[] time = AppsDatabase.getCurrentTime(app).split("_sep_");
		assertTrue(Long.parseLong(time[0]) >= before);
		assertEquals(ZoneId.systemDefault().getId(), time[1]);

		// The new token is stored, and the app's version code is written to the LockedPackages
		// preferences under appVesrion.
		fcm.onNewToken("fcm-token-2");
		assertEquals("fcm-token-2", AppLockManager.init(app).getFcmToken());
		assertEquals(PCUtils.getVersionCode(), app.getSharedPreferences("LockedPackages", 0).getInt("appVesrion", -1));
	}

	@Test
	public void deleteSendsTheAddedParameters() {
		// The added device_id must travel as a query parameter of the DELETE, as the recorded
		// request line shows.
		HttpRequestHelper request = new HttpRequestHelper(app.getString(R.string.rac_server_url) + "apps");
		request.addParam("device_id", Harness.DEVICE);
		request.execute(HttpMethod.DELETE);
		assertEquals("[DELETE /rac/apps?device_id=dev-1]", StubServers.rac.requests().toString());
	}
}
