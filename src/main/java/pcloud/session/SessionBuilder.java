/*
 * Collects the settings of one transfer session through chained setters, then hands itself to
 * SessionPayload, which reads these package-private fields directly to build the session JSON.
 * Each setter stores its value and returns the same builder, so setters can be called in any order
 * before build(). A later call to the same setter overwrites the earlier value. Fields that are
 * never set keep their defaults: role -1, status "INIT", zero counters, isSender false and null
 * strings.
 */
package pcloud.session;

public final class SessionBuilder {
    String id;
    String controllerId;
    String sourceId;
    String targetId;
    String controllerName;
    String sourceName;
    String targetName;
    /**
     * -1 marks a role that was never set, and SessionPayload writes it into the JSON unchanged.
     */
    int role = -1;
    String currentTab;
    String deleteAfterUpload;
    String deleteStatus;
    int noOfSkippedFiles = 0;
    long skippedBytes = 0;
    int noOfTotalFiles  = 0;
    String baseTargetPath;
    String postfix;
    
    boolean isSender = false;
    /**
     * This initial status is copied into the payload, and SessionStore.updateStatus later matches
     * sessions by this status string.
     */
    String status = "INIT";
    String tempFile;
    String result;
    String transferType;
    String contentUrl;

    /**
     * Each call builds a new payload from the builder's current fields and stamps its own
     * sessionCreationTime, so the builder can be reused for further sessions.
     */
    public final SessionPayload build() {
        return new SessionPayload(this, (byte) 0);
    }

    public final SessionBuilder setId(String value) {
        this.id = value;
        return this;
    }
    public final SessionBuilder setControllerId(String value) {
        this.controllerId = value;
        return this;
    }
    public final SessionBuilder setSourceId(String value) {
        this.sourceId = value;
        return this;
    }
    public final SessionBuilder setTargetId(String value) {
        this.targetId = value;
        return this;
    }
    public final SessionBuilder setNames(String controller, String source, String target) {
        this.controllerName = controller;
        this.sourceName = source;
        this.targetName = target;
        return this;
    }
    public final SessionBuilder setRole(int value) {
        this.role = value;
        return this;
    }
    public final SessionBuilder setCurrentTab( String value) {
        this.currentTab = value;
        return this;
    }
    /**
     * deleteStatus reaches the payload only when this value is non-null and non-empty.
     */
    public final SessionBuilder setDeleteAfterUpload( String value) {
        this.deleteAfterUpload = value;
        return this;
    }
    public final SessionBuilder setDeleteStatus( String value) {
        this.deleteStatus = value;
        return this;
    }
    /**
     * The count and size are set together, and the payload writes both only when the count is
     * non-zero, so a size given with a count of 0 is dropped.
     */
    public final SessionBuilder setSkipped(int count, long size) {
        this.noOfSkippedFiles = count;
        this.skippedBytes = size;
        return this;
    }
    public final SessionBuilder setTotalFiles(int value) {
        this.noOfTotalFiles = value;
        return this;
    }
    public final SessionBuilder setBaseTargetPath(String value) {
        this.baseTargetPath = value;
        return this;
    }
    public final SessionBuilder setPostfix(String value) {
        this.postfix = value;
        return this;
    }
    public final SessionBuilder setSender(boolean value) {
        this.isSender = value;
        return this;
    }
    public final SessionBuilder setStatus(String value) {
        this.status = value;
        return this;
    }
    public final SessionBuilder setTempFile(String value) {
        this.tempFile = value;
        return this;
    }
    public final SessionBuilder setResult(String value) {
        this.result = value;
        return this;
    }
    public final SessionBuilder setTransferType(String value) {
        this.transferType = value;
        return this;
    }
    public final SessionBuilder setContentUrl(String value) {
        this.contentUrl = value;
        return this;
    }
    

}
