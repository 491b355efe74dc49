/*
 * Holds one persisted upload record keyed by msgId. UploadManager fills a new record with the key,
 * local path, total size, zero uploaded bytes, creation time and a type, then saves it through
 * UploadUtils. restoreUploads reads every record back to rebuild paused uploads. The fields are
 * plain values with getters and setters and no checks.
 */
package com.cyvabex.im.library.upload;

public class UploadTask {
    private long rowId;
    private String msgId;  // 上传任务的key，通常为消息id
    private String localPath; // 文件的本地路径
    /**
     * UploadManager sets 1 for images, 2 for files, 3 for logs and 4 for video. restoreUploads
     * only tests for 4.
     */
    private int type;         // 文件的类型
    private String remoteUrl;

    private long totalSize; // 文件总大小
    /**
     * restoreUploads derives the shown percent as uploadedSize*100/totalSize; for example, 300 of
     * 1200 gives 25.
     */
    private long uploadedSize; // 已经上传成功的文件大小

    private long createTime; // 任务创建的时间
    private String fileName;

    private int status;

    /**
     * Sets every field at once, including rowId, remoteUrl, fileName and status. UploadManager
     * sets none of those four, because it builds records with the empty constructor and setters.
     */
    public UploadTask(long rowId, String msgId, String localPath, int type, String remoteUrl, long totalSize, long uploadedSize, long createTime, String fileName, int status) {
        this.rowId = rowId;
        this.msgId = msgId;
        this.localPath = localPath;
        this.type = type;
        this.remoteUrl = remoteUrl;
        this.totalSize = totalSize;
        this.uploadedSize = uploadedSize;
        this.createTime = createTime;
        this.fileName = fileName;
        this.status = status;
    }

    public UploadTask() {
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getUploadedSize() {
        return uploadedSize;
    }

    public void setUploadedSize(long uploadedSize) {
        this.uploadedSize = uploadedSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
