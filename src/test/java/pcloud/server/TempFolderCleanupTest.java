/*
 * Creates files of chosen ages in the log, session and temp folders named by SystemConfig, runs
 * TempFolderCleaner.cleanTempFolders once and checks what remains. Expired agent_ logs and expired
 * sessions go, fresh ones and an old file of another name stay, the Download temp folder goes
 * whole, and a fresh file directly in temp stays.
 */
package pcloud.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import link.util.system.SystemConfig;

import org.junit.jupiter.api.Test;

class TempFolderCleanupTest {

	private static File touch(String dir, String name, long ageHours) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 1 });
		// Age is set by backdating the modification time: ageHours 3 gives 3 × 3,600,000 =
		// 10,800,000 ms before now. Old files are made 2 hours past their limit so they are
		// clearly expired.
		f.setLastModified(System.currentTimeMillis() - ageHours * 60 * 60 * 1000);
		return f;
	}

	@Test
	void expiredLogsAndSessionsGoFreshFilesStay() throws Exception {
		String sessions = SystemConfig.dataPath + File.separator + "sessions" + File.separator + "transfer"
				+ File.separator + "download";
		File oldLog = touch(SystemConfig.logPath, "agent_old.log", SystemConfig.logExpiredHours + 2);
		File newLog = touch(SystemConfig.logPath, "agent_new.log", 0);
		File oldOther = touch(SystemConfig.logPath, "other_old.txt", SystemConfig.logExpiredHours + 2);
		File oldSession = touch(sessions, "old.ssn", SystemConfig.sessionExpiredHours + 2);
		File newSession = touch(sessions, "new.ssn", 0);
		File downloadTemp = touch(SystemConfig.tempPath + File.separator + "Download", "part.tmp", 0);
		File freshTemp = touch(SystemConfig.tempPath, "fresh.tmp", 0);

		TempFolderCleaner.cleanTempFolders();

		assertFalse(oldLog.exists());
		assertTrue(newLog.exists());
		assertTrue(oldOther.exists());
		assertFalse(oldSession.exists());
		assertTrue(newSession.exists());
		// The Download folder itself must be gone, even though part.tmp in it is fresh.
		assertFalse(downloadTemp.getParentFile().exists());
		assertTrue(freshTemp.exists());
	}
}
