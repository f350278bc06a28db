/*
 * Plain holder for one download's id, byte counts, status and reason codes and local file URI. Its
 * numeric fields start at -1 and localFileUri at an empty string until assigned.
 */
package com.zalnetec.metro.upg.entity;

/**
 * 应用下载信息的实体类
 * 
 */
public class DownloadInfo {

    public long downloadId = -1;
    public int curBytes = -1;
    public int totalBytes = -1;
    public int status = -1;
    public int reason = -1;
    public String localFileUri = "";

    @Override
    public String toString() {
        String result = "";
        try {
            result = "DownloadMetaData [downloadId=" + downloadId + ", curBytes=" + curBytes + ", totalBytes="
                    + totalBytes + ", status=" + status + ", reason=" + reason + ", localFileUri=" + localFileUri + "]";
        } catch (Exception e) {
        }
        return result;
    }
}
