/*
 * Turns a SessionBuilder's fields into the JSON object for a new session, with progress counters
 * at zero and the stop reason set to the string "NULL". Keys such as id, sourceId, targetId,
 * controllerId, status, currentTab and role are put unconditionally. Optional keys are added only
 * when the builder holds a usable value. The object is built once in the constructor, and toJson
 * returns that same instance.
 */
package pcloud.session;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionPayload {
	private final JSONObject json;

    private SessionPayload(SessionBuilder builder) {
        this.json = new JSONObject();
        json.put("id", builder.id);
        if(builder.noOfTotalFiles != 0){
            json.put("noOfTotalFiles", builder.noOfTotalFiles);
        }else{
            json.put("noOfTotalFiles", 0);
        }
        json.put("indexOfFile", 0);
        json.put("currentFile", "");
        json.put("currentBytesSent", 0);
        json.put("currentBytes", 0);
        json.put("totalBytesSent", 0);
        json.put("totalBytes", 0);
        json.put("remainingTime", 0);
        json.put("transferRate", 0);
        json.put("sourceId", builder.sourceId);
        json.put("targetId", builder.targetId);
        json.put("controllerId", builder.controllerId);
        json.put("status", builder.status);
        // "NULL" is a literal string here, not a JSON null.
        json.put("stopReason", "NULL");
        json.put("stopReasonCode", "NULL");
        // isSender is added only when true, so a non-sender session has no such key rather than
        // false.
        if(builder.isSender){
            json.put("isSender", true);
        }
        json.put("currentTab", builder.currentTab);
        json.put("role", builder.role);
        if(builder.transferType != null && !builder.transferType.isEmpty()){
            json.put("transferType", builder.transferType);
        }
        if(builder.deleteAfterUpload != null && !builder.deleteAfterUpload.isEmpty()){
            json.put("deleteAfterUpload", builder.deleteAfterUpload);
            json.put("deleteStatus", builder.deleteStatus);
        }
        // Names are stored as an array of three single-key objects, in the order controller,
        // source, target.
        JSONArray nameArr = new JSONArray();
        nameArr.put(new JSONObject().put("controllerName", builder.controllerName));
        nameArr.put(new JSONObject().put("sourceName", builder.sourceName));
        nameArr.put(new JSONObject().put("targetName", builder.targetName));
        json.put("displayName", nameArr);
        
        if(builder.tempFile != null){
            json.put("tempFile", builder.tempFile);
        }
        
        // sorting key
        json.put("sessionCreationTime", System.currentTimeMillis());
        // Skipped files and bytes are written as a pair, and only when the skipped count is
        // non-zero.
        if(builder.noOfSkippedFiles != 0){
            json.put("noOfSkippedFiles", builder.noOfSkippedFiles);
            json.put("skippedBytes", builder.skippedBytes);
        }

        if(builder.baseTargetPath != null && !builder.baseTargetPath.isEmpty()){
            json.put("baseTargetPath", builder.baseTargetPath);
        }

        if(builder.postfix != null && !builder.postfix.isEmpty()){
            json.put("postfix", builder.postfix);
        }
        if(builder.result != null && !builder.result.isEmpty()){
            json.put("result", builder.result);
        }
        // Unlike the string fields above, an empty contentUrl is still written, and only null is
        // left out.
        if(builder.contentUrl != null){
            json.put("contentUrl", builder.contentUrl);
        }
        
    }

    /**
     * Returns the live object, so changes the caller makes show up in later calls.
     */
    public final JSONObject toJson() {
        return json;
    }

    /**
     * The byte parameter is unused and only gives SessionBuilder.build a package-visible way to
     * reach the private constructor.
     */
    SessionPayload(SessionBuilder builder, byte unused) {
        this(builder);
    }

}
