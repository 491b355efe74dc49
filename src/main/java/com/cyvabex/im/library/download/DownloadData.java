/*
 * Mutable record of one download: the source URL, the local file's location, how many bytes have
 * arrived against the total, a creation time, a tag and a status code. DownloadUtils saves, reads
 * and deletes these rows through DownloadDataDao, and refreshProgress turns downloadedSize and
 * totalSize into a percentage.
 */
package com.cyvabex.im.library.download;

public class DownloadData {

    private long id;

    private String url;               // 要下载文件的URL

    private String filePath;        // 下载之后，本地文件的路径

    private String fileName;        // 下载之后，本地文件的名字

    /**
     * Bytes received so far, read against totalSize to get progress: 512 of 2048 gives 25.
     */
    private long downloadedSize;

    private long createTime;

    private String tag;

    private int status;

    private long totalSize;         // 文件的字节数

    public DownloadData(long id, String url, String filePath, String fileName,
            long downloadedSize, long createTime, String tag, int status,
            long totalSize) {
        this.id = id;
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.downloadedSize = downloadedSize;
        this.createTime = createTime;
        this.tag = tag;
        this.status = status;
        this.totalSize = totalSize;
    }

    /**
     * Fields keep Java defaults, 0 for numbers and null for strings, so a bare instance gives
     * progress 0 in refreshProgress.
     */
    public DownloadData() {
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getDownloadedSize() {
        return this.downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

}
