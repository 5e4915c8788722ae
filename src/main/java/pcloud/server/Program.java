/*
 * Program entry point and server lifecycle. A static initializer prepares the log4j configuration
 * file, applies it with file watching and starts the task scheduler before main runs. main waits
 * for a delayed start on Windows and checks OS compatibility and a single-process lock. It then
 * starts services and background threads, and launches Jetty last. haltServer stops sessions, the
 * scheduler, the context and Jetty, then halts the JVM.
 */
package pcloud.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import link.util.compat.CompatibilityChecker;
import link.util.session.SessionManager;
import link.util.system.AppConfig;
import link.util.system.ProcessLock;
import link.util.system.SystemInfo;
import link.util.system.VersionInfo;
import link.util.task.TaskRunner;
import link.util.task.TaskScheduler;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.account.AccountManager;
import pcloud.core.context.ServerContext;
import pcloud.core.context.ServerLifecycle;
import pcloud.core.service.ServiceLauncher;

import sconnect.system.OS;
import sconnect.system.OS.OSType;

public class Program implements ServerLifecycle {
	static Logger logger = null;
	static Program instance = null;
	
	static {
		logger = LoggerFactory.getLogger(Program.class);
		AppConfig.log4jConfigPath = AppConfig.homeDir + File.separator + "log4j.properties";
		File config = new File(AppConfig.log4jConfigPath);
		// The sample is copied only when the user's file is missing; a failed copy is logged, and
		// the load below then fails into the catch.
		if (!config.exists()) {
			File configSample = new File(SystemInfo.getInstallDir() + File.separator + "log4j.properties");
			try {
				FileUtils.copyFile(configSample, config);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		// Log4j 초기화
		FileInputStream fis = null;
		FileOutputStream fos = null;
		SortedProperties props = new SortedProperties();
		boolean save = false;
		String logLevel = "error";
		try {
			fis = new FileInputStream(AppConfig.log4jConfigPath);
			props.load(fis);
			fis.close();
			
			// 로그 레벨 값: 2 = error, 4 = info, 5 = debug
			String rootCategory = props.getProperty("log4j.rootCategory", "error, stdout, R").toLowerCase();
			if (rootCategory.contains("error")) {
				AppConfig.logLevel = 2;
				logLevel = "error";
			} else if (rootCategory.contains("info")) {
				AppConfig.logLevel = 4;
				logLevel = "info";
			} else if (rootCategory.contains("debug")) {
				AppConfig.logLevel = 5;
				logLevel = "info";
				save = true;
				props.setProperty("log4j.rootCategory", "info, stdout, R");
			}
			
			// A level option, when present, overrides the file. The file is rewritten only if the
			// level it gives differs, and debug is still written as info.
			String logInfo = AppConfig.getLogLevelOption();
			if (logInfo != null && !logInfo.isEmpty()) {
				if (logInfo.equalsIgnoreCase("error")) {
					if (AppConfig.logLevel != 2) {
						props.setProperty("log4j.rootCategory", "error, stdout, R");
						save = true;
					}
					
					AppConfig.logLevel = 2;
					logLevel = "error";
				} else if (logInfo.equalsIgnoreCase("info")) {
					if (AppConfig.logLevel != 4) {
						props.setProperty("log4j.rootCategory", "info, stdout, R");
						save = true;
					}
					
					AppConfig.logLevel = 4;
					logLevel = "info";
				} else if (logInfo.equalsIgnoreCase("debug")) {
					if (AppConfig.logLevel != 5) {
						props.setProperty("log4j.rootCategory", "info, stdout, R");
						save = true;
					}
					
					AppConfig.logLevel = 5;
					logLevel = "info";
				}
			}
			
			String dbAppender = props.getProperty("log4j.appender.DB");
			// These appenders are added only when the DB appender is missing, so an existing
			// custom setup is kept. Additivity false stops db and meta output from also reaching
			// the root logger.
			if (dbAppender == null || dbAppender.isEmpty()) {
				props.setProperty("log4j.appender.DB", "org.apache.log4j.RollingFileAppender");
				props.setProperty("log4j.appender.DB.layout", "org.apache.log4j.PatternLayout");
				props.setProperty("log4j.appender.DB.layout.ConversionPattern",
						"%d{MM-dd HH:mm:ss.SSS} %p %t %c - %m%n");
				props.setProperty("log4j.appender.DB.MaxFileSize", "5MB");
				props.setProperty("log4j.appender.DB.MaxBackupIndex", "2");
				
				props.setProperty("log4j.appender.Meta", "org.apache.log4j.RollingFileAppender");
				props.setProperty("log4j.appender.Meta.layout", "org.apache.log4j.PatternLayout");
				props.setProperty("log4j.appender.Meta.layout.ConversionPattern",
						"%d{MM-dd HH:mm:ss.SSS} %p %t %c - %m%n");
				props.setProperty("log4j.appender.Meta.MaxFileSize", "5MB");
				props.setProperty("log4j.appender.Meta.MaxBackupIndex", "2");
				
				props.setProperty("log4j.appender.stdout.layout.ConversionPattern",
						"%d{MM-dd HH:mm:ss.SSS} %p %t %c - %m%n");
				
				props.setProperty("log4j.appender.R.layout.ConversionPattern",
						"%d{MM-dd HH:mm:ss.SSS} %p %t %c - %m%n");
				
				props.setProperty("log4j.additivity.db", "false");
				props.setProperty("log4j.additivity.meta", "false");
				props.setProperty("log4j.logger.db", logLevel + ", stdout, DB");
				props.setProperty("log4j.logger.meta", logLevel + ", stdout, Meta");
			}
			
			// Log file paths are forced under logDir on every start; a case-insensitive mismatch
			// or a missing entry marks the file for saving.
			String log = AppConfig.logDir + File.separator + "log4j.log";
			String logDB = AppConfig.logDir + File.separator + "log4jDB.log";
			String logMeta = AppConfig.logDir + File.separator + "log4jMeta.log";
			String chk1 = props.getProperty("log4j.appender.R.File");
			String chk2 = props.getProperty("log4j.appender.DB.File");
			String chk3 = props.getProperty("log4j.appender.Meta.File");
			if (chk1 == null || !chk1.equalsIgnoreCase(log)) {
				props.setProperty("log4j.appender.R.File", log);
				save = true;
			}
			
			if (chk2 == null || !chk2.equalsIgnoreCase(logDB)) {
				props.setProperty("log4j.appender.DB.File", logDB);
				save = true;
			}
			
			if (chk3 == null || !chk3.equalsIgnoreCase(logMeta)) {
				props.setProperty("log4j.appender.Meta.File", logMeta);
				save = true;
			}
			
			// The file is written only when something changed.
			if (save) {
				fos = new FileOutputStream(AppConfig.log4jConfigPath);
				props.store(fos, "");
				fos.close();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		// log4j re-reads the file when it changes on disk, so later edits take effect without a
		// restart.
		PropertyConfigurator.configureAndWatch(AppConfig.log4jConfigPath);
		
		// 초기화 작업
		TaskScheduler.init();
		TaskScheduler.start();
	}
	
	public static void main(String[] args) {
		// Windows에서 실행 시간을 지연시키는 작업
		if (OS.getType() == OSType.Windows) {
			long startTime = SystemInfo.getLazyStartTime();
			logger.error("LazyStart after " + startTime);
			// Polls every two seconds until the tick count reaches the lazy start time;
			// interruptions are ignored and the wait continues.
			while (OS.getTickCount() < startTime) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
		}
		
		/** 서비스 종료시 후처리 작업 */
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
		
		/** 시작 메시지 */
		instance = new Program();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		logger.error("<<<<<< Started Server >>>>>>> : " + sdf.format(new Date(System.currentTimeMillis())));
		
		/** 장비 정보 로깅 */
		OS.info();
		logger.error("Orbit Share PC Version : " + VersionInfo.getVersion() + " m");
		logger.error("Orbit Share API Version : 2.0.00");
		
		/** OS 버전 체크 */
		new CompatibilityChecker();
		// Exits only when the OS name contains XP and the compatibility check returns 0.
		if (OS.getName().contains("XP") && CompatibilityChecker.check() == 0) {
			logger.error("## OS Version is too old!! Exit OrbitShare. ##");
			System.exit(-1);
		}
		
		try {
			logger.info("Start Service");
			/** Service 중복 체크 */
			if (!ProcessLock.acquire(AppConfig.homeDir, "OrbitShare.lock")) {
				logger.error("## Process is duplicated !!!. ##");
				System.exit(-1);
			}
			
			/** Network Interface들의 Mac Address 존재 유무를 확인하여 현재 사용중인 Network Interface 정보 Update */
			Thread thread = new Thread(new SystemFlushTask());
			thread.setName("getAllMacAddressTherad");
			thread.setDaemon(true);
			thread.start();
			
			/** 서비스 시작 */
			ServiceLauncher launcher = new ServiceLauncher();
			launcher.start();
			try {
				// An interrupted join is ignored and startup continues.
				thread.join();
			} catch (InterruptedException e) {
			}
			
			// Auto Sign-in
			thread = new Thread(new ExitCleanupTask());
			thread.setDaemon(true);
			thread.setName("AutoSignIn");
			thread.start();
			
			AccountManager.initialize();
			
			TaskRunner.start();
			
			/** 폴더 정리 작업 쓰레드 */
			thread = new Thread(new TempCleanupTask());
			thread.setDaemon(true);
			thread.setName("FolderCleaner");
			thread.start();
			
			// Registered before Jetty starts, so haltServer can be reached through ServerContext
			// once the web apps run.
			ServerContext.setLifecycle(instance);
			
			/** Screen Saver Event 관찰 */
			thread = new Thread(new SleepPreventionTask());
			thread.setDaemon(true);
			thread.setName("Screen Saver Monitor");
			thread.start();
			
			/** Thumbnail 정리 쓰레드 */
			logger.info("startThumbnailCleaner(start)");
			
			thread = new Thread(new ThumbnailCleanupTask());
			thread.setDaemon(true);
			thread.setName("ThumbnailCleaner");
			thread.start();
			
			/** Service Running! */
			logger.debug("Start Jetty Server");
			JettyServerManager jettyManager = JettyServerManager.getInstance();
			jettyManager.start();
			
			logger.info("Jetty Runs");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			System.exit(-1);
		}
	}
	
	/**
	 * Sessions stop first, then the scheduler, context and Jetty. Runtime.halt then ends the JVM
	 * without running shutdown hooks, including the one registered in main.
	 */
	@Override
	public final void haltServer(int code) {
		// Active Session Stop
		logger.info("Stop all active transfer sessions");
		SessionManager.stopAll();
		TaskScheduler.stop();
		ServerContext.shutdown();
		JettyServerManager jettyManager = JettyServerManager.getInstance();
		jettyManager.stop();
		Runtime.getRuntime().halt(code);
	}
}
