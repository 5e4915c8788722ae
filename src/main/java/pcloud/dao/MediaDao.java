/*
 * Keeps a SQLite catalogue of media rows, one database file per peer id, and serves the listing,
 * counting and summary queries built on it. getInstance opens and caches one instance per id. Its
 * constructor syncs tables, triggers and indexes, renews the DBKey when any object changed, and
 * purges inactive rows older than 24 hours. A row is active when UseYn is 'Y'. Triggers journal
 * each local-peer insert, delete or UseYn flip as Add or Delete, and listJournal reads these back
 * by No. Most queries treat '' as any peer or type, and with no peer they merge copies across
 * peers through a grouped outer query.
 */
package pcloud.dao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import link.util.system.SystemPaths;
import pcloud.signin.SignInManager;

/**
 * Instances exist only through getInstance, which keeps one per peer id. Every public query runs
 * against the database opened for that id, yet rows for any PeerId can be stored in it.
 */
public class MediaDao {
	/**
	 * Directory holding every media_<peerId>.mta file. listPeerIds builds the same path on its
	 * own, so both must change together.
	 */
	private static String dbPath = SystemPaths.dataRoot + File.separator + "db";
	/**
	 * Entries are added only by getInstance and never removed, so an instance, once built, is
	 * reused for every later call with that id.
	 */
	private static HashMap instances = new HashMap();	// 각 PeerId 별 인스턴스를 저장
	/**
	 * Set once in the constructor; every query method goes through this handle.
	 */
	private GenericDao database = null;
	private static Logger logger = Logger.getLogger(MediaDao.class);

	/**
	 * Read once when the class loads. The trigger texts below embed this value, and the
	 * constructor swaps it for the id current at construction time.
	 */
	private static String peerId = SignInManager.getCurrentDeviceId() ;
	/**
	 * Trigger text: each insert of a row whose PeerId equals the embedded device id appends an
	 * 'Add' journal row. That row is stamped with STRFTIME('%s','now'), the current Unix time in
	 * seconds. Inserts for other peers leave the journal untouched.
	 */
	private static String insertTriggerSql = new StringBuilder()
	.append("CREATE TRIGGER trigger_media_insert INSERT ON media ")
	.append("WHEN new.PeerId = '").append(peerId).append("' ")
	.append("BEGIN ")
	.append("INSERT INTO journal (Command,Date,PeerId,Hash,MediaType) ")
	.append("VALUES ('Add',STRFTIME('%s','now'),new.PeerId,new.Hash,new.MediaType);")
	.append("END;")
	.toString();
	
	/**
	 * Fires only when a local-peer row changes its UseYn. N to Y journals 'Add' and Y to N
	 * journals 'Delete'. Any other change, such as NULL to Y, matches no CASE branch and writes a
	 * journal row with a NULL Command, which listJournal skips.
	 */
	private static String updateTriggerSql = new StringBuilder()
	.append("CREATE TRIGGER trigger_media_update UPDATE ON media ")
	.append("WHEN new.PeerId = '").append(peerId).append("' AND old.UseYn!=new.UseYn ")
	.append("BEGIN ")
	.append("INSERT INTO journal (Command,Date,PeerId,Hash,MediaType) VALUES ")
	.append("( CASE ")
	.append(" WHEN old.UseYn='N' AND new.UseYn='Y' THEN 'Add' " ) 
	.append(" WHEN old.UseYn='Y' AND new.UseYn='N' THEN 'Delete' " )
	.append(" END ,STRFTIME('%s','now'),new.PeerId,new.Hash,new.MediaType);")
	.append("END;")
	.toString();
	
	/**
	 * Journals a 'Delete' for every removed local-peer row, taking Hash and MediaType from the old
	 * row, since a deleted row has no new values.
	 */
	private static String deleteTriggerSql = new StringBuilder()
	.append("CREATE TRIGGER trigger_media_delete DELETE ON media ")
	.append("WHEN old.PeerId = '").append(peerId).append("' ")
	.append("BEGIN ")
	.append("INSERT INTO journal (Command,Date,PeerId,Hash,MediaType) ")
	.append("VALUES ('Delete',STRFTIME('%s','now'),old.PeerId,old.Hash,old.MediaType);")
	.append("END;")
	.toString();
	
	/**
	 * Each syncObject call that returns true marks the schema as changed, and that forces a new
	 * DBKey further down. Objects go in dependency order: tables first, then the triggers that
	 * refer to media and journal, then the indexes on media.
	 */
	private MediaDao(String peerId) {
		try {
			// For peer id P1 the file is media_P1.mta in the db directory under
			// SystemPaths.dataRoot.
			database = GenericDao.open(dbPath, "media_"+peerId+".mta", AccessMode.writable);
			
			boolean schemaChanged = false;
			
			// info holds the single DBKey row managed by getDbKey and saveDbKey.
			if( database.syncObject( SchemaObjectType.table,"info"
									 ,"CREATE TABLE info ( DBKey TEXT NOT NULL);"  
									 ,null)) schemaChanged = true;

			// The primary key is (PeerId, Hash), so a hash appears at most once per peer. UseYn
			// 'Y' marks a row active. upsertMedia and the updateUseYn methods stamp Date with
			// local time, and the startup cleanup compares against that stamp.
			if( database.syncObject( SchemaObjectType.table,"media"
					,new StringBuilder()
					.append("CREATE TABLE media ( ")
					.append("PeerId TEXT NOT NULL,")
					.append("Hash TEXT NOT NULL,")
					.append("UseYn TEXT ,")
					.append("MediaType TEXT ,")
					.append("FilePath TEXT,")
					.append("FileName TEXT,")
					.append("Version TEXT ,")
					.append("Date TEXT,")
					.append("InternetMediaType TEXT,")
					.append("Title TEXT,")
					.append("FileExtension TEXT,")
					.append("FileSize INTEGER,")
					.append("FolderId TEXT,")
					.append("FolderPath TEXT,")
					.append("FolderName TEXT,")
					.append("FileModifiedDateLocal INTEGER,")
					.append("FileCreatedDateLocal INTEGER,")				
					.append("FolderModifiedDateLocal INTEGER,")
					.append("FolderCreatedDateLocal INTEGER,")
					.append("RecordedDate String,")
					.append("AlbumId TEXT,")
					.append("Album TEXT,")
					.append("Duration INTEGER,")
					.append("Format TEXT,")
					.append("Width TEXT,")
					.append("Height TEXT,")
					.append("PerformerId TEXT,")
					.append("Performer TEXT,")
					.append("Composer TEXT,")
					.append("GenreId TEXT,")
					.append("Genre TEXT,")
					.append("TrackPosition TEXT,")
					.append("CheckSum TEXT,")
					.append("ThumbnailUri TEXT,")
					.append("Bookmark INTEGER,")
					.append("Orientation INTEGER,")
					.append("Latitude TEXT,")
					.append("Longitude TEXT,")
					.append("LocationId TEXT,")
					.append("Uri TEXT,")
					.append("CaptionType TEXT ,")  
					.append("CaptionUrl TEXT ,")  
					.append("CaptionSubIdxUrl TEXT ,")
					.append("PRIMARY KEY (PeerId,Hash)")
					
					.append(");")
					.toString() 
					,null)) schemaChanged = true;

			// Filled only by the media triggers. No is AUTOINCREMENT, so numbers keep rising even
			// after clearJournal empties the table, and readers page through it by No.
			if( database.syncObject( SchemaObjectType.table,"journal",
					new StringBuilder()
					.append("CREATE TABLE journal ( ")
					.append("No INTEGER PRIMARY KEY AUTOINCREMENT,")
					.append("Command TEXT,")
					.append("Date DATETIME,")
					.append("PeerId TEXT,")
					.append("Hash TEXT,")
					.append("MediaType TEXT")
					.append(");")
					.toString() 
					,null)) schemaChanged = true;

			// insertSyncHistory adds rows here, and getLastSyncHistory reads the newest one by No.
			if( database.syncObject( SchemaObjectType.table,"synchist",
					new StringBuilder()
					.append("CREATE TABLE synchist ( ")
					.append("No INTEGER PRIMARY KEY AUTOINCREMENT,")
					.append("Version TEXT,")
					.append("Type TEXT,")
					.append("Date TEXT,")
					.append("PeerId TEXT,")
					.append("Command TEXT,")
					.append("Status Number,")
					.append("Request TEXT,")
					.append("Response TEXT")
					.append(");")
					.toString() 
					,null)) schemaChanged = true;

			
			// The trigger text carries the device id seen at class load, and replacing that quoted
			// id with the current one makes the trigger match the device signed in now. For
			// example, with X at load and Y now, new.PeerId = 'X' becomes new.PeerId = 'Y'.
			if( database.syncObject( SchemaObjectType.trigger,"trigger_media_insert"
					,insertTriggerSql.replace("PeerId = '" + MediaDao.peerId + "'", "PeerId = '" + SignInManager.getCurrentDeviceId() + "'") 
					,null)) schemaChanged = true;
			
			// Same id substitution as the insert trigger. The condition also requires UseYn to
			// differ between the old and new row.
			if( database.syncObject( SchemaObjectType.trigger,"trigger_media_update"
					,updateTriggerSql.replace("PeerId = '" + MediaDao.peerId + "'", "PeerId = '" + SignInManager.getCurrentDeviceId() + "'") 
					,null)) schemaChanged = true;
			
			// Same substitution. Here the replaced text sits in old.PeerId = '...', because a
			// deleted row only has old values.
			if( database.syncObject( SchemaObjectType.trigger,"trigger_media_delete"
					,deleteTriggerSql.replace("PeerId = '" + MediaDao.peerId + "'", "PeerId = '" + SignInManager.getCurrentDeviceId() + "'") 
					,null)) schemaChanged = true;
			
			// File Path 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_FilePath"
					,"CREATE INDEX index_media_FilePath ON media (FilePath);" 
					,null)) schemaChanged = true;
			
			// Title 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_Title"
					,"CREATE INDEX index_media_Title ON media (PeerId,MediaType,UseYn,Title);" 
							,null)) schemaChanged = true;

			// AlbumId 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_AlbumId"
					,"CREATE INDEX index_media_AlbumId ON media (AlbumId,PeerId,MediaType,UseYn,Title);" 
							,null)) schemaChanged = true;

			// PerformerId 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_PerformerId"
					,"CREATE INDEX index_media_PerformerId ON media (PerformerId,PeerId,MediaType,UseYn,Title);" 
							,null)) schemaChanged = true;

			// GenreId 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_GenreId"
					,"CREATE INDEX index_media_GenreId ON media (GenreId,PeerId,MediaType,UseYn,Title);" 
							,null)) schemaChanged = true;													

			// FolderId 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_FolderId"
					,"CREATE INDEX index_media_FolderId ON media (FolderId,PeerId,MediaType,UseYn,Title);" 
							,null)) schemaChanged = true;								
			// Album 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_Album"
					,"CREATE INDEX index_media_Album ON media (Album);" 
							,null)) schemaChanged = true;		

			// Performer 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_Performer"
					,"CREATE INDEX index_media_Performer ON media (Performer);" 
							,null)) schemaChanged = true;
						
			// Genre 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_Genre"
					,"CREATE INDEX index_media_Genre ON media (Genre);" 
							,null)) schemaChanged = true;	

			// FolderPath 인덱스 생성
			if( database.syncObject( SchemaObjectType.index,"index_media_FolderPath"
					,"CREATE INDEX index_media_FolderPath ON media (FolderPath);" 
					,null)) schemaChanged = true;
		
			// A DBKey is a millisecond timestamp string. A missing row gets a fresh key. An
			// existing key is replaced when any syncObject call above returned true or when its
			// value is null or empty, so the key changes with every schema change.
			TypedMap dbKey = this.getDbKey();
			if( dbKey == null ){
				dbKey = new TypedMap();
				dbKey.putString("DBKey",Long.toString(System.currentTimeMillis()));
				this.saveDbKey(dbKey);
			}else if( schemaChanged == true || dbKey.getString("DBKey")==null || dbKey.getString("DBKey").isEmpty() ){
				dbKey.putString("DBKey",Long.toString(System.currentTimeMillis()));
				this.saveDbKey(dbKey);
			}
			
			// 일정기간 동안 사용하지 않은 정보 삭제
			int deleteMediaLongTimeNotUseCount = database.delete2(
				  "DELETE FROM media WHERE UseYn != 'Y' AND Date <= datetime('now','localtime','-24 hours') "
				  ,null);
			// The count logged here comes from the cleanup just above. It deletes rows whose UseYn
			// is set but not 'Y' and whose Date is at least 24 hours before local now. Rows with
			// NULL UseYn or NULL Date never match. The comparison is textual, so it relies on Date
			// keeping the DATETIME('now','localtime') format that the update methods write.
			logger.warn("+ deleteMediaLongTimeNotUseCount: " + deleteMediaLongTimeNotUseCount);
			
		} catch (Exception e) {
			// The failure is logged and rethrown. getInstance then stores nothing, and a later
			// call with the same peer id runs the whole setup again.
			logger.error("+ MediaDao - checking scheme error:" + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Synchronized so that the containsKey check, the construction and the put happen under the
	 * class lock. Two threads asking for the same peer id therefore never both construct an
	 * instance. A constructor failure propagates before the put, leaving the cache unchanged.
	 */
	public synchronized static MediaDao getInstance(String peerId) {
			if(!instances.containsKey(peerId) ) {
				MediaDao instance = new MediaDao(peerId)	;
				instances.put(peerId, instance);
			}
			return (MediaDao)instances.get(peerId);
	}
	
	/**
	 * Derives peer ids from file names in the db directory rather than from the cache, so it also
	 * reports peers whose database has not been opened in this process. It returns null, not an
	 * empty list, when the directory is missing, after creating it. A failure during the scan is
	 * logged and the ids found so far are returned.
	 */
	public static List listPeerIds() {
		List list = new ArrayList();
		try{
			File dbPath = new File(SystemPaths.dataRoot + File.separator + "db");
			if( !dbPath.isDirectory() ){
				logger.error("There is not DB path.");
				dbPath.mkdirs();
				return null;
			}
			
			for( File f : dbPath.listFiles() ){
				
				// Example: media_P1.mta splits into media and P1.mta, and the text before the
				// first dot gives P1. A name with a second underscore, media_A_B.mta, yields only
				// A. Files whose first part is not media are ignored.
				String[] s = f.getName().split("_");
				if( s.length > 1 && "media".equals(s[0])){
					list.add(s[1].split("\\.")[0]);
				}				
			}
			
		}catch(Exception e){
			logger.info(e);
		}
		return list;
	}
	
	/**
	 * Builds the SQL text spliced in through #{clauseFilter}, keeping fieldName inside (include)
	 * or outside (exclude) the values, quoted inline with single quotes doubled. Example: m.Hash,
	 * include, items a and b'c gives " AND m.Hash in ('a','b''c')". A null or empty field name or
	 * a null list gives "". An empty list gives "" when excluding but " AND m.Hash in ()" when
	 * including, which matches no rows. A null item is written as the text 'null'.
	 */
	private static String buildInClause(String fieldName, boolean include, List items){
		if( fieldName==null || fieldName.isEmpty() || items == null ) return "";
		StringBuffer sb = new StringBuffer();
		
		if( include ){
			sb.append(" AND " + fieldName);
			sb.append(" in (");
			int itemSize = items.size();
			for( int i = 0; i < itemSize ; i++ ){
				String item = (String)items.get(i);
				// 값 안의 작은따옴표는 이중으로 이스케이프
				sb.append("'"+(item==null ? null : item.replace("'","''"))+"'");
				if( (i+1) < itemSize ) sb.append(",");
			}
			sb.append(")");
		}else if( items.size() > 0 ){
			sb.append(" AND " + fieldName);
			sb.append(" not in (");
			int itemSize = items.size();
			for( int i = 0; i < itemSize ; i++ ){
				String item = (String)items.get(i);
				// 값 안의 작은따옴표는 이중으로 이스케이프
				sb.append("'"+(item==null ? null : item.replace("'","''"))+"'");
				if( (i+1) < itemSize ) sb.append(",");
			}
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	/**
	 * Opens the outer query used when no peer is given. It selects everything from a subquery and
	 * adds PeerIds, the comma-joined PeerId values of each group. buildOrderClause closes the '('
	 * opened here, and every caller sets the two together.
	 */
	private static String groupConcatHead(){
		StringBuffer sb = new StringBuffer();
		sb.append(" select *, group_concat(PeerId,',') as PeerIds from (");
		return sb.toString();
	}
	/**
	 * Orders the subquery rows, closes the subquery, then groups the outer query by groupBy, so
	 * copies of the same item held by several peers collapse into one row.
	 */
	private static String buildOrderClause(String groupBy, String sortBy){
		StringBuffer sb = new StringBuffer();
		
		// Read on each call, so the ranking follows whichever device is signed in now.
		String peerId = SignInManager.getCurrentDeviceId();
		sb.append(" order by ");
		// Only these two sort keys add a leading __sortIndex(sortBy) asc term. Any other value,
		// including the null that the count methods pass, leaves just the peer ranking.
		if(sortBy!=null&&(sortBy.equals("FileCreatedDateLocal")||sortBy.equals("__dateToLong(RecordedDate)"))){
			sb.append(" __sortIndex( ");
			sb.append(sortBy);
			sb.append(" ) asc, ");
		}
		// Ranks rows by PeerId, ascending: the current device scores 9, ids starting with MAC
		// score 8, ids starting with IMEI score 7, and all others score 0. The current device's
		// rows therefore come last within the subquery. The columns that select * carries into
		// each group come from one of the group's rows, as SQLite picks it.
		sb.append(" (case when PeerId = '" + peerId + "' then 9 ");
		sb.append(" when PeerId like 'MAC%' then 8 ");
		sb.append(" when PeerId like 'IMEI%' then 7 ");
		sb.append(" else 0 end) asc ");
		// With groupBy AlbumId and a null sortBy this produces " order by (case when PeerId =
		// '<id>' then 9 ... else 0 end) asc ) group by AlbumId".
		sb.append(" ) group by " + groupBy);
		return sb.toString();
	}
	
	/**
	 * The constructor treats a null result as meaning no key has been stored yet.
	 */
	public final TypedMap getDbKey() {
		return database.selectOne(
   "SELECT DBKey FROM info"
 , null); 
	}
	/**
	 * Empties info before inserting, so after this call the table holds one row. The map must
	 * carry DBKey. Returns the insert's result.
	 */
	public final int saveDbKey(TypedMap map) {
		database.delete2(
   "DELETE FROM info;"
 		 ,map);
		return database.insert(
 "INSERT INTO info (DBKey) VALUES (:{DBKey})"
 ,map); 
	}

	/**
	 * Distinct folder paths of this peer's active rows. Inactive rows do not contribute.
	 */
	public final ArrayList getFolderPaths(String peerId) {
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);

		ArrayList al = database.selectList(
 "SELECT DISTINCT FolderPath FROM media WHERE PeerId=:{PeerId} AND UseYn='Y' "
 ,in);
		
		return al;
	}

	
	/**
	 * Deactivates every row of one peer and media type without touching Date, so the 24-hour
	 * cleanup judges these rows by their previous stamp. For the local peer, each row going from Y
	 * to N adds a 'Delete' journal row through the update trigger. Rows that are already N add
	 * nothing.
	 */
	public final int markAllUnused(String peerId,String mediaType) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		
		return database.update(
   "UPDATE media SET UseYn = 'N' WHERE PeerId=:{PeerId} AND MediaType=:{MediaType}"
 ,in);
	}
	
	/**
	 * Deletes, through database.update, every row whose PeerId matches the LIKE pattern
	 * peerId.toLowerCase()+'_%'. Example: DEV gives dev_%, which matches DEV_1 because SQLite LIKE
	 * ignores ASCII case. In LIKE, '_' matches any single character, so devX2 matches as well.
	 * Local-peer deletions are journaled by the delete trigger.
	 */
	public final int deleteByPeer(String peerId) {
		TypedMap in = new TypedMap();
		in.putString("SpName",peerId.toLowerCase()+"_%");
		
		return database.update(
   "DELETE FROM media WHERE PeerId like :{SpName}"
 ,in);
	}
	
	/**
	 * True when a row exists for the pair, active or not. A null from selectOne is taken as no
	 * row.
	 */
	public final boolean hasMedia(String peerId,String hash) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Hash", hash);
		
		TypedMap out = database.selectOne(
   "SELECT 1 FROM media WHERE PeerId=:{PeerId} AND Hash=:{Hash}"
 ,in);
		
		if( out!=null )return true;
		else return false;
	}
	
	/**
	 * Full row for the (PeerId, Hash) key, whatever its UseYn. The primary key allows at most one
	 * such row.
	 */
	public final TypedMap getMediaItem(String peerId,String hash) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Hash", hash);
		return database.selectOne( 
  "SELECT "
+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
+" ,m.FolderCreatedDateLocal "
+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
+" ,m.Uri " 
+" ,m.CaptionType " 
+" ,m.CaptionUrl " 
+" ,m.CaptionSubIdxUrl " 
+" FROM media m WHERE m.PeerId=:{PeerId} AND m.Hash=:{Hash}"
  ,in);		
	}
	
	/**
	 * Reads only five columns of the same keyed row, also regardless of UseYn.
	 */
	public final TypedMap getMediaStatus(String peerId,String hash) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Hash", hash);
		
		return database.selectOne( 
   "SELECT ThumbnailUri, Version, FileSize, FileModifiedDateLocal, UseYn FROM media WHERE PeerId=:{PeerId} AND Hash=:{Hash}"
 ,in);		
	}

	/**
	 * Writes the caller's map as a whole row, forcing UseYn to 'Y' and Date to local now. PeerId
	 * and Hash are put into the caller's map first, so the map is changed. INSERT OR REPLACE
	 * overwrites any row with the same key. For the local peer the insert trigger journals an
	 * 'Add' each time, even when the row was already active.
	 */
	public final int upsertMedia(String peerId,String hash,TypedMap in){
		in.putString("PeerId", peerId);
		in.putString("Hash", hash);
		
		return database.insert(
			  "INSERT OR REPLACE INTO media (PeerId,Hash,UseYn,FilePath,FileName,Version,Date" 
			+",MediaType,InternetMediaType,Title,FileExtension,FileSize"
			+",FolderId,FolderPath,FolderName,FolderModifiedDateLocal,FolderCreatedDateLocal,RecordedDate,FileModifiedDateLocal,FileCreatedDateLocal"
			+",AlbumId,Album,Duration,Format,Width,Height,PerformerId,Performer,Composer,GenreId,Genre,TrackPosition"
			+",CheckSum,ThumbnailUri"
			+",Bookmark,Orientation,Latitude,Longitude,LocationId,Uri"
			+",CaptionType,CaptionUrl,CaptionSubIdxUrl"
			+") VALUES ("
			+" :{PeerId} ,:{Hash} ,'Y'," 
			+" :{FilePath} ,:{FileName} ,:{Version},DATETIME('now','localtime')," 
			+":{MediaType} ,:{InternetMediaType} ,:{Title} ,:{FileExtension} ,:{FileSize}"
			+",:{FolderId},:{FolderPath},:{FolderName} ,:{FolderModifiedDateLocal},:{FolderCreatedDateLocal},:{RecordedDate} ,:{FileModifiedDateLocal} ,:{FileCreatedDateLocal} "
			+",:{AlbumId}, :{Album} ,:{Duration} ,:{Format} ,:{Width} ,:{Height}, :{PerformerId}, :{Performer} ,:{Composer} ,:{GenreId}, :{Genre} ,:{TrackPosition} "
			+",:{CheckSum} ,:{ThumbnailUri}"
			+",:{Bookmark} ,:{Orientation} ,:{Latitude} ,:{Longitude} ,:{LocationId} ,:{Uri}"
			+",:{CaptionType},:{CaptionUrl},:{CaptionSubIdxUrl}"
			+" )",	in);
	}

	/**
	 * Sets UseYn and Date on this peer's active rows for which __fileExist(FilePath) returns 0.
	 * The UPDATE runs through delete2, and its count is returned. With useYn 'N' on the local
	 * peer, each changed row is journaled as 'Delete'.
	 */
	public final int updateUseYnIfMissing(String peerId,String useYn) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("UseYn", useYn);
		return database.delete2(
			  "UPDATE media SET UseYn=:{UseYn}  "  
			+"  ,Date = DATETIME('now','localtime') WHERE PeerId=:{PeerId} AND UseYn = 'Y' AND __fileExist(FilePath)=0 "
			,in);
	}

	/**
	 * FilePath is matched as a prefix through LIKE folderPath||'%'. Example: /music/a matches
	 * /music/a/x.mp3 and also /music/ab.mp3, and any '%' or '_' inside folderPath acts as a
	 * wildcard. Rows that already hold useYn are re-stamped but not journaled, because their UseYn
	 * does not change.
	 */
	public final int updateUseYnByPathPrefix(String peerId,String folderPath,String useYn) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("FilePath", folderPath);
		in.putString("UseYn", useYn);
		return database.update(
			  "UPDATE media SET UseYn = :{UseYn}  "  
			+"  ,Date = DATETIME('now','localtime') WHERE PeerId=:{PeerId} AND FilePath LIKE :{FilePath}||'%' "
				,in);
	}
	
	/**
	 * Sets UseYn on one row and stamps Date. The update trigger journals only when the value
	 * actually changes.
	 */
	public final int updateUseYnByHash(String peerId,String hash,String useYN) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Hash", hash);
		in.putString("UseYn", useYN);
		
		return database.update(
			  "UPDATE media SET UseYn = :{UseYn} " 
			 +"  ,Date = DATETIME('now','localtime') WHERE PeerId=:{PeerId} AND Hash=:{Hash}"
			 ,in);
	}
	
	/**
	 * Removes one row outright. The delete trigger journals it for the local peer whatever its
	 * UseYn was.
	 */
	public final int deleteMedia(String peerId,String hash) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Hash", hash);
		return database.delete2(
			  "DELETE FROM media WHERE PeerId=:{PeerId} AND Hash=:{Hash}"
			  ,in);					
	}
	
	/**
	 * sync history(synchist) 삭제. command가 빈 문자열이면 모든 Command 대상
	 */
	public final int deleteSyncHistory(String type,String peerId ,String command) {
		// With command '', the CASE compares Command with itself. That comparison is not true for
		// rows whose Command is NULL, so those rows survive.
		TypedMap in = new TypedMap();
		in.putString("Type", type);
		in.putString("PeerId", peerId);
		in.putString("Command",command);
		return database.delete2(
			  "DELETE FROM synchist WHERE Type=:{Type} AND PeerId=:{PeerId} AND Command=(CASE WHEN :{Command}='' THEN Command ELSE :{Command} END)"
			, in);
	}
	
	/**
	 * journal 전체 삭제
	 */
	public final int clearJournal() {
		// AUTOINCREMENT keeps its highest used value, so journal rows added later continue
		// numbering after the deleted ones.
		final int retCount;
		retCount = database.delete2(
			  "DELETE FROM journal",null);		
			return retCount;
	}
	
	/**
	 * Count and total FileSize of one peer's active rows of one type. Because of GROUP BY, no
	 * matching rows means no result row at all rather than zeros, and DISTINCT adds nothing since
	 * grouping already yields one row per pair.
	 */
	public final TypedMap getMediaTypeSummary(String peerId,String mediaType) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		
		return database.selectOne(
   "SELECT DISTINCT "
 +" m.PeerId,m.MediaType,COALESCE(COUNT(*),0) AS Count,COALESCE(SUM(m.FileSize),0) AS SizeBytes"
 +" FROM media m"
 +" WHERE m.PeerId=:{PeerId} AND m.MediaType=:{MediaType} AND m.UseYn = 'Y' GROUP BY m.PeerId,m.MediaType" 
 ,in);		
	}

	/**
	 * No GROUP BY, so the aggregate returns exactly one row even when nothing matches: COUNT gives
	 * 0, and COALESCE turns the NULL SUM into 0. Directory is a FilePath prefix under the same
	 * LIKE rules as updateUseYnByPathPrefix.
	 */
	public final TypedMap getDirectorySummary(String peerId,String folderPath) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Directory", folderPath);
		
		return database.selectOne(
			   "SELECT " 
			 +" COALESCE(COUNT(*),0) AS Count " 
			 +" ,COALESCE(SUM(m.FileSize),0) AS SizeBytes " 
			 +" FROM media m "
			 +" WHERE m.PeerId = :{PeerId} AND m.FilePath LIKE :{Directory}||'%' AND m.UseYn = 'Y' "
			 ,in);	
	}
	
	/**
	 * Yields a row when any active row under the prefix has a Version different from the given
	 * one, older or newer, and no row otherwise. Rows with a NULL Version never match.
	 */
	public final TypedMap hasNewerVersionInDirectory(String peerId,String folderPath,String version) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Directory", folderPath);
		in.putString("Version", version);
		
		return database.selectOne(
				   "SELECT 1 FROM media m" 
				 +" WHERE m.PeerId = :{PeerId} AND m.FilePath LIKE :{Directory}||'%' AND m.Version!=:{Version} AND m.UseYn = 'Y' LIMIT 1 "
				 ,in);					
	}
	
	/**
	 * 전체 미디어 파일 개수 조회
	 */
	public final int countMedia(String peerId,String mediaType) throws Exception {

		// An empty PeerId or MediaType turns its CASE into a self-comparison, so '' counts across
		// all peers or types, though rows whose column is NULL still drop out. The aggregate
		// yields one row even with no matches, giving Count 0.
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		
		TypedMap result = database.selectOne(
   "SELECT COALESCE(COUNT(*),0) AS Count" 
 +" FROM media m" 
 +" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
 +" AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)" 
 +" AND m.UseYn = 'Y' "
 ,in);
		// Count is read as a decimal and narrowed with intValue.
		if( result == null ) throw new Exception ("QUERY_SELECT_MEDIA_COUNT result is null");
		else return result.getDecimal("Count").intValue();
	}
	
	/**
	 * Same '' wildcards as countMedia, summing FileSize over active rows. Returns 0 when nothing
	 * matches, because COALESCE replaces the NULL sum.
	 */
	public final long sumMediaSize(String peerId,String mediaType) throws Exception {

		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		
		TypedMap result = database.selectOne(
   "SELECT COALESCE(SUM(m.FileSize),0) AS Size" 
 +" FROM media m" 
 +" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
 +" AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)" 
 +" AND m.UseYn = 'Y' "
 ,in);
		
		if( result == null ) throw new Exception ("QUERY_SELECT_MEDIA_SIZE result is null");
		else return result.getDecimal("Size").longValue();
	}
	
	/**
	 * Active row with exactly this FilePath. With '' as PeerId every peer is searched, so more
	 * than one row can match.
	 */
	public final TypedMap getMediaByFilePath(String peerId,String filePath) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("FilePath",filePath);
		
		return database.selectOne( 
   "SELECT "
 +" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
 +" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
 +" ,m.FolderCreatedDateLocal " 
 +" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
 +" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
 +" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
 +" ,m.Uri "
 +" ,m.CaptionType "
 +" ,m.CaptionUrl "
 +" ,m.CaptionSubIdxUrl " 
 + " FROM media m WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END) AND m.FilePath=:{FilePath} AND m.UseYn = 'Y' "			
 ,in);
	}

	/**
	 * Paged listing of active rows of one media type. A null peer id becomes ''. When it is empty,
	 * the query runs across peers between groupConcatHead and buildOrderClause, merging rows with
	 * equal FileName, FileExtension and FileSize into one row with a PeerIds list; for Audio the
	 * first key is Title instead of FileName. filterOption serves both as the subquery sort key
	 * and as a selectPage argument.
	 */
	public final ArrayList listMediaByType(String peerId,String mediaType,String orderField,String orderMethodAsc,String filterOption,boolean isAscending,String filterField1,String filterMediaType1,int pageNo,boolean isFilterInclude,String filterField2,List filteringHash,boolean filterHashOn){

		TypedMap in = new TypedMap();	
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("MediaType", mediaType);
		// Placed before clauseGroupFoot in the SQL, so in cross-peer mode the filter lands inside
		// the subquery, ahead of the closing parenthesis.
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));

		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "FileName,FileExtension,FileSize";
			if( "Audio".equalsIgnoreCase(mediaType) ) orderBy = "Title,FileExtension,FileSize";	
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,filterOption));
		}

		// The default sort is Title with orderField. Only for Audio with a non-empty
		// orderMethodAsc does it switch to the concatenation Title||Album||Performer with
		// orderMethodAsc.
		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() && "Audio".equalsIgnoreCase(mediaType) ){
			orderItem = "Title||Album||Performer";
			orderMethod = orderMethodAsc;
		}
		String uniqueKey = null;
		// uniqueKey stays null unless filterHashOn is true; then PeerId,Hash is passed to
		// selectPage.
		if( filterHashOn == true ) uniqueKey = "PeerId,Hash";
		
		return database.selectPage(	
			 " #{clauseGroupHead} "
		 	+" SELECT " 
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 			
			+" FROM media m "
			+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END) AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)" 
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			+" #{clauseGroupFoot} "
			,in,orderItem,orderMethod,filterOption,isAscending,"Title","Hash",filterField1,"Title",filterMediaType1,pageNo,uniqueKey);
	}
	/**
	 * Counts what listMediaByType pages over, with two differences in this code. Cross-peer
	 * grouping always uses FileName, FileExtension and FileSize, even for Audio. sortBy is null,
	 * so no __sortIndex term is added.
	 */
	public final int countMediaByType(String peerId,String mediaType,String orderField,String orderMethodAsc,boolean isFilterInclude,String filterField2,List filteringHash){

		TypedMap in = new TypedMap();	
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("MediaType", mediaType);
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));

		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "FileName,FileExtension,FileSize";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,null));
		}

		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() && "Audio".equalsIgnoreCase(mediaType) ){
			orderItem = "Title||Album||Performer";
			orderMethod = orderMethodAsc;
		}
		
		return database.selectCount(	
			 " #{clauseGroupHead} "
		 	+" SELECT " 
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 			
			+" FROM media m "
			+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END) AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)" 
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			+" #{clauseGroupFoot} "
			,in,orderItem,orderMethod);
	}
	

	/**
	 * Finds active rows of any peer that match name, extension and exact size. For Audio the name
	 * is compared with Title, otherwise with FileName; the column name is spliced in as text
	 * through #{ColumnName}. The hash filter is always inclusive, so a null list adds nothing
	 * while an empty list matches nothing.
	 */
	public final ArrayList findMediaByNameAndSize(String mediaType,String filename,String extension,long fileSize,boolean filteringHashOn,String filterField,ArrayList filteringHash){
		
		TypedMap in = new TypedMap();
		in.putString("MediaType", mediaType);

		if( "Audio".equals(mediaType) ){
			in.putString("ColumnName", "Title");
			in.putString("FileNameOrTitle", filename );
		}else{
			in.putString("ColumnName", "FileName");
			in.putString("FileNameOrTitle", filename );
		}
		
		in.putString("FileExtension", extension);
		in.putLong("FileSize", Long.valueOf(fileSize) );
		in.putString("clauseFilter",buildInClause(filterField,true,filteringHash));
		
		return database.selectList(
			 "SELECT " 
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m "
			+" WHERE MediaType = :{MediaType} AND #{ColumnName} = :{FileNameOrTitle} AND FileExtension = :{FileExtension} AND FileSize = :{FileSize}"
			+" AND UseYn = 'Y' #{clauseFilter} " 
			,in);
	}
	

	/**
	 * Active row for the hash on the given peer, or on any peer when peerId is ''.
	 */
	public final TypedMap getAvailableMedia(String peerId,String Hash){
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Hash", Hash);
		
		return database.selectOne(
			  "SELECT " 
			 +" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			 +" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			 +" ,m.FolderCreatedDateLocal " 
			 +" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			 +" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			 +" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			 +" ,m.Uri " 
			 +" ,m.CaptionType "
			 +" ,m.CaptionUrl "
			 +" ,m.CaptionSubIdxUrl " 
			 +" FROM media m WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END) AND m.Hash=:{Hash} AND m.UseYn = 'Y' "
			 ,in);
	}

	/**
	 * Paged album list over active Audio rows, one row per AlbumId, with NumOfSongs from count(*)
	 * and a PeerId column that echoes the parameter. With no peer id the outer query regroups by
	 * AlbumId across peers. A non-empty orderMethodAsc switches the sort to
	 * Title||Album||Performer without any media type check, since the query is fixed to Audio.
	 */
	public final ArrayList listAlbums(String peerId,String orderField,String orderMethodAsc,String filterOption,boolean isAscending,String filterMediaType,String filterMediaType1,int pageNo,boolean isFilterInclude,String filterField2,List filteringHash,boolean filterHashOn){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "AlbumId";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,filterOption));
		}
		
		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Title||Album||Performer";
			orderMethod = orderMethodAsc;
		}
		
		String uniqueKey = null;
		if( filterHashOn == true ) uniqueKey = "PeerId,AlbumId";
		
		return database.selectPage( 
		  " #{clauseGroupHead} SELECT DISTINCT :{PeerId} as PeerId,m.AlbumId,m.Album,m.Album as Title,count(*) as NumOfSongs FROM media m"
		+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
		+" AND m.MediaType='Audio'"
		+" AND m.UseYn = 'Y' "
		+" #{clauseFilter} GROUP BY m.AlbumId #{clauseGroupFoot}"
		,in,orderItem,orderMethod,filterOption,isAscending,"Title","AlbumId",filterMediaType,"Album",filterMediaType1,pageNo,uniqueKey);
	}
	/**
	 * Counts the grouped album rows listAlbums pages over, built the same way but with a null
	 * sortBy.
	 */
	public final int countAlbums(String peerId,String orderField,String orderMethodAsc,boolean isFilterInclude,String filterField2,List filteringHash){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "AlbumId";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,null));
		}
		
		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Title||Album||Performer";
			orderMethod = orderMethodAsc;
		}
		
		return database.selectCount( 
		  " #{clauseGroupHead} SELECT DISTINCT :{PeerId} as PeerId,m.AlbumId,m.Album,m.Album as Title,count(*) as NumOfSongs FROM media m"
		+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
		+" AND m.MediaType='Audio'"
		+" AND m.UseYn = 'Y' "
		+" #{clauseFilter} GROUP BY m.AlbumId #{clauseGroupFoot}"
		,in,orderItem,orderMethod);
	}
	
	/**
	 * Counts individual active Audio rows that pass the filter, not album groups. peerId is bound
	 * as given, so only '' acts as the all-peers wildcard. The sort defaults to Album and becomes
	 * Album||Performer when orderMethodAsc is non-empty.
	 */
	public final int countAlbumGroups(String peerId,String orderField,String orderMethodAsc,boolean isFilterInclude,String filterField2,List filteringHash){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));
		String orderItem = "Album";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Album||Performer";
			orderMethod = orderMethodAsc;
		}
		
		return database.selectCount(
			 "SELECT " 
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m "
			+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType='Audio'"
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			,in,orderItem,orderMethod);
	}
	
	/**
	 * One album's row, with NumOfSongs over active Audio rows. If nothing matches, GROUP BY yields
	 * no row.
	 */
	public final TypedMap getAlbumSummary(String peerId,String AlbumId){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("AlbumId", AlbumId);				
		return database.selectOne( 
		  "SELECT DISTINCT :{PeerId} as PeerId,m.AlbumId,m.Album,m.Album as Title,count(*) as NumOfSongs FROM media m"
		+" WHERE m.AlbumId=:{AlbumId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
		+" AND m.MediaType='Audio'"
		+" AND m.UseYn = 'Y' GROUP BY m.AlbumId"
		,in);
	}
	
	/**
	 * Paged tracks of one album. The hash filter always uses the column m.Hash. The order item and
	 * method are null, and orderField and filterField reach selectPage in other positions.
	 * Cross-peer mode merges rows with equal Title, FileExtension and FileSize.
	 */
	public final ArrayList listTracksInAlbum(String peerId,String AlbumId,String filterOption,boolean isAscending,String orderField,String filterField,int pageNo,boolean isFilterInclude,List filteringHash,boolean filterHashOn){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("AlbumId", AlbumId);
		
		in.putString("clauseFilter",buildInClause("m.Hash",isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "Title,FileExtension,FileSize";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,filterOption));
		}
		
		String uniqueKey = null;
		if( filterHashOn == true ) uniqueKey = "PeerId,Hash";
		
		return database.selectPage( 
			 "  #{clauseGroupHead} SELECT "
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m"
			+" WHERE m.AlbumId=:{AlbumId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType='Audio'" 
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			+" #{clauseGroupFoot}"
			,in,null,null,filterOption,isAscending,null,"Hash",orderField,"Title",filterField,pageNo,uniqueKey);
	}
	
	/**
	 * Counts the same rows as listTracksInAlbum, with a null sortBy in cross-peer mode.
	 */
	public final int countTracksInAlbum(String peerId,String AlbumId,boolean isFilterInclude,List filteringHash){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("AlbumId", AlbumId);
		
		in.putString("clauseFilter",buildInClause("m.Hash",isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "Title,FileExtension,FileSize";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,null));
		}

		return database.selectCount( 
			 "  #{clauseGroupHead} SELECT "
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m"
			+" WHERE m.AlbumId=:{AlbumId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType='Audio'" 
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			+" #{clauseGroupFoot}"
			,in,null,null);
	}
	
	/**
	 * Paged folder list, one row per FolderId with NumOfItems. Columns outside the aggregate, such
	 * as FileSize, Hash or Album, take their values from one row of each folder group as SQLite
	 * picks it. peerId is bound as given with no cross-peer regrouping, and '' still means any
	 * peer or type.
	 */
	public final ArrayList listFolders(String peerId,String mediaType,String orderField,String orderMethodAsc,String filterOption,boolean isAscending,String filterMediaType,String filterMediaType1,int pageNo,boolean isFilterInclude,String filterField2,List filteringHash,boolean filterHashOn){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));

		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Title||FolderPath";
			orderMethod = orderMethodAsc;
		}
		
		String uniqueKey = null;
		if( filterHashOn == true ) uniqueKey = "PeerId,FolderId,MediaType";
		
		return database.selectPage(	
			 "SELECT DISTINCT "
			+" :{PeerId} as PeerId,:{MediaType} as MediaType,m.FolderId ,m.FolderPath,m.FolderName ,m.FolderName as Title"
			+",count(*) as NumOfItems ,m.FolderCreatedDateLocal ,m.FolderModifiedDateLocal ,m.FileModifiedDateLocal,m.FileCreatedDateLocal"
			+",m.FileSize ,m.Duration ,m.Hash ,m.RecordedDate ,m.Album ,m.Performer ,m.Genre" 
			+" FROM media m "
			+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)"
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} GROUP BY m.FolderId"
			,in,orderItem,orderMethod,filterOption,isAscending,null,"FolderId",filterMediaType,"FolderName",filterMediaType1,pageNo,uniqueKey);
	}
	
	/**
	 * Counts the folder groups that listFolders pages over.
	 */
	public final int countFolders(String peerId,String mediaType,String orderField,String orderMethodAsc,boolean isFilterInclude,String filterField2,List filteringHash){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));

		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Title||FolderPath";
			orderMethod = orderMethodAsc;
		}
		
		return database.selectCount(	
			 "SELECT DISTINCT "
			+" :{PeerId} as PeerId,:{MediaType} as MediaType,m.FolderId ,m.FolderPath,m.FolderName ,m.FolderName as Title"
			+",count(*) as NumOfItems ,m.FolderCreatedDateLocal ,m.FolderModifiedDateLocal ,m.FileModifiedDateLocal,m.FileCreatedDateLocal"
			+",m.FileSize ,m.Duration ,m.Hash ,m.RecordedDate ,m.Album ,m.Performer ,m.Genre" 
			+" FROM media m "
			+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)"
			
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} GROUP BY m.FolderId"
			,in,orderItem,orderMethod);
	}
	
	/**
	 * Counts individual active rows of the peer and type, not folder groups. The order item
	 * defaults to FolderName and becomes FolderName||FolderPath when orderMethodAsc is non-empty.
	 */
	public final int countFolderNames(String peerId,String mediaType,String orderField,String orderMethodAsc,boolean isFilterInclude,String filterField2,List filteringHash){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));

		String orderItem = "FolderName";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "FolderName||FolderPath";
			orderMethod = orderMethodAsc;
		}
		
		return database.selectCount(	
			 "SELECT " 
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m "
			+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)"			
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			,in,orderItem,orderMethod);
	}
	
	/**
	 * Summary row for one folder, shaped like a listFolders row. If nothing matches, GROUP BY
	 * yields no row.
	 */
	public final TypedMap getFolderSummary(String peerId,String mediaType,String FolderId){
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		in.putString("FolderId", FolderId);
		return database.selectOne(
			 "SELECT DISTINCT "
			+" :{PeerId} as PeerId,:{MediaType} as MediaType,m.FolderId ,m.FolderPath,m.FolderName ,m.FolderName as Title"
			+",count(*) as NumOfItems ,m.FolderCreatedDateLocal ,m.FolderModifiedDateLocal ,m.FileModifiedDateLocal,m.FileCreatedDateLocal"
			+",m.FileSize ,m.Duration ,m.Hash ,m.RecordedDate ,m.Album ,m.Performer ,m.Genre" 
			+" FROM media m WHERE m.FolderId=:{FolderId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)"
			+" AND m.UseYn = 'Y' GROUP BY m.FolderId"
			,in);					
	}
	
	/**
	 * Paged items of one folder, with no cross-peer merge. The hash filter always uses m.Hash.
	 */
	public final ArrayList listTracksInFolder(String peerId,String mediaType,String FolderId,String filterOption,boolean isAscending,String orderField,String filterField,int pageNo,boolean isFilterInclude,List filteringHash,boolean filterHashOn){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		in.putString("FolderId", FolderId);
		
		in.putString("clauseFilter",buildInClause("m.Hash",isFilterInclude,filteringHash));
		
		String uniqueKey = null;
		if( filterHashOn == true ) uniqueKey = "PeerId,Hash";
		
		return database.selectPage( 
			 "SELECT "
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m" 
			+" WHERE m.FolderId=:{FolderId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)"
			+" AND m.UseYn = 'Y' #{clauseFilter} "
			,in,null,null,filterOption,isAscending,null,"Hash",orderField,"Title",filterField,pageNo,uniqueKey);
	}
	
	/**
	 * Counts the rows that listTracksInFolder pages over.
	 */
	public final int countTracksInFolder(String peerId,String mediaType,String FolderId,boolean isFilterInclude,List filteringHash){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		in.putString("FolderId", FolderId);
		
		in.putString("clauseFilter",buildInClause("m.Hash",isFilterInclude,filteringHash));
		
		return database.selectCount(
 "SELECT "
	+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
	+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
	+" ,m.FolderCreatedDateLocal " 
	+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
	+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
	+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
	+" ,m.Uri " 
	+" ,m.CaptionType "
	+" ,m.CaptionUrl "
	+" ,m.CaptionSubIdxUrl " 
 +" FROM media m" 
 +" WHERE m.FolderId=:{FolderId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
 +" AND m.MediaType=(CASE WHEN :{MediaType}='' THEN m.MediaType ELSE :{MediaType} END)"
 +" AND m.UseYn = 'Y' #{clauseFilter} "
		,in,null,null);
	}
	
	/**
	 * Paged performer list, one row per PerformerId, with NumOfSongs and NumOfAlbums; the latter
	 * counts distinct non-NULL Album values. Cross-peer mode regroups by PerformerId. A non-empty
	 * orderMethodAsc sorts by Title||Performer.
	 */
	public final ArrayList listPerformers(String peerId,String orderField,String orderMethodAsc,String filterOption,boolean isAscending,String filterMediaType,String filterMediaType1,int pageNo,boolean isFilterInclude,String filterField2,List filteringHash,boolean filterHashOn){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "PerformerId";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,filterOption));
		}
		
		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Title||Performer";
			orderMethod = orderMethodAsc;
		}
		
		String uniqueKey = null;
		if( filterHashOn == true ) uniqueKey = "PeerId,PerformerId";
		
		return database.selectPage( 
		  " #{clauseGroupHead} SELECT DISTINCT :{PeerId} as PeerId,m.PerformerId,m.Performer,m.Performer as Title,count(*) as NumOfSongs ,count(distinct m.Album) as NumOfAlbums FROM media m"
		+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
		+" AND m.MediaType='Audio'"
		+" AND m.UseYn = 'Y' "
		+" #{clauseFilter} GROUP BY m.PerformerId #{clauseGroupFoot}"
		,in,orderItem,orderMethod,filterOption,isAscending,"Title","PerformerId",filterMediaType,"Performer",filterMediaType1,pageNo,uniqueKey);
	}
	
	/**
	 * Counts what listPerformers pages over, with a null sortBy.
	 */
	public final int countPerformers(String peerId,String orderField,String orderMethodAsc,boolean isFilterInclude,String filterField2,List filteringHash){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "PerformerId";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,null));
		}
		
		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Title||Performer";
			orderMethod = orderMethodAsc;
		}
		
		return database.selectCount( 
		  " #{clauseGroupHead} SELECT DISTINCT :{PeerId} as PeerId,m.PerformerId,m.Performer,m.Performer as Title,count(*) as NumOfSongs ,count(distinct m.Album) as NumOfAlbums FROM media m"
		+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
		+" AND m.MediaType='Audio'"
		+" AND m.UseYn = 'Y' "
		+" #{clauseFilter} GROUP BY m.PerformerId #{clauseGroupFoot}"
		,in,orderItem,orderMethod);
	}
	
	/**
	 * Counts individual active Audio rows for the peer, passing the fixed order item Performer
	 * together with orderField.
	 */
	public final int countPerformerGroups(String peerId,String orderField,boolean isFilterInclude,String filterField2,List filteringHash){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));
		
		return database.selectCount(
			 "SELECT " 
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m "
			+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType='Audio'"
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			,in,"Performer",orderField);
	}
	
	/**
	 * Summary row for one performer, with the same aggregates as listPerformers.
	 */
	public final TypedMap getPerformerSummary(String peerId,String performerId){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("PerformerId", performerId);
		return database.selectOne( 
		  "SELECT DISTINCT :{PeerId} as PeerId,m.PerformerId,m.Performer,m.Performer as Title,count(*) as NumOfSongs ,count(distinct m.Album) as NumOfAlbums FROM media m"
		+" WHERE m.PerformerId=:{PerformerId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
		+" AND m.MediaType='Audio'"
		+" AND m.UseYn = 'Y' GROUP BY m.PerformerId"
		,in);
	}
	
	/**
	 * Paged tracks of one performer. Cross-peer mode merges rows with equal Title, FileExtension
	 * and FileSize.
	 */
	public final ArrayList listTracksByPerformer(String peerId,String performerId,String filterOption,boolean isAscending,String orderField,String filterField,int pageNo,boolean isFilterInclude,List filteringHash,boolean filterHashOn){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("PerformerId", performerId);
		
		in.putString("clauseFilter",buildInClause("m.Hash",isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "Title,FileExtension,FileSize";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,filterOption));
		}
		
		String uniqueKey = null;
		if( filterHashOn == true ) uniqueKey = "PeerId,Hash";
		
		return database.selectPage( 
			 " #{clauseGroupHead} SELECT "
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m"
			+" WHERE m.PerformerId=:{PerformerId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType='Audio'" 
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			+" #{clauseGroupFoot} "
			,in,null,null,filterOption,isAscending,"Title","Hash",orderField,"Title",filterField,pageNo,uniqueKey);
	}
	
	/**
	 * Counts the rows that listTracksByPerformer pages over, with a null sortBy.
	 */
	public final int countTracksByPerformer(String peerId,String performerId,boolean isFilterInclude,List filteringHash){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("PerformerId", performerId);
		
		in.putString("clauseFilter",buildInClause("m.Hash",isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "Title,FileExtension,FileSize";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,null));
		}
		
		return database.selectCount( 
			 " #{clauseGroupHead} SELECT "
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m"
			+" WHERE m.PerformerId=:{PerformerId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType='Audio'" 
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			+" #{clauseGroupFoot} "
			,in,null,null);
	}

	/**
	 * Paged genre list, grouped by GenreId with NumOfSongs. A non-empty orderMethodAsc sorts by
	 * Title||Genre||Performer.
	 */
	public final ArrayList listGenres(String peerId,String orderField,String orderMethodAsc,String filterOption,boolean isAscending,String filterMediaType,String filterMediaType1,int pageNo,boolean isFilterInclude,String filterField2,List filteringHash,boolean filterHashOn){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "GenreId";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,filterOption));
		}
		
		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Title||Genre||Performer";
			orderMethod = orderMethodAsc;
		}
		
		String uniqueKey = null;
		if( filterHashOn == true ) uniqueKey = "PeerId,GenreId";
		
		return database.selectPage( 
		  " #{clauseGroupHead} SELECT DISTINCT :{PeerId} as PeerId,m.GenreId ,m.Genre,m.Genre as Title,count(*) as NumOfSongs FROM media m"
		+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
		+" AND m.MediaType='Audio'"
		+" AND m.UseYn = 'Y' "
		+" #{clauseFilter} GROUP BY m.GenreId #{clauseGroupFoot}"
		,in,orderItem,orderMethod,filterOption,isAscending,null,"GenreId",filterMediaType,"Title",filterMediaType1,pageNo,uniqueKey);
	}
	
	/**
	 * Counts what listGenres pages over, with a null sortBy.
	 */
	public final int countGenres(String peerId,String orderField,String orderMethodAsc,boolean isFilterInclude,String filterField2,List filteringHash){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "GenreId";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,null));
		}
		
		String orderItem = "Title";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Title||Genre||Performer";
			orderMethod = orderMethodAsc;
		}
		
		return database.selectCount( 
		  " #{clauseGroupHead} SELECT DISTINCT :{PeerId} as PeerId,m.GenreId ,m.Genre,m.Genre as Title,count(*) as NumOfSongs FROM media m"
		+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
		+" AND m.MediaType='Audio'"
		+" AND m.UseYn = 'Y' "
		+" #{clauseFilter} GROUP BY m.GenreId #{clauseGroupFoot}"
		,in,orderItem,orderMethod);
	}
	
	/**
	 * Counts individual active Audio rows rather than genre groups. The order item defaults to
	 * Genre and becomes Genre||Performer when orderMethodAsc is non-empty.
	 */
	public final int countGenreGroups(String peerId,String orderField,String orderMethodAsc,boolean isFilterInclude,String filterField2,List filteringHash){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("clauseFilter",buildInClause(filterField2,isFilterInclude,filteringHash));
		String orderItem = "Genre";
		String orderMethod = orderField;
		if( orderMethodAsc!=null && !orderMethodAsc.isEmpty() ){
			orderItem = "Genre||Performer";
			orderMethod = orderMethodAsc;
		}
		
		return database.selectCount(
			 "SELECT " 
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m "
			+" WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType='Audio'"
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			,in,orderItem,orderMethod);
	}
	
	/**
	 * Summary row for one genre. If nothing matches, GROUP BY yields no row.
	 */
	public final TypedMap getGenreSummary(String peerId,String genreId){
		
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("GenreId", genreId);
		return database.selectOne( 
		  "SELECT DISTINCT :{PeerId} as PeerId,m.GenreId ,m.Genre,m.Genre as Title,count(*) as NumOfSongs FROM media m"
		+" WHERE m.GenreId=:{GenreId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)" 
		+" AND m.MediaType='Audio'"
		+" AND m.UseYn = 'Y' GROUP BY m.GenreId"
		,in);
	}
	
	/**
	 * Paged tracks of one genre, built the same way as listTracksByPerformer.
	 */
	public final ArrayList listTracksByGenre(String peerId,String genreId,String filterOption,boolean isAscending,String orderField,String filterField,int pageNo,boolean isFilterInclude,List filteringHash,boolean filterHashOn){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("GenreId", genreId);
		
		in.putString("clauseFilter",buildInClause("m.Hash",isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "Title,FileExtension,FileSize";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,filterOption));
		}
		
		String uniqueKey = null;
		if( filterHashOn == true ) uniqueKey = "PeerId,Hash";
		
		return database.selectPage( 
			 " #{clauseGroupHead} SELECT "
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m"
			+" WHERE m.GenreId=:{GenreId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType='Audio'" 
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			+" #{clauseGroupFoot} "
			,in,null,null,filterOption,isAscending,"Title","Hash",orderField,"Title",filterField,pageNo,uniqueKey);
	}
	
	/**
	 * Counts the rows that listTracksByGenre pages over.
	 */
	public final int countTracksByGenre(String peerId,String genreId,boolean isFilterInclude,List filteringHash){
		
		TypedMap in = new TypedMap();
		if( peerId!=null ){
			in.putString("PeerId", peerId);
		}else{
			in.putString("PeerId", "");
		}
		
		in.putString("GenreId", genreId);
		
		in.putString("clauseFilter",buildInClause("m.Hash",isFilterInclude,filteringHash));
		
		if( peerId==null || peerId.isEmpty() ){
			String orderBy = "Title,FileExtension,FileSize";
			in.putString("clauseGroupHead",groupConcatHead());
			in.putString("clauseGroupFoot",buildOrderClause(orderBy,null));
		}
		
		return database.selectCount( 
			 " #{clauseGroupHead} SELECT "
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m"
			+" WHERE m.GenreId=:{GenreId} AND m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END)"
			+" AND m.MediaType='Audio'" 
			+" AND m.UseYn = 'Y' "
			+" #{clauseFilter} "
			+" #{clauseGroupFoot} "
			,in,null,null);
	}
	
	/**
	 * Active rows of the peer that have a ThumbnailUri and for which __thumbnailExist(PeerId,Hash)
	 * returns 0. The result is capped at 1000 rows, and with no ORDER BY, which rows fall inside
	 * the cap is unspecified.
	 */
	public final ArrayList listMissingThumbnails(String peerId) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		
		return database.selectList(
			 "SELECT "
			+" m.PeerId ,m.Hash ,m.MediaType ,m.ThumbnailUri ,m.FilePath ,m.FileName"
			+" FROM media m WHERE m.PeerId=:{PeerId} AND m.UseYn = 'Y' AND m.ThumbnailUri is not null AND __thumbnailExist(m.PeerId,m.Hash)=0 LIMIT 1000 "
			,in);
	}
	
	/**
	 * Newest synchist row by No for the version, type and peer. A command of '' matches any
	 * non-NULL Command.
	 */
	public final TypedMap getLastSyncHistory(String version,String type,String peerId,String command) {
		TypedMap in = new TypedMap();
		in.putString("Version", version);
		in.putString("Type", type);
		in.putString("PeerId", peerId);
		in.putString("Command", command);
		
		return database.selectOne(
			 "SELECT "
			+" No ,Version ,Type ,Date ,PeerId ,Command ,Status ,Request ,Response"
			+" FROM synchist WHERE Version=:{Version} AND Type=:{Type} AND PeerId=:{PeerId}"
			+" AND Command=(CASE WHEN :{Command}='' THEN Command ELSE :{Command} END) ORDER BY No DESC LIMIT 1"
			,in);
	}
	
	/**
	 * Highest journal No for this peer and hash, or 0 when there is none, because MAX over no rows
	 * is NULL and COALESCE replaces it.
	 */
	public final int getJournalLastNo(String peerId,String hash) throws Exception {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Hash", hash);
		
		TypedMap result = database.selectOne(
			 "SELECT COALESCE(MAX(No),0) as LastNo FROM journal j WHERE j.PeerId=:{PeerId} AND j.Hash=:{Hash} "
			,in);
		if( result == null ) throw new Exception ("QUERY_SELECT_JOURNAL_LAST_NO result is null");
		else return result.getDecimal("LastNo").intValue();
	}
	
	/**
	 * Counts journal rows whose No lies in the inclusive range fromNo..toNo for the peer and type.
	 * This includes rows with a NULL Command, which listJournal skips.
	 */
	public final int countJournal(String peerId,String mediaType,int fromNo,int toNo) throws Exception {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		in.putInt("FromNo", fromNo);
		in.putInt("ToNo", toNo);
		
		TypedMap result = database.selectOne(
			 "SELECT COALESCE(COUNT(*),0) as cnt FROM journal j"
			+" WHERE j.No >= :{FromNo} AND j.No <= :{ToNo} AND j.PeerId=:{PeerId} AND j.MediaType=:{MediaType}"
			,in);
		if( result == null ) throw new Exception ("QUERY_SELECT_JOURNAL_COUNT result is null");
		else return result.getDecimal("cnt").intValue();
	}
	
	/**
	 * Pages active rows in rowid order. For example, offset 200 with limit 100 returns the 201st
	 * to 300th rows. INSERT OR REPLACE in upsertMedia removes and reinserts a row, which can move
	 * it to a later position between calls.
	 */
	public final ArrayList listMediaPage(String peerId,String mediaType,int offset,int limit) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		in.putInt("Offset", offset);
		in.putInt("Limit", limit);
		
		return database.selectList(
			 "SELECT "
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m WHERE m.PeerId=:{PeerId} AND m.MediaType=:{MediaType} AND m.UseYn = 'Y'"
			+" ORDER BY m.rowid ASC LIMIT :{Limit} OFFSET :{Offset} "
			,in);
	}
	
	/**
	 * Reads up to limit journal entries from fromNo inclusive, in ascending No order, joined to
	 * the media row as it is now. The LEFT OUTER JOIN keeps entries whose media row is gone, with
	 * the media columns NULL. Command IS NOT NULL drops entries from UseYn changes that the update
	 * trigger's CASE does not name. Command, PeerId, Hash and MediaType come from the journal;
	 * UseYn and the rest come from media.
	 */
	public final ArrayList listJournal(String peerId,String mediaType,int fromNo,int limit) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		in.putInt("FromNo", fromNo);
		in.putInt("Limit", limit);
		
		return database.selectList(
			 "SELECT "
			+" j.No,j.Command, j.PeerId,j.Hash,m.UseYn ,j.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM journal j LEFT OUTER JOIN media m ON m.PeerId=j.PeerId AND m.Hash=j.Hash "
			+" WHERE j.No >= :{FromNo} AND j.PeerId=:{PeerId} AND j.MediaType=:{MediaType} AND j.Command IS NOT NULL"
			+" ORDER BY j.No ASC LIMIT :{Limit} "
			,in);
	}
	
	/**
	 * Matches on PeerId and No. No is unique across the whole journal, so at most one row comes
	 * back.
	 */
	public final TypedMap getJournal(String peerId,String mediaType,int no) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("MediaType", mediaType);
		in.putInt("No", no);
		
		return database.selectOne(
			 "SELECT * FROM journal WHERE PeerId=:{PeerId} AND No=:{No}"
			,in);
	}
	
	/**
	 * Adds version, type and peer to the caller's map, which must also hold Command, Status,
	 * Request and Response. No is not supplied, so AUTOINCREMENT assigns a new one and each call
	 * adds a row. Date is set to local now.
	 */
	public final int insertSyncHistory(String version,String type,String peerId,TypedMap in) {
		in.putString("Version", version);
		in.putString("Type", type);
		in.putString("PeerId", peerId);
		
		return database.insert(
			 "INSERT OR REPLACE INTO synchist (Version,Type,Date,PeerId,Command,Status,Request,Response)"
			+" VALUES (:{Version},:{Type},DATETIME('now','localtime'),:{PeerId},:{Command},:{Status},:{Request},:{Response})"
			,in);
	}
	
	/**
	 * All active rows for the exact peer and hash. Unlike getAvailableMedia, '' is not a wildcard
	 * here. The primary key allows at most one row.
	 */
	public final ArrayList listAvailableMedia(String peerId,String hash) {
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Hash", hash);
		
		return database.selectList(
			 "SELECT "
			+" m.PeerId,m.Hash,m.UseYn ,m.MediaType ,m.FilePath,m.FileName,m.Version,m.Date "
			+" ,m.InternetMediaType,m.Title,m.FileExtension,m.FileSize,m.FolderId,m.FolderPath,m.FolderName,m.FolderModifiedDateLocal "
			+" ,m.FolderCreatedDateLocal " 
			+" ,m.RecordedDate,m.FileModifiedDateLocal,m.FileCreatedDateLocal,m.AlbumId,m.Album,m.Duration"
			+" ,m.Format,m.Width,m.Height,m.PerformerId,m.Performer,m.Composer,m.GenreId,m.Genre,m.TrackPosition,m.CheckSum,m.ThumbnailUri"
			+" ,m.Bookmark,m.Orientation,m.Latitude,m.Longitude,m.LocationId"
			+" ,m.Uri " 
			+" ,m.CaptionType "
			+" ,m.CaptionUrl "
			+" ,m.CaptionSubIdxUrl " 
			+" FROM media m WHERE m.PeerId=:{PeerId} AND m.Hash=:{Hash} AND m.UseYn = 'Y' "
			,in);
	}
	
	/**
	 * Counts active rows with the exact FileName and FileSize whose extension matches ignoring
	 * case, since lower() is applied to both sides. A PeerId of '' counts across peers. Returns
	 * the row holding CNT rather than an int.
	 */
	public final TypedMap countByFileInfo(String peerId,String fileName,String fileExtension,long fileSize) {
		String sql = new StringBuilder()
		.append("SELECT count(*) CNT FROM media m WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END) AND m.UseYn = 'Y' ")
		.append(" AND m.FileName=:{FileName} AND lower(m.fileExtension)=lower(:{FileExtension}) AND m.FileSize=:{FileSize} ")
		.toString();
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("FileName", fileName);
		in.putString("FileExtension", fileExtension);
		in.putLong("FileSize", Long.valueOf(fileSize));
		return database.selectOne(sql, in);
	}
	
	/**
	 * Counts active rows whose performer, album and title all match exactly. A column that is NULL
	 * never equals a parameter, so such rows are not counted.
	 */
	public final TypedMap countByTrackInfo(String peerId,String performer,String album,String title) {
		String sql = new StringBuilder()
		.append("SELECT count(*) CNT FROM media m WHERE m.PeerId=(CASE WHEN :{PeerId}='' THEN m.PeerId ELSE :{PeerId} END) AND m.UseYn = 'Y' ")
		.append(" AND m.Performer=:{Performer} AND m.Title=:{Title} AND m.Album=:{Album}")
		.toString();
		TypedMap in = new TypedMap();
		in.putString("PeerId", peerId);
		in.putString("Performer", performer);
		in.putString("Album", album);
		in.putString("Title", title);
		return database.selectOne(sql, in);
	}
	
	/**
	 * Distinct PeerId values that have at least one active row in this instance's database. These
	 * can include peers other than the one the database was opened for, since upsertMedia accepts
	 * any peer id.
	 */
	public final ArrayList listActivePeerIds() {
		return database.selectList(
			 "SELECT DISTINCT PeerId FROM media m WHERE m.UseYn = 'Y' "
			,new TypedMap());
	}
}
