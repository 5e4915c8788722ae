/*
 * Keeps one SQLite database per directory-and-file path in a static pool, and sends every
 * statement through one daemon worker thread that runs it on the JDBC connection. The query
 * methods each build a QuerySpec. sendTask hands it over a one-slot request queue and waits on a
 * one-slot response queue for the reply stamped with the same id. Each request path holds this
 * object's monitor and the shared lock, so callers of one instance are served one at a time.
 * selectPage wraps a caller's query with search, sort and limit clauses, and the worker pages
 * forward or backward from an anchor row. syncObject keeps schema objects in step with
 * sqlite_master and remembers their DDL, so a connection rebuilt after a malformed-image error can
 * recreate them.
 */
package pcloud.dao;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.Function;
import org.sqlite.SQLiteConfig;

import pcloud.cache.KoreanInitials;

/**
 * Runnable because each instance is its own worker's task; run() is that worker loop.
 */
public final class GenericDao implements Runnable {

	private static final Logger LOG = LoggerFactory.getLogger("db");

	static {
		try {
			// Loads the SQLite JDBC driver once per class load; a failure is only logged and class
			// initialization continues.
			Class.forName("org.sqlite.JDBC");
		} catch (final Exception ex) {
			logError(ex.getMessage());
		}
	}
	/**
	 * Pool keyed by directory + separator + file name; in the code here it is touched only inside
	 * the static synchronized open(), which only adds entries.
	 */
	private static HashMap<String, GenericDao> instances = new LinkedHashMap<>();

	/**
	 * DB 오픈
	 */
	public static synchronized GenericDao open(final String dbDirectory, final String dbFileName, final AccessMode openMode) {
		GenericDao result = null;
		try {

			// The same directory and file name always resolve to one instance, so all callers of a
			// path share its connection and worker.
			final String dbPath = dbDirectory + File.separator + dbFileName;

			// 풀링 관리
			if (instances.containsKey(dbPath) == false) {

				try {

					result = new GenericDao(dbDirectory, dbFileName, openMode);

					try {

						final SQLiteConfig config = new SQLiteConfig();

						final String url = "jdbc:sqlite:/" + result.dbDirectory + File.separator + result.dbFileName;

						switch (result.openMode) {

						case readable:

							// Read-only mode disables uncommitted reads and flags the connection
							// read-only both in the config and through JDBC.
							config.setReadOnly(true);
							config.setReadUncommitted(false);

							logWarn("+ url: " + url);

							result.connection = DriverManager.getConnection(url, config.toProperties());

							result.connection.setReadOnly(true);

							logWarn("+ Checking database integrity.[" + url + "]");
							// A corrupt or unreadable file is closed and deleted, and the path is
							// opened again from scratch.
							if (result.checkIntegrity() == false) {

								logWarn("+ Database file is corrupted.[" + url + "]");
								result.connection.close();
								result.deleteDatabaseFile();

								result.connection = DriverManager.getConnection(url, config.toProperties());
								config.setReadOnly(true);
								config.setReadUncommitted(false);

							}

							break;

						case writable:

							config.setReadOnly(false);
							// Writable mode allows uncommitted reads and uses autocommit, so each
							// statement commits on its own.
							config.setReadUncommitted(true);

							logWarn("+ url: " + url);

							result.connection = DriverManager.getConnection(url, config.toProperties());

							result.connection.setAutoCommit(true);
							result.connection.setReadOnly(false);

							logWarn("+ Checking database integrity.[" + url + "]");
							// Same recovery as the read-only branch; autocommit and write access
							// are set again because they belong to the new connection.
							if (result.checkIntegrity() == false) {

								logWarn("+ Database file is corrupted.[" + url + "]");
								result.connection.close();
								result.deleteDatabaseFile();

								result.connection = DriverManager.getConnection(url, config.toProperties());
								result.connection.setAutoCommit(true);
								result.connection.setReadOnly(false);

							}

							// These run through executeSql, on the worker thread started by the
							// constructor, which now uses the connection set above. With
							// synchronous and journal_mode off SQLite waits for no fsync and keeps
							// no rollback journal; page_size only takes effect on a database with
							// no content yet, and a positive cache_size counts pages.
							result.executeSql("PRAGMA synchronous=off", null);
							result.executeSql("PRAGMA journal_mode=off", null);
							result.executeSql("PRAGMA page_size=5120", null);
							result.executeSql("PRAGMA cache_size=100000", null);

							break;

						default:
							// Any other AccessMode ends up wrapped below as a connect error.
							throw new Exception("Invalid open mode");
						}

					}

					catch (final Exception ex) {
						// result is set here because the constructor already ran; the cause is
						// kept as the chained exception.
						throw new Exception("+ DB CONNECT ERROR:" + result.dbFileName, ex);
					}

					result.registerFunctions();
					instances.put(dbPath, result);

				} catch (final Exception ex) {

					logException(ex.getMessage(), ex);
					throw ex;
				}
			}

			return instances.get(dbPath);

		} catch (final Exception error) {
			// Lets the checked JDBC exceptions leave open() without a throws clause.
			throw sneakyThrow(error);
		}

	}

	/**
	 * Set once by the constructor; used for the JDBC URL and to delete the file on corruption.
	 */
	private String dbDirectory = null;
	private String dbFileName = null;

	private AccessMode openMode = null;

	/**
	 * Used by open() for the integrity check, then by the worker for every statement;
	 * reopenConnection() replaces it after a malformed-image error.
	 */
	private Connection connection = null;
	/**
	 * Object name to parsed DDL, filled by syncObject; reopenConnection() replays the DDL in
	 * insertion order. Putting an existing name again keeps its first position, as LinkedHashMap
	 * does.
	 */
	private final LinkedHashMap<String, String> schema = new LinkedHashMap<String, String>();

	/**
	 * Daemon thread, so it does not keep the JVM alive.
	 */
	private Thread workerThread = null;

	/**
	 * Monitor held by every request path around sendTask, together with this object's own monitor.
	 */
	private final Object lock = new Object();

	/**
	 * One slot: a request waits here until the worker takes it.
	 */
	private final BlockingQueue<QuerySpec> requestQueue = new LinkedBlockingQueue<QuerySpec>(1);

	/**
	 * One slot as well; run() clears it before adding, so add() never fails on a full queue.
	 */
	private final BlockingQueue<QueryResult> responseQueue = new LinkedBlockingQueue<QueryResult>(1);

	/**
	 * 생성자.
	 *
	 * @param dbFileName
	 */
	private GenericDao(final String dbDirectory, final String dbFileName, final AccessMode openMode) {

		// Prepares the directory before anything opens the file. mkdir creates only the last path
		// element, and a plain file at that path is deleted and replaced by a directory.
		File dir;
		dir = new File(dbDirectory);

		if (!dir.exists()) {
			dir.mkdir();
		} else {
			if (!dir.isDirectory()) {
				dir.delete();
				dir.mkdir();
			}
		}

		this.dbDirectory = dbDirectory;
		this.dbFileName = dbFileName;
		this.openMode = openMode;

		// The worker starts before open() sets the connection; run() blocks in requestQueue.take()
		// until the first request, which open() sends only after connecting.
		this.workerThread = new Thread(this);
		this.workerThread.setDaemon(true);
		this.workerThread.setName("GenericDao[" + dbDirectory + File.separator + dbFileName + "]");
		this.workerThread.setPriority(Thread.MAX_PRIORITY);
		this.workerThread.start();

	}

	private static void logError(final String msg) {
		LOG.error(msg);
	}

	private static void logException(final String msg, final Throwable ex) {
		LOG.error(msg, ex);
	}

	private static void logInfo(final String msg) {
		LOG.info(msg);
	}

	private static void logWarn(final String msg) {
		LOG.warn(msg);
	}

	/**
	 * Deletes only the database file, not the directory, and returns whether File.delete
	 * succeeded.
	 */
	private boolean deleteDatabaseFile() {

		final boolean result = new File(dbDirectory + File.separator + dbFileName).delete();

		return result;

	}

	private boolean checkIntegrity() {

		Statement statement = null;

		try {

			statement = connection.createStatement();

			final String sql = "PRAGMA integrity_check";

			final ResultSet rs = statement.executeQuery(sql);
			final boolean ok = rs.next() && "ok".equalsIgnoreCase(rs.getString(1));
			rs.close();

			if (ok == false) {
				return false;
			}

		} catch (final Exception e) {

			logException(e.getMessage(), e);

			return false;

		} finally {
			// Closing the statement also closes its result set when an exception skipped
			// rs.close().
			if (statement != null) {
				try {
					statement.close();
				} catch (final Exception e) {
				}
			}
		}

		return true;

	}

	/**
	 * Called from open() on the caller's thread; the monitor keeps it from overlapping the
	 * instance's other synchronized methods.
	 */
	private synchronized void registerFunctions() throws SQLException {
		createFunctions();
	}

	// unsynchronized: the worker thread calls it while a caller waits in sendTask
	@SuppressWarnings("static-access")
	private void createFunctions() throws SQLException {

		// SQL functions belong to a connection, so these four are registered again each time the
		// connection is replaced.
		Function.create(connection, "__sortIndex", new SortKeyFunction(this));
		Function.create(connection, "__fileExist", new FileExistsFunction(this));
		Function.create(connection, "__thumbnailExist", new ResolvedFileExistsFunction(this));
		Function.create(connection, "__dateToLong", new NormalizeTextFunction(this));
	}

	/**
	 * Hands a spec to the worker and waits for its reply. The request id is the current time in
	 * milliseconds, stored in offset; the worker echoes it in totalBytes, positive on success and
	 * negated on failure. Example: with offset 5000, a leftover reply of 4000 from a timed-out
	 * call is discarded, 5000 is returned, and -5000 ends the wait but raises INVALID QUEUE ID.
	 * Every failure, timeouts included, is rethrown as QUERY TIMEOUT ERROR with the raw SQL.
	 */
	private synchronized QueryResult sendTask(final QuerySpec taskSpec) {

		try {

			final Object lock = this.lock;
			synchronized (lock) {

				try {

					// Wait limits match the statement timeouts the worker sets: 10 s for reads, 60
					// s for writes, 120 s for execute; any other kind keeps 10 s.
					int timeOut = 10;

					switch (taskSpec.kind) {

					case selectListPage:
					case selectList:
					case select:
						timeOut = 10;
						break;
					case insert:
					case update:
					case delete:
						timeOut = 60;
						break;
					case execute:
						timeOut = 120;
						break;
					default:
						break;
					}

					taskSpec.offset = System.currentTimeMillis();

					// Each poll waits up to timeOut again, so discarding stale replies can stretch
					// the total wait over several periods.
					requestQueue.offer(taskSpec, timeOut, TimeUnit.SECONDS);
					QueryResult result = responseQueue.poll(timeOut, TimeUnit.SECONDS);
					while (result != null && result.totalBytes != taskSpec.offset && result.totalBytes != -taskSpec.offset) {
						result = responseQueue.poll(timeOut, TimeUnit.SECONDS);
					}

					// null means no matching reply came within the last poll's timeout.
					if (result == null) {

						throw new Exception("call() - response is null");

					}

					if (taskSpec.offset != result.totalBytes) {

						throw new Exception("+ INVALID QUEUE ID: " + taskSpec.offset + "|" + result.totalBytes);

					}

					return result;

				} catch (final Exception e) {

					throw new Exception("+ QUERY TIMEOUT ERROR:" + taskSpec.binder.getSql(), e);

				} finally {

					// Clearing both queues drops a request the worker never took and any late
					// reply, so nothing from this call reaches the next one.
					requestQueue.clear();
					responseQueue.clear();

				}

			}

		} catch (final Exception error) {
			throw sneakyThrow(error);
		}

	}

	/**
	 * Takes one spec at a time, runs it on the connection and puts a reply stamped with the
	 * request id on responseQueue, whether the statement succeeded or failed. Exceptions are
	 * logged and the loop goes on, so a failing statement does not stop the worker.
	 */
	@Override
	public final void run() {

		while (true) {

			try {

				if (requestQueue == null) {
					break;
				}

				// Blocks until a caller offers a spec; an interruption lands in the outer catch
				// and the loop takes again.
				final QuerySpec taskSpec = requestQueue.take();

				logInfo("+ requestQueue.take()");

				logInfo("+ Thread.currentThread():" + Thread.currentThread().getId());
				logInfo("+ Query[0]:" + taskSpec.binder.getSql());
				logInfo("+ Query[1]:" + taskSpec.binder.getParsedSql());
				logInfo("+ BindParams:" + taskSpec.params);

				final Stopwatch sw = new Stopwatch();

				final QueryResult taskResult = new QueryResult();

				PreparedStatement ps = null;
				Statement st = null;
				ResultSet rs = null;
				ResultSetMetaData rsm = null;
				String[] columnNames = null;

				try {

					switch (taskSpec.kind) {
					// complexQuery anchors on the row whose column taskSpec.sql equals
					// taskSpec.table. prefixQuery anchors on the row whose column taskSpec.alias
					// gives KoreanInitials.getInitials equal to taskSpec.name. The sign of limit
					// picks the direction.
					case selectListPage:

						logInfo("+ [Start]Run.selectListPage");

						boolean complexQuery = false;
						if (taskSpec.sql != null && !taskSpec.sql.isEmpty() && taskSpec.table != null && !taskSpec.table.isEmpty()) {
							complexQuery = true;
						}

						boolean prefixQuery = false;
						if (taskSpec.alias != null && !taskSpec.alias.isEmpty() && taskSpec.name != null && !taskSpec.name.isEmpty()) {
							prefixQuery = true;
						}

						// maxRows is below Integer.MAX_VALUE only when selectPage set no anchor;
						// the limit is appended to both the logged and the executed SQL text.
						if (taskSpec.maxRows < Integer.MAX_VALUE) {
							taskSpec.binder.setSql(taskSpec.binder.getSql() + " limit " + taskSpec.maxRows);
							taskSpec.binder.setParsedSql(taskSpec.binder.getParsedSql() + " limit " + taskSpec.maxRows);
						}

						ps = this.prepareStatement(taskSpec.binder);
						ps.setQueryTimeout(10);
						bindParams(ps, taskSpec.binder, taskSpec.params);

						long start = System.currentTimeMillis();
						rs = ps.executeQuery();
						long end = System.currentTimeMillis();

						// Queries slower than one second are logged as warnings with their SQL.
						if (((end - start) / 1000.0) > 1.0) {
							logWarn("*********** [selectListPage] 실행 시간 : " + ((end - start) / 1000.0));
							logWarn("*********** [selectListPage] queryString : " + taskSpec.binder.getSql());
						}

						rsm = rs.getMetaData();
						columnNames = readColumnNames(rsm);

						int curRow = 0;
						int curFound = 0;
						// Stays true while an anchor is set but not yet reached; after the loop it
						// tells whether the anchor was found.
						boolean waitForFound = false;
						if (complexQuery == true) {
							waitForFound = true;
						}
						if (prefixQuery == true) {
							waitForFound = true;
						}

						// With a negative limit, rows before the anchor are buffered here and only
						// the last abs(limit) of them are kept.
						final ArrayList<TypedMap> pageCache = new ArrayList<TypedMap>();

						while (rs.next()) {

							curRow++;

							// Negative limit: every row is buffered; without an anchor the loop
							// reads all rows and trims after the loop.
							if (taskSpec.limit < 0) {

								curFound++;

								final TypedMap row = readRow(rs, columnNames);
								row.put("__rownum", curRow);
								row.put("__curnum", curFound);

								pageCache.add(row);

								if (waitForFound == false) {
									continue;
								}

								// On the anchor the page ends just before it: the anchor is
								// removed from the buffer and the last abs(limit) buffered rows
								// are kept. Example: anchor at row 8 with limit -3 buffers rows 1
								// to 7 and returns rows 5, 6, 7 with __curnum 1 to 3.
								if (complexQuery == true) {
									if (taskSpec.table.equals(rs.getString(taskSpec.sql)) == false) {
										continue;
									} else {
										pageCache.remove(row);
										taskResult.rows = mergePages(pageCache, taskResult.rows, taskSpec.limit);
									}
								} else {
									if (prefixQuery == false) {
										continue;
									}

									// Same ending as the id anchor, matched on initials; the first
									// matching row ends the page.
									final String initials = KoreanInitials.getInitials(rs.getString(taskSpec.alias));

									if (taskSpec.name.equals(initials) == false) {
										continue;
									} else {
										pageCache.remove(row);
										taskResult.rows = mergePages(pageCache, taskResult.rows, taskSpec.limit);
									}
								}

								// the preceding page has been collected once the anchor row is found
								break;

							}

							else {

								// Positive limit: rows are skipped until the anchor, then up to
								// limit rows are taken.
								if (waitForFound == true) {

									if (complexQuery == true) {
										// the anchor row itself is skipped; the page starts after it
										if (taskSpec.table.equals(rs.getString(taskSpec.sql))) {
											waitForFound = false;
										}
										continue;
									}

									// Unlike the id anchor, the row whose initials match starts
									// the page and is included.
									if (prefixQuery == true) {
										final String initials = KoreanInitials.getInitials(rs.getString(taskSpec.alias));
										if (taskSpec.name.equals(initials) == false) {
											continue;
										} else {
											waitForFound = false;
										}
									}

								}

								// __rownum is the 1-based position in the full result, __curnum
								// the position within the page.
								curFound++;
								final TypedMap row = readRow(rs, columnNames);
								row.put("__rownum", curRow);
								row.put("__curnum", curFound);
								taskResult.rows.add(row);

								// With limit 0 this holds after the first row, so one row is
								// returned.
								if (curFound >= Math.abs(taskSpec.limit)) {
									break;
								}

							}

						}

						// Negative limit without an anchor keeps the tail of the buffer. The SQL
						// limit already caps the buffer at abs(limit), so limit -3 over 10 rows
						// returns the first 3. If an anchor was set but never found, waitForFound
						// is still true and nothing is merged.
						if (taskSpec.limit < 0 && waitForFound == false) {
							taskResult.rows = mergePages(pageCache, taskResult.rows, taskSpec.limit);
						}

						logInfo("+ [End]Run.selectListPage");

						break;

					case selectList:

						logInfo("+ [Start]Run.selectList");

						ps = this.prepareStatement(taskSpec.binder);
						ps.setQueryTimeout(10);
						bindParams(ps, taskSpec.binder, taskSpec.params);

						start = System.currentTimeMillis();
						rs = ps.executeQuery();
						end = System.currentTimeMillis();

						if (((end - start) / 1000.0) > 1.0) {
							logWarn("*********** [selectList] 실행 시간 : " + ((end - start) / 1000.0));
							logWarn("*********** [selectList] queryString : " + taskSpec.binder.getSql());
						}

						rsm = rs.getMetaData();
						columnNames = readColumnNames(rsm);

						while (rs.next()) {
							taskResult.rows.add(readRow(rs, columnNames));
						}

						logInfo("+ [End]Run.selectList");

						break;

					// Only the first row is read; with no row, row is left unset.
					case select:

						logInfo("+ [Start]Run.select");

						ps = this.prepareStatement(taskSpec.binder);
						ps.setQueryTimeout(10);
						bindParams(ps, taskSpec.binder, taskSpec.params);

						start = System.currentTimeMillis();
						rs = ps.executeQuery();
						end = System.currentTimeMillis();

						if (((end - start) / 1000.0) > 1.0) {
							logWarn("*********** [select] 실행 시간 : " + ((end - start) / 1000.0));
							logWarn("*********** [select] queryString : " + taskSpec.binder.getSql());
						}

						rsm = rs.getMetaData();
						columnNames = readColumnNames(rsm);

						if (rs.next()) {
							taskResult.row = readRow(rs, columnNames);
						}

						logInfo("+ [End]Run.select");

						break;

					case insert:

						logInfo("+ [Start]Run.insert");

						ps = this.prepareStatement(taskSpec.binder);
						ps.setQueryTimeout(60);
						bindParams(ps, taskSpec.binder, taskSpec.params);

						// count is the row count from executeUpdate; update and delete use the
						// same path.
						taskResult.count = ps.executeUpdate();

						logInfo("+ [End]Run.insert");

						break;

					case update:

						logInfo("+ [Start]Run.update");

						ps = this.prepareStatement(taskSpec.binder);
						ps.setQueryTimeout(60);
						bindParams(ps, taskSpec.binder, taskSpec.params);

						taskResult.count = ps.executeUpdate();

						logInfo("+ [End]Run.update");

						break;

					case delete:

						logInfo("+ [Start]Run.delete");

						ps = this.prepareStatement(taskSpec.binder);
						ps.setQueryTimeout(60);
						bindParams(ps, taskSpec.binder, taskSpec.params);

						taskResult.count = ps.executeUpdate();

						logInfo("+ [End]Run.delete");

						break;

					case execute:

						logInfo("+ [Start]Run.execute");

						st = connection.createStatement();
						st.setQueryTimeout(120);

						taskResult.done = st.execute(taskSpec.binder.getParsedSql());

						logInfo("+ [End]Run.execute");
						break;

					default:
						throw new Exception("Invalid taskType:" + taskSpec.kind);

					}

					// The id is stamped only after the statement succeeded, so a failure midway
					// never carries the positive id.
					taskResult.totalBytes = taskSpec.offset;

					// Clearing first makes room in the one-slot queue for this reply.
					responseQueue.clear();
					responseQueue.add(taskResult);

				} catch (final Exception ex) {

					// The failure reply goes out before logging and recovery, so the caller wakes
					// at once with the negated id.
					responseQueue.clear();
					taskResult.totalBytes = -taskSpec.offset;
					responseQueue.add(taskResult);

					final String errorMessage = ex.getMessage();

					logError("+ SQL: " + taskSpec.binder.getParsedSql());
					logError("+ bindParams:" + taskSpec.params);

					logException(errorMessage, ex);

					// Recovery runs on the worker: the file is deleted and reopenConnection()
					// builds a new connection; in writable mode it also replays the DDL stored in
					// schema, giving empty objects again.
					if (errorMessage.contains("database disk image is malformed")) {

						connection.close();
						this.deleteDatabaseFile();
						this.reopenConnection();

					}

					// Rethrown only to reach the outer catch, which logs it; the loop then
					// continues.
					throw ex;

				}

				finally {
					// Close errors from the result set are ignored; those from the statements
					// reach the outer catch after the reply was already sent.
					try {
						if (rs != null) {
							rs.close();
						}
					} catch (final Exception e) {
					}

					if (ps != null) {
						ps.close();
					}

					if (st != null) {
						st.close();
					}

				}

				logInfo("+ ElapsedTime:" + sw.elapsedTime());

			}

			catch (final Exception ex) {

				logException(ex.getMessage(), ex);

			}

		}

	}

	private void reopenConnection() throws SQLException {

		final boolean writable = openMode == AccessMode.writable;
		final SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly(!writable);
		config.setReadUncommitted(writable);

		connection = DriverManager.getConnection("jdbc:sqlite:/" + dbDirectory + File.separator + dbFileName, config.toProperties());
		connection.setReadOnly(!writable);

		if (writable) {
			connection.setAutoCommit(true);
			try (Statement st = connection.createStatement()) {
				st.execute("PRAGMA synchronous=off");
				st.execute("PRAGMA journal_mode=off");
				st.execute("PRAGMA page_size=5120");
				st.execute("PRAGMA cache_size=100000");
				for (final String ddl : schema.values()) {
					st.execute(ddl);
				}
			}
		}

		createFunctions();
	}

	/**
	 * Keeps the tail of a buffered page: rows of newPage past the first size minus abs(limit) are
	 * appended to oldPage with __curnum renumbered from 1. When newPage holds abs(limit) rows or
	 * fewer nothing is appended, and an empty oldPage makes newPage come back with its own
	 * numbering; 2 buffered rows with limit -3 give skipCount -1 and return unchanged. A null
	 * oldPage is returned as null.
	 */
	private static ArrayList<TypedMap> mergePages(final ArrayList<TypedMap> newPage, final ArrayList<TypedMap> oldPage, final int limit) {

		if (oldPage == null) {
			return oldPage;
		}

		if (newPage != null) {

			int curFound = 0;
			final int newPageSize = newPage.size();

			int skipCount = newPageSize - Math.abs(limit);
			if (skipCount > 0) {
				for (final TypedMap row : newPage) {
					if (skipCount > 0) {
						skipCount--;
						continue;
					}
					curFound++;
					row.put("__curnum", curFound);
					oldPage.add(row);
				}

			}
		}

		if (oldPage.isEmpty()) {
			return newPage;
		}

		return oldPage;

	}

	/**
	 * bindParams fills parameter i+1 from getParamNames()[i], so the parsed SQL's placeholders
	 * follow that order.
	 */
	private PreparedStatement prepareStatement(final SqlParamBinder binder) {

		try {

			return connection.prepareStatement(binder.getParsedSql(), ResultSet.TYPE_FORWARD_ONLY);

		} catch (final Exception error) {
			throw sneakyThrow(error);
		}
	}

	/**
	 * Binds each named value by position and Java type: String as text, Integer and Long through
	 * getDecimal as int and long, BigDecimal, Double and Float as double, byte arrays as blobs.
	 * Any other value, null included, goes through setObject. A null map is replaced by an empty
	 * one, so lookups still run.
	 */
	private static void bindParams(final PreparedStatement ps, final SqlParamBinder binder, TypedMap bindParams) {

		try {

			if (bindParams == null) {
				bindParams = new TypedMap();
			}

			final String[] paramNames = binder.getParamNames();

			for (int i = 0, end = paramNames.length; i < end; i++) {

				final String key = paramNames[i];

				if (bindParams.get(key) instanceof String) {
					ps.setString(i + 1, bindParams.getString(key));
				} else

				if (bindParams.get(key) instanceof Integer) {
					ps.setInt(i + 1, bindParams.getDecimal(key).intValue());
				} else

				if (bindParams.get(key) instanceof Long) {
					ps.setLong(i + 1, bindParams.getDecimal(key).longValue());
				} else

				if (bindParams.get(key) instanceof BigDecimal || bindParams.get(key) instanceof Double || bindParams.get(key) instanceof Float) {
					ps.setDouble(i + 1, bindParams.getDecimal(key).doubleValue());
				} else

				if (byte[].class.isInstance(bindParams.get(key))) {
					ps.setBytes(i + 1, (byte[]) bindParams.get(key));
				} else {
					ps.setObject(i + 1, bindParams.get(key));
				}
			}

		} catch (final Exception error) {
			throw sneakyThrow(error);
		}
	}

	/**
	 * getObject by label returns the first column with that label, so duplicate column names yield
	 * one value.
	 */
	private static TypedMap readRow(final ResultSet rs, final String[] columnNames) {

		try {

			final TypedMap row = new TypedMap();

			for (final String name : columnNames) {
				row.putValue(name, rs.getObject(name));
			}

			return row;

		} catch (final Exception error) {
			throw sneakyThrow(error);
		}
	}

	/**
	 * JDBC columns are 1-based; the array is 0-based in the same order.
	 */
	private static String[] readColumnNames(final ResultSetMetaData rsm) {

		try {

			final int columnCount = rsm.getColumnCount();

			final String[] columnNames = new String[columnCount];

			for (int i = 0; i < columnCount; i++) {
				columnNames[i] = rsm.getColumnName(i + 1);
			}

			return columnNames;

		} catch (final Exception error) {
			throw sneakyThrow(error);
		}

	}

	/**
	 * Wraps queryString as a subquery with search, sort and limit clauses and runs it as a
	 * selectListPage task. idKey/id or alias/name set the anchor row the worker pages from; a
	 * positive limit takes rows from the anchor onward, a negative one the rows just before it.
	 * bindParams must not be null: the __ keys are written into it for the binder and stay there
	 * for the caller.
	 */
	public final synchronized ArrayList<TypedMap> selectPage(String queryString, final TypedMap bindParams, String searchKey, String searchKeyword, String sortKey, final boolean sortDirection, final String sortSecondaryKey, final String idKey, final String id, final String alias, final String name, final int limit, final String selectKeys) {

		final Object lock = this.lock;
		synchronized (lock) {

			logInfo("+ queryString:" + queryString);
			logInfo("+ bindParams:" + bindParams);

			final Stopwatch stopwatch = new Stopwatch();

			boolean sortingEnabled = false;
			boolean searchingEnabled = false;
			boolean complexQuery = false;
			boolean prefixQuery = false;

			if (searchKey != null && !searchKey.isEmpty() && searchKeyword != null && !searchKeyword.isEmpty()) {
				searchingEnabled = true;
			}

			if (sortKey != null && !sortKey.isEmpty()) {
				sortingEnabled = true;
			}

			if (idKey != null && !idKey.isEmpty() && id != null && !id.isEmpty()) {
				complexQuery = true;
			}

			if (alias != null && !alias.isEmpty() && name != null && !name.isEmpty()) {
				prefixQuery = true;
			}

			final StringBuffer sb = new StringBuffer();

			sb.append(" select ");

			if (selectKeys != null && !selectKeys.isEmpty()) {
				sb.append(selectKeys);
			} else {
				sb.append("*");
			}

			sb.append(" from (");
			sb.append(queryString);
			sb.append(") ");
			sb.append(" where 1 = 1 ");

			if (searchingEnabled == true) {

				// Backslash-escapes % and _ so they match literally under escape '\'; 50%_off
				// becomes 50\%\_off.
				searchKeyword = searchKeyword.replaceAll("\\%", "\\\\%");
				searchKeyword = searchKeyword.replaceAll("\\_", "\\\\_");

				sb.append(" and #{__searchKey} like '%'||:{__searchKeyword}||'%' escape '\\' ");
			}

			// Written on every call, as null when the value is missing.
			bindParams.putValue("__searchKey", searchKey);
			bindParams.putValue("__searchKeyword", searchKeyword);

			bindParams.putValue("__sortKey", sortKey);
			bindParams.putValue("__sortDirection", Boolean.valueOf(sortDirection));
			bindParams.putValue("__sortSecondaryKey", sortSecondaryKey);

			bindParams.putValue("__idKey", idKey);
			bindParams.putValue("__id", id);

			// With an anchor the worker must scan past earlier rows to find it, so no SQL limit is
			// added.
			int limitParam = Integer.MAX_VALUE;
			if (complexQuery == false && prefixQuery == false) {
				limitParam = Math.abs(limit);
			}

			if (sortingEnabled == true) {

				// sortDirection true sorts ascending; the secondary key has no direction, so SQL's
				// default ascending order applies. Both keys go through the __sortIndex function
				// registered on the connection.
				sb.append(" order by " + "__sortIndex(#{__sortKey})" + " " + (sortDirection ? "asc" : "desc"));

				if (sortSecondaryKey != null && !sortSecondaryKey.isEmpty()) {
					sb.append("," + "__sortIndex(#{__sortSecondaryKey})" + " ");
				}
			}

			queryString = sb.toString();

			ArrayList<TypedMap> result = new ArrayList<TypedMap>();

			try {

				logInfo("+ queryString:" + queryString);

				final QuerySpec taskSpec = new QuerySpec();
				taskSpec.kind = StatementKind.selectListPage;
				taskSpec.binder = new SqlParamBinder(queryString, bindParams);
				taskSpec.params = bindParams;
				// sql and table carry the anchor column and value, alias and name the prefix
				// column and wanted initials; run() reads them back under these names.
				taskSpec.sql = idKey;
				taskSpec.table = id;
				taskSpec.alias = alias;
				taskSpec.name = name;
				taskSpec.limit = limit;
				taskSpec.maxRows = limitParam;
				taskSpec.flags = 0;

				synchronized (this) {

					final QueryResult taskResult = sendTask(taskSpec);

					// rows can be empty, for example when an anchor is never found.
					if (taskResult.rows != null) {
						result = taskResult.rows;
					}
				}

				logInfo("+ ElapsedTime[SQL/FETCH]:" + stopwatch.elapsedTime());

			} catch (final Exception ex) {

				logError("+ queryString:" + queryString);
				logError("+ bindParams:" + bindParams);

				logException(ex.getMessage(), ex);

				throw ex;

			}

			return result;

		}

	}

	/**
	 * Counts rows of queryString under the same search filter selectPage adds, without sort or
	 * paging. Returns 0 when no row comes back; bindParams gains the two __search keys.
	 */
	protected final synchronized int selectCount(final String queryString, final TypedMap bindParams, String searchKey, String searchKeyword) {

		final Object lock = this.lock;
		synchronized (lock) {

			final Stopwatch stopwatch = new Stopwatch();

			boolean searchingEnabled = false;

			if (searchKey != null && !searchKey.isEmpty() && searchKeyword != null && !searchKeyword.isEmpty()) {
				searchingEnabled = true;
			}

			final StringBuffer sb = new StringBuffer();

			// @formatter:off

			sb.append("select coalesce(count(*),0) as cnt from (");
			sb.append(queryString);
			sb.append(") ");
			sb.append(" where 1 = 1 ");

			if (searchingEnabled == true) {

				searchKeyword = searchKeyword.replaceAll("\\%", "\\\\%");
				searchKeyword = searchKeyword.replaceAll("\\_", "\\\\_");

				sb.append(" and #{__searchKey} like '%'||:{__searchKeyword}||'%' escape '\\' ");

			}

			bindParams.putValue("__searchKey", searchKey);
			bindParams.putValue("__searchKeyword", searchKeyword);

			final String countingString = sb.toString();

			int result = 0;

			try {

				final QuerySpec taskSpec = new QuerySpec();
				taskSpec.kind = StatementKind.select;
				taskSpec.binder = new SqlParamBinder(countingString, bindParams);
				taskSpec.params = bindParams;

				synchronized (this) {
					final QueryResult taskResult = sendTask(taskSpec);

					if (taskResult.row != null) {
						// cnt is read through getDecimal and narrowed to int.
						result = taskResult.row.getDecimal("cnt").intValue();
					}
				}

			} catch (final Exception ex) {

				logError("+ queryString:" + countingString);
				logError("+ bindParams:" + bindParams);

				logException(ex.getMessage(), ex);

				throw ex;

			}

			logInfo("+ ElapsedTime:" + stopwatch.elapsedTime());

			return result;

		}

	}

	/**
	 * Runs queryString unchanged and returns every row, or an empty list when the reply has none.
	 */
	public final synchronized ArrayList<TypedMap> selectList(final String queryString, final TypedMap bindParams) {

		final Object lock = this.lock;
		synchronized (lock) {

			logInfo("+ queryString:" + queryString);
			logInfo("+ bindParams:" + paramsToString(bindParams));

			final Stopwatch sw = new Stopwatch();

			ArrayList<TypedMap> result = new ArrayList<TypedMap>();

			try {

				final QuerySpec taskSpec = new QuerySpec();
				taskSpec.kind = StatementKind.selectList;
				taskSpec.binder = new SqlParamBinder(queryString, bindParams);
				taskSpec.params = bindParams;

				synchronized (this) {
					final QueryResult taskResult = sendTask(taskSpec);

					if (taskResult.rows != null) {
						result = taskResult.rows;
					}
				}

			} catch (final Exception ex) {

				logError("+ queryString:" + queryString);
				logError("+ bindParams:" + paramsToString(bindParams));

				logException(ex.getMessage(), ex);

				throw ex;

			}

			logInfo("+ ElapsedTime:" + sw.elapsedTime());

			return result;

		}

	}

	/**
	 * Map to string.
	 *
	 * @param bindParams
	 *            the map
	 * @return the string
	 */
	private static String paramsToString(final TypedMap bindParams) {
		if (bindParams == null) {
			return "[null]";
		} else {
			return bindParams.toString();
		}
	}

	/**
	 * Returns the first row, or null when the query yields none; later rows are never read.
	 */
	protected final synchronized TypedMap selectOne(final String queryString, final TypedMap bindParams) {

		final Object lock = this.lock;
		synchronized (lock) {

			TypedMap result = null;

			try {

				final QuerySpec taskSpec = new QuerySpec();
				taskSpec.kind = StatementKind.select;
				taskSpec.binder = new SqlParamBinder(queryString, bindParams);
				taskSpec.params = bindParams;

				synchronized (this) {
					final QueryResult taskResult = sendTask(taskSpec);

					if (taskResult.row != null) {
						result = taskResult.row;
					}
				}

			} catch (final Exception ex) {

				logError("+ queryString:" + queryString);
				logError("+ bindParams:" + paramsToString(bindParams));

				logException(ex.getMessage(), ex);

				throw ex;

			}

			return result;

		}

	}

	/**
	 * Returns the affected row count; the worker gives the statement 60 s.
	 */
	protected final synchronized int insert(final String queryString, final TypedMap bindParams) {

		final Object lock = this.lock;
		synchronized (lock) {

			final Stopwatch stopwatch = new Stopwatch();

			int result = 0;

			try {

				final QuerySpec taskSpec = new QuerySpec();
				taskSpec.kind = StatementKind.insert;
				taskSpec.binder = new SqlParamBinder(queryString, bindParams);
				taskSpec.params = bindParams;

				synchronized (this) {
					final QueryResult taskResult = sendTask(taskSpec);

					result = taskResult.count;
				}

			} catch (final Exception ex) {

				logError("+ queryString:" + queryString);
				logError("+ bindParams:" + bindParams);

				logException(ex.getMessage(), ex);

				throw ex;

			}

			logInfo("+ ElapsedTime:" + stopwatch.elapsedTime());

			return result;

		}

	}

	protected final synchronized int update(final String queryString, final TypedMap bindParams) {

		final Object lock = this.lock;
		synchronized (lock) {

			final Stopwatch stopwatch = new Stopwatch();

			int result = 0;

			try {

				final QuerySpec taskSpec = new QuerySpec();
				taskSpec.kind = StatementKind.update;
				taskSpec.binder = new SqlParamBinder(queryString, bindParams);
				taskSpec.params = bindParams;

				synchronized (this) {
					final QueryResult taskResult = sendTask(taskSpec);

					result = taskResult.count;
				}

			} catch (final Exception ex) {

				logError("+ queryString:" + queryString);
				logError("+ bindParams:" + bindParams);

				logException(ex.getMessage(), ex);

				throw ex;

			}

			logInfo("+ ElapsedTime:" + stopwatch.elapsedTime());

			return result;

		}

	}

	/**
	 * Same path as insert, sent as a delete task.
	 */
	protected final synchronized int delete2(final String queryString, final TypedMap bindParams) {

		final Object lock = this.lock;
		synchronized (lock) {

			final Stopwatch stopwatch = new Stopwatch();

			int result = 0;

			try {

				final QuerySpec taskSpec = new QuerySpec();
				taskSpec.kind = StatementKind.delete;
				taskSpec.binder = new SqlParamBinder(queryString, bindParams);
				taskSpec.params = bindParams;

				synchronized (this) {
					final QueryResult taskResult = sendTask(taskSpec);

					result = taskResult.count;
				}

			} catch (final Exception ex) {

				logError("+ queryString:" + queryString);
				logError("+ bindParams:" + paramsToString(bindParams));

				logException(ex.getMessage(), ex);

				throw ex;

			}

			logInfo("+ ElapsedTime:" + stopwatch.elapsedTime());

			return result;

		}

	}

	private boolean executeSql(final String queryString, final TypedMap bindParams) {

		final Object lock = this.lock;
		synchronized (lock) {

			final Stopwatch sw = new Stopwatch();

			boolean result = false;

			try {

				final QuerySpec taskSpec = new QuerySpec();
				taskSpec.kind = StatementKind.execute;
				taskSpec.binder = new SqlParamBinder(queryString, bindParams);
				taskSpec.params = bindParams;

				synchronized (this) {
					final QueryResult taskResult = sendTask(taskSpec);

					result = taskResult.done;
				}

			} catch (final Exception ex) {

				logError("+ queryString:" + queryString);
				if (bindParams == null) {
					logError("+ bindParams is null");
				} else {
					logError("+ bindParams:" + bindParams);
				}

				logException(ex.getMessage(), ex);

				throw ex;

			}

			logInfo("+ ElapsedTime:" + sw.elapsedTime());

			return result;

		}

	}

	/**
	 * Makes the object named objectName match ddlCommand and records the DDL for
	 * reopenConnection(). If sqlite_master has no such object it is created. Otherwise the stored
	 * SQL is compared with the new DDL, and a difference drops and recreates it, losing any rows
	 * of a dropped table. Returns true when it created or recreated, false when unchanged; drop
	 * and create errors are only logged, so true does not mean success.
	 */
	protected final boolean syncObject(final SchemaObjectType objectType, final String objectName, String ddlCommand, final TypedMap bindParams) {

		final Object lock = this.lock;
		synchronized (lock) {

			logWarn("+ GenericDao.create[" + objectName + "]:" + ddlCommand);

			final SqlParamBinder binder = new SqlParamBinder(ddlCommand, null);
			// Recorded before anything runs, so even a failed create is replayed after a reopen.
			schema.put(objectName, binder.getParsedSql());

			logWarn("+ queryString:" + binder.getSql());
			logWarn("+ bindParams:" + (Object) null);

			TypedMap params = new TypedMap();
			params.putString("Type", objectType.name());
			params.putString("Name", objectName);

			TypedMap prevObject = null;

			try {

				// A failed lookup leaves prevObject null and leads to a create.
				prevObject = selectOne("SELECT * FROM sqlite_master WHERE type=:{Type} AND name=:{Name}", params);

			} catch (final Exception ex) {
				logError("+ Getting Database Scheme Error[" + params + "]" + ex.getMessage());
			}

			if (prevObject == null) {
				logWarn("+ prevObject is null");
			} else {
				logWarn("+ prevObject:" + prevObject);
			}

			if (prevObject == null) {
				try {
					logWarn("+ Create Database Object: " + params);
					executeSql(binder.getParsedSql(), null);
				} catch (final Exception ex) {
					logException("+ Create Database Object Error[" + params + "]" + ex.getMessage(), ex);
				}
				return true;
			} else {

				final String prevSqlRaw = prevObject.getString("sql");
				final String nextSqlRaw = binder.getParsedSql();

				// Every non-word character is removed and the text upper-cased, so CREATE TABLE t
				// (a INT); and create table t(a int) both become CREATETABLETAINT and count as
				// unchanged.
				final String prevSql = prevSqlRaw.replaceAll("\\W", "").replaceAll(";", "").toUpperCase();
				final String nextSql = nextSqlRaw.replaceAll("\\W", "").replaceAll(";", "").toUpperCase();

				logWarn("+ prevSql: " + prevSql);
				logWarn("+ nextSql: " + nextSql);

				if (nextSql.equals(prevSql) == false) {

					try {
						logWarn("+ Drop Database Object: " + params);
						executeSql("DROP #{Type} #{Name}", params);
					} catch (final Exception ex) {
						logException("+ Drop Database Object Error[" + params + "]" + ex.getMessage(), ex);
					}

					try {
						logWarn("+ Create Database Object: " + params);
						executeSql(binder.getParsedSql(), null);
					} catch (final Exception es) {
						logException("+ Create Database Object Error[" + params + "]" + es.getMessage(), es);
					}

					return true;

				}

			}

			return false;

		}

	}

	/**
	 * For a forward page (limit >= 0) it is the start only when field is null or blank. For a
	 * backward page it is the start when fewer than abs(limit) rows came back or the first row's
	 * __rownum equals rowNum, so rows must hold TypedMap entries with __rownum.
	 */
	public static boolean isPageStart(final String field, final String keyword, final int limit, final List<?> rows, final int rowNum) {

		if (limit >= 0) {

			if (field != null && !field.isEmpty()) {
				if (field.trim().length() > 0) {
					return false;
				}
			}

			return true;

		}

		else {

			if (rows.size() < Math.abs(limit)) {
				return true;
			} else {
				if (Integer.parseInt(((TypedMap) rows.get(0)).getString("__rownum")) == rowNum) {
					return true;
				} else {
					return false;
				}
			}

		}

	}

	/**
	 * Mirror of isPageStart: a forward page ends when fewer than limit rows came back or the last
	 * row's __rownum equals rowNum; a backward page ends only when field is null or blank.
	 */
	public static boolean isPageEnd(final String field, final String keyword, final int limit, final List<?> rows, final int rowNum) {

		if (limit >= 0) {

			if (rows.size() < limit) {
				return true;
			} else {
				if (Integer.parseInt(((TypedMap) rows.get(rows.size() - 1)).getString("__rownum")) == rowNum) {
					return true;
				} else {
					return false;
				}
			}

		}

		else {

			if (field != null && !field.isEmpty()) {
				if (field.trim().length() > 0) {
					return false;
				}
			}

			return true;

		}

	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so checked exceptions pass the
		// compiler; the return type lets callers write throw sneakyThrow(e), ending the path for
		// flow analysis.
		throw (T) thrown;
	}

}
