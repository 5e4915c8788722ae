package pcloud.dao;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

import link.util.system.SystemPaths;

/**
 * Singleton over the transmission table in the log database. Methods that write are synchronized
 * on the instance; the select methods are not.
 */
public class TransmissionLogDao {
	private static String dbDirectory = SystemPaths.appDataPath + File.separator + "db";
	private static String logFileName = File.separator + "log.mta";
	private static TransmissionLogDao instance = null;
	private static Logger logger = null;
	private GenericDao database = null;

	static
	{
		logger = Logger.getLogger(TransmissionLogDao.class);
	}

	private TransmissionLogDao()
	{
		try
		{
			// Opened writable because the constructor creates the table and prunes old rows.
			database = GenericDao.open(dbDirectory, logFileName, AccessMode.writable);

			database.syncObject(SchemaObjectType.table, "transmission", "create table transmission ( "
					+ "\tUserId text not null "
					+ "\t,SessionId text not null "
					+ "\t,NoOfTotalFiles integer "
					+ "\t,NoOfFilesSent integer "
					+ "\t,TotalBytesSent integer "
					+ "\t,TotalBytes integer "
					+ "\t,CurrentTab text "
					+ "\t,SourceId text "
					+ "\t,TargetId text "
					+ "\t,ControllerId text "
					+ "\t,Status text "
					+ "\t,StopReason text "
					+ "\t,FileName text "
					+ "\t,Date integer "
					+ "\t,ControllerName text "
					+ "\t,SourceName text "
					+ "\t,TargetName text "
					+ "\t,Role integer "
					+ "\t,TransferType text "
					+ "\t,NoOfSkippedFiles integer "
					+ "\t,SkippedBytes integer "
					+ "\t,primary key (UserId,SessionId) "
					+ ");\t", null);
			
			// Pruning runs only here, so the 1000-row cap is applied once per instance creation,
			// not on each insert.
			pruneTransmissions();
		}
		catch (Exception e)
		{
			// A failure is only logged; the instance is still built and cached by getInstance.
			logger.error(e.getMessage());
		}
	}

	public static synchronized TransmissionLogDao getInstance()
	{
		try
		{
			if(instance == null)
			{
				instance = new TransmissionLogDao();
			}
			return instance;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// keeps at most the 1000 most recent finished transmissions per user
	private synchronized void pruneTransmissions() {
		
		try {
			// Only finished rows (COMPLETED, CANCELED, STOPPED) count toward the cap, and rows
			// with any other status are never pruned.
			List<TypedMap> userIdMaps = database.selectList("select distinct UserId from transmission where Status in ('COMPLETED','CANCELED','STOPPED') group by UserId having count(*) > 1000 ", null);
			
			for (TypedMap userIdMap : userIdMaps) {
				// Deletes a user's finished rows that are not among the 1000 newest by Date. For
				// example, a user with 1003 finished rows loses the 3 oldest.
				database.delete2("delete from transmission where UserId=:{UserId} and Status in ('COMPLETED','CANCELED','STOPPED') and SessionId not in ( "
		                + "\tselect SessionId "
		                + "\tfrom transmission "
		                + "\twhere UserId=:{UserId}  "
		                + "\tand Status in ('COMPLETED','CANCELED','STOPPED') "
		                + "\torder by Date desc "
		                + "\tlimit 1000 "
		                + "\t) ", userIdMap);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
    /**
     * Returns the single row keyed by the (UserId, SessionId) primary key.
     */
    public final TypedMap selectTransmission(String userId, String sessionId) {
    logger.info("+ LogDao.selectTransmission");
    TypedMap params = new TypedMap();
    params.putValue("UserId", userId);
    params.putValue("SessionId", sessionId);    return database.selectOne("select UserId, SessionId, NoOfTotalFiles, NoOfFilesSent, TotalBytesSent "
                + "\t,TotalBytes, CurrentTab, SourceId, TargetId, ControllerId "
                + "\t,Status, StopReason, FileName, Date, ControllerName "
                + "\t,SourceName, TargetName, Role, TransferType, NoOfSkippedFiles, SkippedBytes from transmission where UserId = :{UserId} and SessionId = :{SessionId} ", params);
    }

    /**
     * Every named column is bound from row. A second insert with the same UserId and SessionId
     * conflicts with the primary key.
     */
    public final synchronized int insertTransmission(TypedMap row) {
    logger.info("+ LogDao.insertTransmission");
    return database.insert("insert into transmission ( "
                + "\tUserId "
                + "\t,SessionId "
                + "\t,NoOfTotalFiles "
                + "\t,NoOfFilesSent "
                + "\t,TotalBytesSent "
                + "\t,TotalBytes "
                + "\t,CurrentTab "
                + "\t,SourceId "
                + "\t,TargetId "
                + "\t,ControllerId "
                + "\t,Status "
                + "\t,StopReason "
                + "\t,FileName "
                + "\t,Date "
                + "\t,ControllerName "
                + "\t,SourceName "
                + "\t,TargetName "
                + "\t,Role "
                + "\t,TransferType    "
                + ",NoOfSkippedFiles    "
                + ",SkippedBytes ) values ( "
                + "\t:{UserId} "
                + "\t,:{SessionId} "
                + "\t,:{NoOfTotalFiles} "
                + "\t,:{NoOfFilesSent} "
                + "\t,:{TotalBytesSent} "
                + "\t,:{TotalBytes} "
                + "\t,:{CurrentTab} "
                + "\t,:{SourceId} "
                + "\t,:{TargetId} "
                + "\t,:{ControllerId} "
                + "\t,:{Status} "
                + "\t,:{StopReason} "
                + "\t,:{FileName} "
                + "\t,:{Date} "
                + "\t,:{ControllerName} "
                + "\t,:{SourceName} "
                + "\t,:{TargetName} "
                + "\t,:{Role} "
                + "\t,:{TransferType} "
                + "\t,:{NoOfSkippedFiles} "
                + "\t,:{SkippedBytes} ) ", row);
    }

    /**
     * Partial update: a null parameter keeps the stored value through ifnull, so only non-null
     * fields change. UserId and SessionId only select the row and are never changed.
     */
    public final synchronized int updateTransmission(TypedMap row) {
    logger.info("+ LogDao.updateTransmission");
    return database.update("update transmission set NoOfTotalFiles=ifnull(:{NoOfTotalFiles},NoOfTotalFiles) "
                + "\t,NoOfFilesSent=ifnull(:{NoOfFilesSent},NoOfFilesSent) "
                + "\t,TotalBytesSent=ifnull(:{TotalBytesSent},TotalBytesSent) "
                + "\t,TotalBytes=ifnull(:{TotalBytes},TotalBytes) "
                + "\t,CurrentTab=ifnull(:{CurrentTab},CurrentTab) "
                + "\t,SourceId=ifnull(:{SourceId},SourceId) "
                + "\t,TargetId=ifnull(:{TargetId},TargetId) "
                + "\t,ControllerId=ifnull(:{ControllerId},ControllerId) "
                + "\t,Status=ifnull(:{Status},Status) "
                + "\t,StopReason=ifnull(:{StopReason},StopReason) "
                + "\t,FileName=ifnull(:{FileName},FileName) "
                + "\t,Date=ifnull(:{Date},Date) "
                + "\t,ControllerName=ifnull(:{ControllerName},ControllerName) "
                + "\t,SourceName=ifnull(:{SourceName},SourceName) "
                + "\t,TargetName=ifnull(:{TargetName},TargetName) "
                + "\t,TransferType=ifnull(:{TransferType},TransferType) "
                + "\t,NoOfSkippedFiles=ifnull(:{NoOfSkippedFiles},NoOfSkippedFiles) "
                + "\t,SkippedBytes=ifnull(:{SkippedBytes},SkippedBytes) "
                + "\t,Role=ifnull(:{Role},Role) where UserId = :{UserId} and SessionId = :{SessionId} ", row);
    }

    public final synchronized int deleteTransmission(TypedMap row) {
    logger.info("+ LogDao.deleteTransmission");
    return database.delete2("delete from transmission where UserId = :{UserId} and SessionId = :{SessionId} ", row);
    }

	/**
	 * Pages over the user's 1000 most recent finished transmissions, the same cap kept by
	 * pruneTransmissions. controllerName tells FromToSort which side is this computer.
	 */
	public final List selectTransmissionList(String userId, String controllerName, String sortField, boolean isAscending, String fieldName, int count)
	{
		logger.info("+ LogDao.selectTransmissionList");

	    TypedMap params = new TypedMap();
	    params.putValue("UserId", userId);
	    params.putValue("ComputerName", controllerName);
	    // "Status" and "FromTo" are mapped to the computed columns below, because the raw columns
	    // would sort alphabetically instead of by these ranks.
	    if("Status".equalsIgnoreCase(sortField)) sortField = "StatusSort";
	    if("FromTo".equalsIgnoreCase(sortField)) sortField = "FromToSort";
	    // StatusSort ranks STOPPED 1, CANCELED 2, COMPLETED 3. FromToSort joins a type digit, then
	    // 1 or 2 for whether this computer is the source, then 3 or 4 for whether it is the
	    // target, then both names upper-cased. For example, a D2S transfer from "pc1" to "Tab"
	    // with controllerName "pc1" gives "214PC1TAB".
	    return database.selectPage("select * from ( "
                + "\tselect a.* "
                + "\t\t,(case when Status = 'STOPPED' then 1  "
                + "\t\t\t   when Status = 'CANCELED' then 2               when Status = 'COMPLETED' then 3 "
                + "\t\t\t   else 999 end) as StatusSort"
                + "\t\t,(case when TransferType ='D2D' then '1' "
                + "\t\t\t   when TransferType ='D2S' then '2' "
                + "\t\t\t   when TransferType ='DMS' then '3' "
                + "\t\t\t   else '9' END) "
                + "\t\t||(case when SourceName = :{ComputerName} then 1 else 2 end || case when targetName = :{ComputerName} then 3 else 4 end) "
                + "\t\t|| upper(SourceName)||upper(TargetName) as FromToSort "
                + "\tfrom transmission a "
                + "\twhere a.UserId = :{UserId} "
                + "\tand a.Status in ('COMPLETED','CANCELED','STOPPED') "
                + "\torder by a.Date desc limit 1000 "
                + "\t) ", params, null, null, sortField, isAscending, null, "SessionId", fieldName, null, null, count, null);
	}

	/**
	 * Counts over the same newest-1000 window of finished rows that selectTransmissionList pages
	 * over.
	 */
	public final int selectTransmissionCount(String userId)
	{
		    logger.info("+ LogDao.selectTransmissionCount");

		    TypedMap params = new TypedMap();
		    params.putValue("UserId", userId);
		    return database.selectCount("select * from ( "
                + "\tselect a.* "
                + "\t\t,(case when Status = 'STOPPED' then 1  "
                + "\t\t\t   when Status = 'CANCELED' then 2               when Status = 'COMPLETED' then 3 "
                + "\t\t\t   else 999 end) as StatusSort"
                + "\t\t,(case when TransferType ='D2D' then '1' "
                + "\t\t\t   when TransferType ='D2S' then '2' "
                + "\t\t\t   when TransferType ='DMS' then '3' "
                + "\t\t\t   else '9' END) "
                + "\t\t||(case when SourceName = :{ComputerName} then 1 else 2 end || case when targetName = :{ComputerName} then 3 else 4 end) "
                + "\t\t|| upper(SourceName)||upper(TargetName) as FromToSort "
                + "\tfrom transmission a "
                + "\twhere a.UserId = :{UserId} "
                + "\tand a.Status in ('COMPLETED','CANCELED','STOPPED') "
                + "\torder by a.Date desc limit 1000 "
                + "\t) ", params, null, null);
	}

	/**
	 * A null userId is matched as the empty string. "ALL" deletes every finished row of the user.
	 * Any other type deletes only finished rows whose Status equals it, so an unfinished status
	 * deletes nothing. A null type is stored as "" by putString and matches no row.
	 */
	public final synchronized int deleteTransmissionByUserId(String userId, String type) {
    if (userId == null) {
        logger.info("+ LogDao.deleteTransmissionByUserId:[null]");
    } else {
        logger.info("+ LogDao.deleteTransmissionByUserId:" + userId);
    }

    TypedMap params = new TypedMap();
    if (userId == null)
        params.putString("UserId", "");
    else
        params.putString("UserId", userId);

    if ("ALL".equals(type)) {
        return database.delete2("delete from transmission where UserId = :{UserId} and Status in ('COMPLETED','CANCELED','STOPPED') ", params);
    } else {
        params.putString("Status", type);
        return database.delete2("delete from transmission where UserId = :{UserId} and Status in ('COMPLETED','CANCELED','STOPPED') and (:{Status} is null or Status = :{Status}) ", params);
    }
	}
}
