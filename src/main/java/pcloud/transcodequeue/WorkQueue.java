/*
 * Keeps a process-wide list of transcode jobs in static fields, saves it as a pipe-separated work
 * list file, and hands waiting jobs to an external transcoder. Building the singleton reloads the
 * list from that file and resets running jobs, and completed jobs whose output is missing, to
 * waiting. It then deletes cache files that no job targets. enqueueSource appends a waiting job,
 * assignTranscoder starts one waiting job per call, and getTargetFilePath serves finished outputs.
 * Changes bump lastUpdated, and writeListFile must be called to save them.
 */
package pcloud.transcodequeue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import link.util.system.SystemConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.transcode.TranscoderManager;
import pcloud.session.ServerCache;
import pcloud.session.TcpServer;
import pcloud.streamcache.FileUtil;
import pcloud.transcode.config.TranscodeConfigWriter;

public class WorkQueue {

	private static Logger		log		= LoggerFactory
												.getLogger(WorkQueue.class);
	private static ServerCache commServer = ServerCache.getInstance();
	/**
	 * Used by assignTranscoder to set the executable path from SystemConfig and then launch a
	 * transcoder for the chosen job.
	 */
	private static TranscoderManager processWatcher = TranscoderManager.getInstance();// external
																	// processor
																	// management
	private static WorkQueue instance	= null;

	/**
	 * Creates the shared list on first use and returns the same instance afterwards, so callers
	 * that assign jobs from its result keep the existing entries.
	 */
	private static List initJobList() {
		if (jobs == null)
			jobs = new ArrayList();

		return jobs;
	}

	/**
	 * Shared by every instance and static method. insertJob, removeJob, removeJobById and
	 * updateJob lock on it while changing it, and lookups find jobs through JobModel.equals, that
	 * is, by fileId.
	 */
	private static List				jobs = null;
	/**
	 * Millisecond time of the last list change. It is set by the constructor, inserts, removals,
	 * updates and a failed XML build, and read through getLastUpdated.
	 */
	private static long				lastUpdated = 0;

	public static synchronized WorkQueue getInstance() {
		if (instance == null)
			instance = new WorkQueue();

		return instance;
	}

	private boolean ready = true;

	/**
	 * The list is cleared and reloaded before deleteUnknownFiles runs, because that step keeps
	 * only cache files that some loaded job targets. If reading fails, the exception is logged and
	 * construction continues, so deletion compares against whatever was loaded.
	 */
	public WorkQueue() {
		//----- initialize work list ---//
		initJobList();
		//----- clear work list ---//
		try {
			if (jobs == null)
				throw new Exception("processor list is null");

			jobs.clear();

			//----- read work list from file ---//

			String work_list_file_path = SystemConfig.getWorkListFilePath();
			log.debug("work_list_file_path: [" + work_list_file_path + "]");
			readListFile(work_list_file_path);
			log.info("[readListFile] work list count: [" + jobs.size() + "]");

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[readListFile] - " + e.toString());
		}
		
		//---- delete unknown files ---//
		deleteUnknownFiles(SystemConfig.getMusicCacheDir());
		
		//----- set last updated --//
		lastUpdated = System.currentTimeMillis();
	}

	/**
	 * Looks up a probe job that carries only the file ID, relying on JobModel.equals. The stored
	 * object itself is returned, so changes to it change the queued job. A null or empty ID is
	 * logged and gives null.
	 */
	public static JobModel getJob(String sFileID){
		try {
			if (jobs == null)
				throw new Exception("processor list is null");

			if (sFileID == null)
				throw new Exception("input file ID is invalid: ["+sFileID+"]");

			if (sFileID.isEmpty())
				throw new Exception("input file ID is invalid: ["+sFileID+"]");

			JobModel mp = new JobModel();
			mp.fileId = sFileID;
			
			int iIndx = jobs.indexOf(mp);
			if (iIndx < 0) {
				return null;
			}
			return (JobModel) jobs.get(iIndx);

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[getModelByPID] - " + e.toString());
		}
		return null;
	}

	private static JobModel findJobByFileId(String fileId){
		try {
			if (jobs == null)
				throw new Exception("processor list is null");

			if (fileId == null)
				throw new Exception("input file ID is invalid: ["+fileId+"]");

			if (fileId.isEmpty())
				throw new Exception("input file ID is invalid: ["+fileId+"]");

			JobModel jobModel = new JobModel();
			jobModel.fileId = fileId;
			
			int index = jobs.indexOf(jobModel);
			if (index < 0) {
				return null;
			}
			return (JobModel) jobs.get(index);

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[getMusicModelByFileID] - " + e.toString());
		}
		return null;
	}

	/**
	 * Linear scan that compares source paths ignoring case and returns the first matching index.
	 * It returns -1 when nothing matches or the input is null or empty.
	 */
	private static int findIndexBySource(String srcPath) {
		try {
			if (jobs == null)
				throw new Exception("processor list is null");

			if (srcPath == null)
				throw new Exception("input source file path is null");

			if (srcPath.isEmpty())
				throw new Exception("input source file path is empty");
			
			int index = -1;
			JobModel job = null;
			for(int i = 0; i < jobs.size(); i++){
				job = (JobModel)jobs.get(i);
				if(job.sourcePath.compareToIgnoreCase(srcPath) == 0) return i;
			}
			return index;
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[findModelBySrc] - " + e.toString());
		}
		return -1;
	}
	
	private static int findIndexById(String id){
		try {
			if (jobs == null)
				throw new Exception("processor list is null");

			if (id == null)
				throw new Exception("input PID is invalid: ["+id+"]");

			if (id.isEmpty())
				throw new Exception("input PID is invalid: ["+id+"]");

			JobModel mp = new JobModel();
			mp.fileId = id;
			
			int iIndx = jobs.indexOf(mp);
			
			return iIndx;

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[findModelByPID] - " + e.toString());
		}
		return -1;
	}
	
	/**
	 * Removes the first job whose fileId equals the argument. lastUpdated is refreshed even when
	 * nothing matched, and the method then returns false.
	 */
	private boolean removeJobById(String sFileID){
		try {
			if (jobs == null)
				throw new Exception("processor list is null");

			if (sFileID == null)
				throw new Exception("input file ID is invalid: ["+sFileID+"]");

			if (sFileID.isEmpty())
				throw new Exception("input file ID is invalid: ["+sFileID+"]");

			JobModel mp = new JobModel();
			mp.fileId = sFileID;
			
			boolean bResult = false;
			synchronized(jobs)
			{
				bResult = jobs.remove(mp);
			}
			lastUpdated = System.currentTimeMillis();
			return bResult;

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[removeModel] - " + e.toString());
		}
		return false;
	}
	
	/**
	 * List.remove matches through JobModel.equals, so this removes the first entry with the same
	 * fileId, which need not be the very object passed in.
	 */
	private boolean removeJob(JobModel job){
		boolean bResult = false;
		try {
			if (jobs == null)
				throw new Exception("music list is null");

			if (job == null)
				throw new Exception("input object is null");

			synchronized(jobs)
			{
				bResult = jobs.remove(job);
			}
			if(bResult == false)
				log.error("[removeListByFileID] - remove fail. info: ["+job.toString()+"]");
			
			lastUpdated = System.currentTimeMillis();
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[removeCompleteListByFileID] - " + e.toString());
		}
		return bResult;
	}
	

/**
 * A missing file ID is filled with the current time in milliseconds as a string. No duplicate
 * check is made, so a second job with an existing ID is appended and ID lookups keep returning the
 * earlier one.
 */
private boolean insertJob(JobModel job) {
	
	try {
		if (jobs == null)
				throw new Exception("processor list is null");

		if (job == null)
				throw new Exception("input data is null");
		
		if(job.fileId == null)
			job.fileId = Long.toString(System.currentTimeMillis());

		synchronized(jobs){
			jobs.add(job);
			lastUpdated = System.currentTimeMillis();
		}
		
	} catch (Exception e) {
		e.printStackTrace();
		log.error("[addList] - " + e.toString());
		return false;
	}

	return true;
}

	/**
	 * The new job keeps the defaults of status -1 (waiting) and priority -1, so the next
	 * assignTranscoder call can pick it. Its target comes from the ID: for example, "42" becomes
	 * the cache directory plus "42.m4a".
	 */
	public final boolean enqueueSource( String sFileID, String srcPath){
		try{
			if (jobs == null)
				throw new Exception("processor list is null");

			if (srcPath == null)
				throw new Exception("input source file path is null");

			if (srcPath.isEmpty())
				throw new Exception("input source file path is empty");

			JobModel queueJob = new JobModel();
			queueJob.fileId = sFileID;
			queueJob.sourcePath = srcPath;
			queueJob.targetPath = makeTargetFilePath(sFileID);

			return insertJob(queueJob);
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[addList] - " + e.toString());
		}

		return false;
	}

	/**
	 * Finds the stored job by fileId, or by source path when fileId is null, then copies over only
	 * the fields the argument sets; priority is never copied. Returns false when no job matches or
	 * on any exception.
	 */
	public final boolean updateJob(JobModel job){
		try {
			//----- verify input data -----//
			if (jobs == null)
				throw new Exception("processor list is null");

			if (job == null)
				throw new Exception("input data is null");

			int index = -1;
			if(job.fileId != null){
				index = findIndexById(job.fileId);
				
			} else if(job.sourcePath != null){
				index = findIndexBySource(job.sourcePath);
				
			} else
				throw new Exception("Unknown data: "+job.toString());

			log.debug("[updateList] input data: [" + job.toString()
					+ "]");
			if ( index < 0)
				return false;

			synchronized(jobs){
				
				if( job.fileId != null)
					((JobModel)jobs.get(index)).fileId = job.fileId;
				
				if( job.sourcePath != null)
					((JobModel)jobs.get(index)).sourcePath = job.sourcePath;
				
				if( job.targetPath != null)
					((JobModel)jobs.get(index)).targetPath = job.targetPath;
				
				// Only non-negative values are copied, so status cannot be set back to -1
				// (waiting) through this method. A -1 in the argument means leave the status
				// unchanged.
				if( job.status >= 0)
					((JobModel)jobs.get(index)).status = job.status;

				// The message is stored after joinTokens, which ends each of its words with '|'.
				if( job.errorMessage != null)
					((JobModel)jobs.get(index)).errorMessage = joinTokens(job.errorMessage);
			}
			
			lastUpdated = System.currentTimeMillis();
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[updateList] - " + e.toString());
			return false;
		}
		
		return true;
	}
	
	public static long getLastUpdated() {
		return lastUpdated;
	}
	
	public static int countRunningJobs() {
		int workingCount = 0;

		try {
			if (jobs == null)
				throw new Exception("processor list is null");

			for (int index = 0; index < jobs.size(); index++) {

				//----- current status: working -----//
				if (((JobModel) jobs.get(index)).status == 0) {
					workingCount++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[getCurrWorkCnt] - " + e.toString());
		}
		return workingCount;
	}

	/**
	 * Scans in list order, not by priority, and stops at the first waiting job (status -1) whose
	 * ID, source and target paths are all set.
	 */
	private static JobModel getFirstWaitingJob(){
		try {
			if (jobs == null)
				throw new Exception("processor list is null");

			JobModel aJob = null;
			
			for (int index = 0; index < jobs.size(); index++) {
				//----- new job
				if (((JobModel) jobs.get(index)).status == -1) {
					aJob = (JobModel) jobs.get(index);
					
					if(aJob.fileId != null
						&& aJob.sourcePath != null 
						&& aJob.targetPath != null)
						break;
				}
			}
			
			if(aJob == null)
				return null;
			else
				return aJob;
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[getFirstWaitJob] - " + e.toString());
		}
		return null;
	}
	
	/**
	 * Starts at most one job per call. An XML build failure removes the job. Later failures leave
	 * it in the list with status 100 and a message, so it is not picked as waiting again.
	 */
	public final void assignTranscoder() {
		try {
			//-----  check list size ---//
			if (jobs == null)
					throw new Exception("music list is null");

			//----- make assign data -----//
			JobModel job = getFirstWaitingJob();
			if(job == null) return;

			log.debug("Source: ["+job.sourcePath+"], Target: ["+job.targetPath+"]");
			String strXML = buildXmlData(job);
			if (strXML == null) {
				log.error("[assignTranscoder] - XML create fail: fileID["
										+ job.fileId + "]");

				//----- remove failed job ---//
				if( removeJobById(job.fileId))
					log.info("[assignTranscoder] - remove job success: fileID["
							+ job.fileId + "]");
				else
					log.error("[assignTranscoder] - remove job  fail: fileID["
						+ job.fileId + "]");

				lastUpdated = System.currentTimeMillis();
				return ;
			}

			//----- status update ---//
			job.status = 0;
			if( updateJob(job) == false){
				log.error("[assignTranscoder] - job assign fail");
				return;
			}

			//----- start comm. server ---//
			TcpServer commServer = this.commServer.getOrCreate(job.fileId, "music", "pc");
			if(commServer == null) {
				log.error("[assignTranscoder] - commServer  is null");
				job.status = 100;// error
				job.errorMessage = "cannot create comm server";
				if( updateJob(job) == false){
					log.error("[assignTranscoder] - status update fail: ["+job.sourcePath+"]");
				}
				return;
			}
			else {
			commServer.setTemplate(strXML);
			commServer.setDaemon(true);
			commServer.start();
			}
			//----- execute transcoder ---//
			processWatcher.setExecutablePath(SystemConfig.getTranscoderPath());
			// On success the job is left at status 0 here; this method never records completion.
			if( commServer != null && processWatcher.startTranscoder(job.fileId, "music", "pc", "music", commServer.getPort(), 5000) == false){
				log.error("[assignTranscoder] - cannot execute processor");
				job.status = 100;// error
				job.errorMessage = "cannot execute processor";

				if( updateJob(job) == false){
					log.error("[assignTranscoder] - status update fail: ["+job.sourcePath+"]");
				}
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[assignTranscoder] - " + e.toString());
		}
	}

	
	/**
	 * Fills a TranscodeConfigWriter with bitrate, channels and sample rate from SystemConfig plus
	 * the job's source and target paths, then renders it against the configured template. A null
	 * or empty result, or any exception, gives null, which assignTranscoder treats as a failed
	 * job.
	 */
	private static String buildXmlData(JobModel qModel){
		try {
			String strConfigXml = SystemConfig.getTranscodeConfig();
			TranscodeConfigWriter transWriter = new TranscodeConfigWriter();
			transWriter.setBitrate(SystemConfig.getBitrate());
			
			transWriter.setChannels(SystemConfig.getChannels());
			transWriter.setSampleRate(SystemConfig.getSampleRate());
			transWriter.setUrl(qModel.sourcePath);
			transWriter.setOutputUrl(qModel.targetPath);

			String strXML = transWriter.buildConfigXml(strConfigXml);
			log.debug("[getXMLData] - "
					+ System.getProperty("line.separator")
					+ strXML);
			if (strXML == null || strXML.isEmpty())
				return null;

			return strXML;

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[getXMLData] - " + e.toString());
		}
		return null;
	}

	/**
	 * Writes one JobModel.toString line per job, with the line separator only between lines. For
	 * example, two jobs give "a|...|-1", a newline, then "b|...|-1". This is the format
	 * readListFile parses back, and write failures are only logged.
	 */
	public final static void writeListFile(){
		try {
			if (jobs == null)
				throw new Exception("processor list is null");

			String work_list_file_path = SystemConfig.getWorkListFilePath();
			String delemeter = System.getProperty("line.separator");

			log.debug("work_list_file_path: [" + work_list_file_path
					+ "]");

			StringBuffer wBuff = new StringBuffer("");
			JobModel mModel;
			for (int iLoop = 0; iLoop < jobs.size(); iLoop++) {
				mModel = (JobModel) jobs.get(iLoop);
				wBuff.append(mModel.toString());

				if (iLoop < (jobs.size() - 1))
					wBuff.append(delemeter);
			}
			log.debug("work_list: [" + wBuff.toString() + "]");

			if( !FileUtil.writeFile(work_list_file_path, wBuff.toString().getBytes()) )
				log.error("[writeListFile] - can not create work list file");
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[writeListFile] - " + e.toString());
		}
	}

	/**
	 * A missing file leaves the list empty without error, and lines that parseJobLine rejects are
	 * skipped. Jobs saved as running are reset to waiting, as are completed jobs whose target file
	 * no longer exists, so they run again. Error jobs load unchanged.
	 */
	private void readListFile(String sFile){
		DataInputStream in = null;
		try {
			jobs = initJobList();
			if (sFile == null)
				throw new Exception("input file path is null.");

			//----- check file exist ---//
			if( !FileUtil.exists2(sFile) )
				return;

			FileInputStream fs = new FileInputStream(sFile);
			in = new DataInputStream(fs);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			String strLine = null;
			JobModel aModel = null;
			while ((strLine = br.readLine()) != null) {
				aModel = parseJobLine(strLine);
				if(aModel == null) continue;

				if(aModel.status == 0)//state: working, ==> convert to "wait" status
					aModel.status = -1;
				
				else if(aModel.status == 1){//state: complete,  ==> check file
					if( FileUtil.exists2(aModel.targetPath) == false)
						aModel.status = -1;//state : wait, if file does not exist in music cache folder
				}
				
				jobs.add(aModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[setFileToList] - " + e.toString());
		} finally{
			if(in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Splits on '|' and needs at least five fields, else gives null; a sixth field is read as
	 * priority and any further ones are ignored. For example, "7|/in/a.mp3|/cache/7.m4a|1|null|3"
	 * gives fileId "7", status 1, errorMessage null and priority 3. A non-numeric status or
	 * priority throws, and the line yields null.
	 */
	private static JobModel parseJobLine(String source){
		try{
			if (source == null)
				throw new Exception("input data is null");
			
			if(source.isEmpty())
				return null;

			String[] pLines = source.split("\\|");
			if( pLines == null )
				return null;

			if( pLines.length < 5 )//minimum item count is 5(ID|source file full path|target file full path|status|comment)
				return null;

			JobModel job = new JobModel();
			for(int iLoop = 0; iLoop < pLines.length; iLoop++){

				// Turns the literal text "null", in any case, back into null, since toString
				// writes null fields that way.
				if(pLines[iLoop].compareToIgnoreCase("null") == 0)
					pLines[iLoop] = null;

				switch(iLoop){
				case 0://ID
					job.fileId = pLines[iLoop];
					break;

				case 1://source file full path
					job.sourcePath = pLines[iLoop];
					break;

				case 2://target file full path
					job.targetPath = pLines[iLoop];
					break;

				case 3://status
					job.status = Integer.parseInt(pLines[iLoop]);
					break;

				case 4://comment
					job.errorMessage = pLines[iLoop];
					break;

				case 5://priority
					job.priority = Integer.parseInt(pLines[iLoop]);
					break;

				default:
					break;
				}
			}

			return job;
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[getLineToModel] - " + e.toString());
		}

		return null;
	}


	/**
	 * Builds the cache path for an ID: for example, "42" gives the music cache directory, the file
	 * separator and "42.m4a". A null or empty ID gives null.
	 */
	private static String makeTargetFilePath(String sFileID){
		try{
			//----- check input data ----//
			if (sFileID == null)
				throw new Exception("input data is null");

			if( sFileID.isEmpty())
				throw new Exception("input data is empty");

			return SystemConfig.getMusicCacheDir()+File.separator+sFileID+".m4a";
			
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[makeTargetFileFullPath] - " + e.toString());
		}
		
		return null;
	}

	/**
	 * Returns a path only for a job with status 1 whose target path is set and exists on disk. A
	 * completed job with an empty target or a missing file is removed, so the next call reports it
	 * as not found. Jobs in other states give null and stay queued.
	 */
	public final String getTargetFilePath(String sFileID){
		String targetFilePath = null;
		try {
			//----- check input data ----//
			if (sFileID == null)
				throw new Exception("input data is null");

			if( sFileID.isEmpty())
				throw new Exception("input data is empty");

			if(jobs == null)
				jobs = initJobList();

			if(jobs.size() == 0 ) return null;

			JobModel job = findJobByFileId(sFileID);
			if(job != null){//found
				//music transcoding is complete?
				if( job.status != 1 ) return null;
				
				if(job.targetPath == null || job.targetPath.isEmpty()){//check target path
					targetFilePath = null;
					log.error("[getTragetFilePath] - request fileID: ["
							+ sFileID + "], target path: ["+targetFilePath+"] is invalid.");

					//----- delete wrong music job ----//
					if( removeJob(job) == false)
						log.error("[getTragetFilePath] - request fileID: ["
									+ sFileID + "] remove fail.");
					
				} else if(FileUtil.exists2(job.targetPath)){
					targetFilePath = job.targetPath;
					log.info("[getTragetFilePath] - request fileID: ["
							+ sFileID + "], target path: ["+targetFilePath+"]");

				} else {
					log.error("[getTragetFilePath] - request fileID: ["
							+ sFileID + "], target path: ["+targetFilePath+"] is not existed.");

					//----- delete wrong music job ----//
					if( removeJob(job) == false)
						log.error("[getTragetFilePath] - request fileID: ["
									+ sFileID + "] remove fail.");
				}
				
			} else {//not found
				log.info("[getTragetFilePath] - request fileID: ["
						+sFileID+"] is not existed in music list");

			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[getTragetFilePath] - "+e.toString());
		}
		return targetFilePath;
	}

	/**
	 * Returns FileUtil.removeFile's result, or false for a null or empty path or an exception.
	 */
	private static boolean deleteMusicFile(String musicDir)
	{
		boolean result = true;
		try{
			//----- check input data ----//
			if (musicDir == null)
				throw new Exception("input file path is null");

			if( musicDir.isEmpty())
				throw new Exception("input file path is empty");

			result = FileUtil.removeFile(musicDir);

		} catch (Exception e) {
			e.printStackTrace();
			log.error("[deleteMusicFile] - " + e.toString());
			result = false;
		}
		return result;
	}
	
	/**
	 * Splits on whitespace and appends each token followed by '|', so "disk full now" becomes
	 * "disk|full|now|". Null or empty input gives null.
	 */
	private static String joinTokens(String keys)
		{
			try{
				//----- check input data -----//
				if (keys == null)
					throw new Exception("input string is null");

				if( keys.isEmpty())
					throw new Exception("input string is empty");

			    StringBuffer result = new StringBuffer();
			    StringTokenizer st = new StringTokenizer(keys);
			    while (st.hasMoreTokens()) {
			        String key = st.nextToken();
			        result.append(key+"|");
			    }
			    return result.toString();

			}catch(Exception e){
				log.error("[writeListFile] - " + e.toString());
			}
		    return null;
		}

	/**
	 * Delete files in the given directory that no job in the current list uses as its target
	 */
	private void deleteUnknownFiles(String musicDir){
		// Each job's target path is matched against the listed entries by exact string equality.
		// Each match is dropped from the candidates, and whatever remains is deleted. A null or
		// empty listing deletes nothing.
		try {
			if (musicDir == null)
				throw new Exception("input string is null");

			if( musicDir.isEmpty())
				throw new Exception("input string is empty");

			if (jobs == null)
					throw new Exception("music list is null");

			List musicfileList = FileUtil.listCacheFiles(musicDir);
			if (musicfileList == null || musicfileList.size() <= 0){
				return;
			}
			
			JobModel job;
			int foundIndex = 0;
			for (int iLoop = 0; iLoop < jobs.size(); iLoop++) {
				job = (JobModel) jobs.get(iLoop);
				foundIndex = musicfileList.indexOf(job.targetPath);
				if(foundIndex >= 0){//found
					//----- keep files referenced by a job ---//
					String strDstFileFullPath = (String)musicfileList.remove(foundIndex);
					log.debug("[deleteUnknownFiles] - file: ["+strDstFileFullPath+"] is valid.");
					
				}
			}

			for(int iLoop = 0; iLoop < musicfileList.size(); iLoop++) {
				if( deleteMusicFile((String)musicfileList.get(iLoop)) == true){
					log.info("[deleteUnknownFiles] - ["+(String)musicfileList.get(iLoop)+"] unknown file is deleted.");
				} else {
					log.error("[deleteUnknownFiles] - ["+(String)musicfileList.get(iLoop)+"] unknown file is fail to delete");
				}

			}
		} catch (Exception e) {
			log.error(e.getMessage());
			return;
		}
	}
	
	/**
	 * ready starts true and nothing in this class changes it.
	 */
	public final boolean getReady() {
		return ready;
	}
}
