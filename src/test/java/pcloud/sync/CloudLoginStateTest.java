/*
 * Checks the login state the program keeps for each storage. A linked account with a valid token
 * is logged in and lists its files, an account whose token has run out is expired, and a storage
 * with no account file is logged out. Neither of those last two lists anything.
 */
package pcloud.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CloudLoginStateTest {

	@Test
	void gatewayStatesAndTokensAreKeptAndAnExpiredTokenIsMarkedExpired() throws Exception {
		try (CloudStandIns clouds = new CloudStandIns(Files.createTempDirectory("cloud-login").toFile())) {
			// An expiry one second in the past leaves box's token expired.
			clouds.link("box", System.currentTimeMillis() - 1000, 10737418240L);
			// Without its account file, dropbox has no linked account.
			new java.io.File(clouds.signIn.dataDir, "cloud/dropbox/account.properties").delete();
			for (String sp : CloudStandIns.PROVIDERS) {
				clouds.put(sp, "Photos/beach.jpg", CloudStandIns.PHOTO);
			}
			clouds.start();
			CloudStandIns.waitUntil(() -> {
				try {
					return clouds.row("vdisk", CloudStandIns.path("vdisk", "Photos/beach.jpg")) != null
							&& clouds.row("skydrive", CloudStandIns.path("skydrive", "Photos/beach.jpg")) != null;
				} catch (Exception e) {
					return false;
				}
			}, 60);

			// Rows in the library don't show that the login states are in the cache yet, so those
			// are waited for separately.
			CloudStandIns.waitUntil(() -> {
				try {
					Properties p = clouds.cache();
					return p.getProperty("login_state_skydrive") != null && p.getProperty("login_state_box") != null
							&& p.getProperty("login_state_dropbox") != null;
				} catch (Exception e) {
					return false;
				}
			}, 30);
			Properties cache = clouds.cache();
			assertEquals("login", cache.getProperty("login_state_skydrive"));
			assertEquals("expired", cache.getProperty("login_state_box"));
			assertEquals("logout", cache.getProperty("login_state_dropbox"));
			// The token is kept under token_<peer id>, where the peer id is read from
			// current_peer_id_skydrive.
			assertEquals("tok-skydrive", cache.getProperty("token_" + cache.getProperty("current_peer_id_skydrive")));
			assertNull(clouds.row("box", CloudStandIns.path("box", "Photos/beach.jpg")));
			assertNull(clouds.row("dropbox", CloudStandIns.path("dropbox", "Photos/beach.jpg")));
		}
	}
}
