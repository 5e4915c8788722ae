/*
 * Lazily created singleton that builds and runs an embedded Jetty server. start() creates four
 * connectors and eight web-app contexts, each served from a versioned WAR file. When the isTest
 * system property is true, it also adds a default handler and an NCSA request log. stop() ends a
 * server that start() created.
 */
package pcloud.server;

import java.io.File;

import link.util.system.AppConfig;
import link.util.system.SystemInfo;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.connector.ReusablePortConnector;

public class JettyServerManager {
	static Logger logger = LoggerFactory.getLogger(JettyServerManager.class);
	private static JettyServerManager instance = null;
	private Server server = null;
	
	/**
	 * Synchronized so only one instance is ever created; start itself has no guard.
	 */
	public static synchronized JettyServerManager getInstance() {
		if (instance == null) {
			instance = new JettyServerManager();
		}
		
		return instance;
	}
	
	public final void start() {
		// Each call builds a new Server and replaces the field without stopping the previous one.
		server = new Server();
		
		// Connector 생성
		SelectChannelConnector connector = null;
		QueuedThreadPool qtp = null;
		// No host is set, so this connector binds on all interfaces. The idle time of 600000 ms is
		// ten minutes, and request headers are limited to 8192 bytes. With no pool of its own, it
		// uses the server's thread pool.
		connector = new SelectChannelConnector();
		connector.setPort(16720);
		connector.setMaxIdleTime(600000);
		connector.setRequestHeaderSize(8192);
		connector.setName("PublicConnector");
		connector.setReuseAddress(true);
		// Listens on loopback only, with its own pool of 50 threads, two acceptors and a 50-second
		// idle timeout.
		SelectChannelConnector localConnector = new SelectChannelConnector();
		localConnector.setHost("127.0.0.1");
		localConnector.setPort(16716);
		qtp = new QueuedThreadPool(50);
		localConnector.setThreadPool(qtp);
		localConnector.setMaxIdleTime(50000);
		localConnector.setAcceptors(2);
		localConnector.setName("LocalConnector");
		localConnector.setReuseAddress(true);
		// Also loopback only, with a separate pool of 30 threads.
		SelectChannelConnector adminConnector = new SelectChannelConnector();
		adminConnector.setHost("127.0.0.1");
		adminConnector.setPort(16718);
		qtp = new QueuedThreadPool(30);
		adminConnector.setThreadPool(qtp);
		adminConnector.setName("admin2");
		adminConnector.setReuseAddress(true);
		// Blocking connector bound on all interfaces with its own pool of 30 threads.
		ReusablePortConnector ntclConnector = new ReusablePortConnector();
		ntclConnector.setPort(30000);
		qtp = new QueuedThreadPool(30);
		ntclConnector.setThreadPool(qtp);
		ntclConnector.setName("ntcl");
		
		server.setConnectors(new Connector[] { connector, localConnector, adminConnector, ntclConnector });
		
		// A missing property parses as false, so production mode is the default.
		boolean isTest = Boolean.parseBoolean(System.getProperty("isTest"));
		ContextHandlerCollection handlerCollection = new ContextHandlerCollection();
		if (isTest) {
			HandlerCollection handlerC = new HandlerCollection();
			handlerCollection.setHandlers(createHandlers());
			
			RequestLogHandler requestLogHandler = new RequestLogHandler();
			// HandlerCollection passes every request to each handler in turn, so the request log
			// also sees requests the contexts handled.
			handlerC.setHandlers(new Handler[] { handlerCollection, new DefaultHandler(), requestLogHandler });
			// NCSARequestLog replaces yyyy_mm_dd in the file name with the date and deletes files
			// older than the 90 retained days.
			NCSARequestLog requestLog = new NCSARequestLog("./logs/jetty-yyyy_mm_dd.request.log");
			requestLog.setRetainDays(90);
			requestLog.setAppend(true);
			requestLog.setExtended(false);
			requestLog.setLogTimeZone("GMT+9");
			requestLog.setLogDateFormat("yyyy/MMM/dd HH:mm:ss");
			requestLogHandler.setRequestLog(requestLog);
			
			server.setHandler(handlerC);
		} else {
			handlerCollection.setHandlers(createHandlers());
			server.setHandler(handlerCollection);
		}
		
		try {
			// Start Server
			logger.info("Start jetty server !!!");
			// Allows up to 500 ms for in-flight requests on stop. stopAtShutdown makes Jetty
			// register a JVM shutdown hook that stops the server.
			server.setGracefulShutdown(500);
			server.setStopAtShutdown(true);
			server.addLifeCycleListener(new LifeCycleLogger(this));
			server.start();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Temporary directories for the contexts; createHandlers creates any that are missing.
	 */
	private String[] webAppPaths = { AppConfig.homeDir + "/webapps/cross", AppConfig.homeDir + "/webapps/device",
			AppConfig.homeDir + "/webapps/proxy", AppConfig.homeDir + "/webapps/dms", AppConfig.homeDir + "/webapps/contents",
			AppConfig.homeDir + "/webapps/asfsetting", AppConfig.homeDir + "/webapps/media", AppConfig.homeDir + "/webapps/filter" };
	
	/**
	 * Each context points at libPath/lib/Name-version.war; for example, Device with version 2.0
	 * gives libPath/lib/Device-2.0.war. WARs are served unextracted, and every context except the
	 * root one gets CorsFilter on all paths.
	 */
	private Handler[] createHandlers() {
		for (String path : this.webAppPaths) {
			File dir = new File(path);
			if (!dir.exists()) dir.mkdirs();
		}
		
		boolean isTest = Boolean.parseBoolean(System.getProperty("isTest"));
		// Test runs read WARs from the working directory instead of the install directory.
		String libPath = isTest ? (String) System.getProperty("user.dir") : SystemInfo.getInstallDir();
		
		// device api
		SecureWebAppContext deviceHandler = new SecureWebAppContext();
		deviceHandler.setContextPath("/api/pCloud/device");
		deviceHandler.setWar(String.format("%s/lib/%s-%s.war", libPath, "Device", version));
		deviceHandler.setTempDirectory(new File(AppConfig.homeDir + "/webapps/device"));
		deviceHandler.setExtractWAR(false);
		deviceHandler.addFilter(CorsFilter.class, "/*", 1);
		
		// proxy
		SecureWebAppContext proxyHandler = new SecureWebAppContext();
		// This path is a prefix of the device and AllShare paths, and ContextHandlerCollection
		// picks the longest matching context path. So a request under /api/pCloud/device reaches
		// the device context, not this one.
		proxyHandler.setContextPath("/api/pCloud");
		proxyHandler.setWar(String.format("%s/lib/%s-%s.war", libPath, "HttpProxy", version));
		proxyHandler.setTempDirectory(new File(AppConfig.homeDir + "/webapps/proxy"));
		proxyHandler.setExtractWAR(false);
		proxyHandler.addFilter(CorsFilter.class, "/*", 1);
		
		// cross domain
		SecureWebAppContext crossHandler = new SecureWebAppContext();
		crossHandler.setContextPath("/cross");
		crossHandler.setWar(String.format("%s/lib/%s-%s.war", libPath, "Cross", version));
		crossHandler.setTempDirectory(new File(AppConfig.homeDir + "/webapps/cross"));
		crossHandler.setExtractWAR(false);
		crossHandler.addFilter(CorsFilter.class, "/*", 1);
		
		// dms
		SecureWebAppContext dmsHandler = new SecureWebAppContext();
		dmsHandler.setContextPath("/api/pCloud/AllShare");
		dmsHandler.setWar(String.format("%s/lib/%s-%s.war", libPath, "AllShareFWK", version));
		dmsHandler.setTempDirectory(new File(AppConfig.homeDir + "/webapps/dms"));
		dmsHandler.setExtractWAR(false);
		dmsHandler.addFilter(CorsFilter.class, "/*", 1);
		
		// contents
		SecureWebAppContext contentsHandler = new SecureWebAppContext();
		contentsHandler.setContextPath("/contents");
		contentsHandler.setWar(String.format("%s/lib/%s-%s.war", libPath, "Contents", version));
		contentsHandler.setTempDirectory(new File(AppConfig.homeDir + "/webapps/contents"));
		contentsHandler.setExtractWAR(false);
		contentsHandler.addFilter(CorsFilter.class, "/*", 1);
		
		// asf setting
		SecureWebAppContext asfSettingHandler = new SecureWebAppContext();
		asfSettingHandler.setContextPath("/setting/asf");
		asfSettingHandler.setWar(String.format("%s/lib/%s-%s.war", libPath, "ASFSetting", version));
		asfSettingHandler.setTempDirectory(new File(AppConfig.homeDir + "/webapps/asfsetting"));
		asfSettingHandler.setExtractWAR(false);
		asfSettingHandler.addFilter(CorsFilter.class, "/*", 1);
		
		// media
		SecureWebAppContext mediaHandler = new SecureWebAppContext();
		mediaHandler.setContextPath("/v1/media");
		mediaHandler.setWar(String.format("%s/lib/%s-%s.war", libPath, "MediaWebApp", version));
		mediaHandler.setTempDirectory(new File(AppConfig.homeDir + "/webapps/media"));
		mediaHandler.setExtractWAR(false);
		mediaHandler.addFilter(CorsFilter.class, "/*", 1);
		
		// filter
		SecureWebAppContext filterHandler = new SecureWebAppContext();
		// Root context that catches paths no other context matches; it has no CorsFilter.
		filterHandler.setContextPath("/");
		filterHandler.setWar(String.format("%s/lib/%s-%s.war", libPath, "Filter", version));
		filterHandler.setTempDirectory(new File(AppConfig.homeDir + "/webapps/filter"));
		filterHandler.setExtractWAR(false);
		
		return new Handler[] { deviceHandler, proxyHandler, crossHandler, dmsHandler, contentsHandler,
				asfSettingHandler, mediaHandler, filterHandler };
	}
	
	public final void stop() {
		// Does nothing if start was never called.
		if (server == null) return;
		
		try {
			logger.error("Stop jetty server");
			server.stop();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/** war 파일 이름에 붙는 버전 */
	private static String version = "2.0";
}
