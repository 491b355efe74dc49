/*
 * Uploads three kinds of diagnostic logs and keeps "pending" markers in the main preferences so
 * that uploadPendingLogs can retry unfinished uploads. Each upload method resolves its paths on
 * the caller's thread, then queues the file work on AsyncExecutor.submitTaskSerial. The app log is
 * copied, while the filink folder and the VoIP files are zipped, and the result goes to
 * UploadManager.uploadLogs. In each TransferTask, start() writes the marker back with the same
 * date or code and onComplete clears it, so a marker stays set unless the upload completes.
 */
package com.cyvabex.im.library.log;

import android.os.Environment;
import android.text.TextUtils;

import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.library.upload.UploadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

public class LogUploader {
    public static void uploadPendingLogs() {
        // The defaults, an empty string and 0, are the "nothing pending" values that the
        // onComplete callbacks below write back.
        String appLog = PreferenceUtils.getMainString("key_log_upload_app", "");
        String milinkLog = PreferenceUtils.getMainString("key_log_upload_milink", "");
        int voipCode = PreferenceUtils.getMainInt("key_log_upload_voip", 0);
        String dateStr = PreferenceUtils.getMainString("key_log_upload_voip_date", "");
        if (!TextUtils.isEmpty(appLog)) {
            uploadAppLog(appLog);
        }
        if (!TextUtils.isEmpty(milinkLog)) {
            uploadMilinkLog(milinkLog);
        }
        // Only codes 4 and 5 lead to a VoIP upload. Code 5 uploads on any network, code 4 only
        // when HostResolver reports Wi-Fi, and any other value, including the default 0, is
        // ignored.
        if (voipCode == 4 || voipCode == 5) {
            // For example, code 4 on mobile data skips the upload but leaves the stored code, so a
            // later call on Wi-Fi retries it.
            if (HostResolver.isWifiConnected() || voipCode != 4) {
                uploadVoipLog(voipCode, dateStr);
            }
        }
    }

    /**
     * 上传App Log
     */
    public static void uploadAppLog(String date) {
        // A null or empty date returns silently, without logging anything.
        if (TextUtils.isEmpty(date)) {
            return;
        }
        // Example: date "X" gives <external storage>/friendium/logs/X.txt, and the copy made below
        // becomes X_upload.txt in the same folder.
        final String path = Environment.getExternalStorageDirectory() + "/friendium/logs/" + date + ".txt";
        final String fileName = date;
        File logFile = new File(path);
        // A missing file is only logged, and any stored marker is left as it was.
        if (logFile.exists() && logFile.isFile()) {
            AsyncExecutor.submitTaskSerial(new Runnable() {
                @Override
                public void run() {
                    try {
                        String uploadFilePath = path.replace(".txt","_upload.txt");
                        final File uploadFile = new File(uploadFilePath);
                        // An _upload copy left by an earlier run is reused as the copy target
                        // rather than created again.
                        if(!uploadFile.exists()){
                            uploadFile.createNewFile();
                        }
                        IOUtils.copyFile(logFile,uploadFile);
                        UploadManager.uploadLogs(uploadFilePath, new TransferTask() {
                            @Override
                            public void onComplete(String cdnUrl, String fileUUID) {
                                FriendiumLog.debug("[LogUtils] uploadLog  upload onCompleted  downloadUrl:" + cdnUrl);
                                // Clearing the marker stops uploadPendingLogs from sending this
                                // log again.
                                PreferenceUtils.setMainString("key_log_upload_app","");
                            }

                            @Override
                            public void onProgress(long current, long total, float percent) {

                            }

                            @Override
                            public void start() {
                                FriendiumLog.debug("[LogUtils] uploadLog  upload onFailed");
                                // start() stores the bare date, not a path, because
                                // uploadPendingLogs passes the marker straight back into
                                // uploadAppLog.
                                PreferenceUtils.setMainString("key_log_upload_app",fileName);
                            }

                            @Override
                            public void pause() {

                            }

                            @Override
                            public void cancel() {

                            }
                        });
                    } catch (Exception e) {
                        // A failure while copying or starting the upload is only logged; the
                        // marker is left unchanged.
                        FriendiumLog.error("[LogUtils] uploadLog  upload Exception:" + e.getMessage());
                    }
                }
            });
        } else {
            FriendiumLog.error("[LogUtils] uploadLog   log not exist,   path :" + path);
        }
    }

    /**
     * 上传Milink Log
     */
    public static void uploadMilinkLog(final String date) {
        if (TextUtils.isEmpty(date)) {
            return;
        }
        // Example: date "X" zips the folder .../friendium/logs/filink/X into the sibling file
        // .../filink/X.zip.
        final String folderPath = Environment.getExternalStorageDirectory() + "/friendium/logs/filink/" + date;
        final String fileName = folderPath + ".zip";
        final File logDir = new File(folderPath);
        if (logDir.exists() && logDir.isDirectory()) {
            AsyncExecutor.submitTaskSerial(new Runnable() {
                @Override
                public void run() {
                    try {
                        File zipFile = new File(fileName);
                        if (!zipFile.exists()) {
                            zipFile.createNewFile();
                        }
                        // FileOutputStream truncates any zip left by an earlier attempt, so the
                        // archive holds only this run's contents.
                        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(fileName));
                        try {
                            IOUtils.addToZip(zipOutputStream, logDir, "", null);
                        } finally {
                            // Closing in finally finishes the zip, including its central
                            // directory, before the upload reads the file, and also runs when
                            // addToZip throws.
                            zipOutputStream.close();
                        }
                        UploadManager.uploadLogs(fileName, new TransferTask() {
                            @Override
                            public void onComplete(String cdnUrl, String fileUUID) {
                                FriendiumLog.debug("[LogUtils] uploadMilinkLog  upload onCompleted  downloadUrl:" + cdnUrl);
                                PreferenceUtils.setMainString("key_log_upload_milink","");
                            }

                            @Override
                            public void onProgress(long current, long total, float percent) {

                            }

                            @Override
                            public void start() {
                                FriendiumLog.debug("[LogUtils] uploadMilinkLog  upload onFailed");
                                PreferenceUtils.setMainString("key_log_upload_milink",date);
                            }

                            @Override
                            public void pause() {

                            }

                            @Override
                            public void cancel() {

                            }
                        });
                    } catch (Exception e) {
                        FriendiumLog.error("[LogUtils] uploadMilinkLog  upload Exception:" + e.getMessage());
                    }
                }
            });
        } else {
            FriendiumLog.error("[LogUtils] uploadMilinkLog   log not exist,   path :" + folderPath);
        }
    }


    /**
     * 上传Voip Log
     */
    public static void uploadVoipLog(final int errorCode, final String date) {
        // Unlike the other two uploads, nothing is checked before queuing. The three fixed-name
        // files and the dated file are looked up in the app's external files folder, and each one
        // is copied only if it exists.
        String voipLog1Path = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + "zegoavlog1.txt";
        String voipLog2Path = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + "zegoavlog2.txt";
        String voipLog3Path = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + "zegoavlog3.txt";
        String voipLogDatePath = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + date + ".txt";
        final File voipLog1File = new File(voipLog1Path);
        final File voipLog2File = new File(voipLog2Path);
        final File voipLog3File = new File(voipLog3Path);
        final File voipLogDateFile = new File(voipLogDatePath);
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    // The staging folder and the zip sit next to the source logs under fixed
                    // names, so every run reuses them; nothing here empties the folder between
                    // runs.
                    String zipFilePath = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + "zego_upload.zip";
                    String zipFileFolderPath = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + "zego_upload";
                    File tmpZipFolder = new File(zipFileFolderPath);
                    if (!tmpZipFolder.exists()) {
                        tmpZipFolder.mkdir();
                    }
                    if (voipLog1File.exists()) {
                        String voipLog1UploadPath = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + "zego_upload" + '/' + "zegoavlog1.txt";
                        IOUtils.copyFile(voipLog1File, new File(voipLog1UploadPath));
                    }
                    if (voipLog2File.exists()) {
                        String voipLog2UploadPath = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + "zego_upload" + '/' + "zegoavlog2.txt";
                        IOUtils.copyFile(voipLog2File, new File(voipLog2UploadPath));
                    }
                    if (voipLog3File.exists()) {
                        String voipLog3UploadPath = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + "zego_upload" + '/' + "zegoavlog3.txt";
                        IOUtils.copyFile(voipLog3File, new File(voipLog3UploadPath));
                    }
                    if (voipLogDateFile.exists()) {
                        String voipLogDateUploadPath = Environment.getExternalStorageDirectory() + "/Android/data/com.cyvabex.im/files/" + "zego_upload" + '/' + date + ".txt";
                        IOUtils.copyFile(voipLogDateFile, new File(voipLogDateUploadPath));
                    }
                    // The whole staging folder is zipped, not only the files copied during this
                    // run.
                    IOUtils.zipFolder(zipFileFolderPath, zipFilePath);
                    UploadManager.uploadLogs(zipFilePath, new TransferTask() {
                        @Override
                        public void onComplete(String cdnUrl, String fileUUID) {
                            FriendiumLog.debug("[LogUtils] uploadVoipLog  upload onCompleted  downloadUrl:" + cdnUrl);
                            // Resetting the code to 0 and the date to empty matches the defaults
                            // read by uploadPendingLogs, so its VoIP branch is skipped next time.
                            PreferenceUtils.setMainInt("key_log_upload_voip",0);
                            PreferenceUtils.setMainString("key_log_upload_voip_date","");
                        }

                        @Override
                        public void onProgress(long current, long total, float percent) {

                        }

                        @Override
                        public void start() {
                            FriendiumLog.debug("[LogUtils] uploadVoipLog  upload onFailed");
                            // Restores the same code and date, so a code-4 upload is again retried
                            // only on Wi-Fi.
                            PreferenceUtils.setMainInt("key_log_upload_voip",errorCode);
                            PreferenceUtils.setMainString("key_log_upload_voip_date",date);
                        }

                        @Override
                        public void pause() {

                        }

                        @Override
                        public void cancel() {

                        }
                    });
                } catch (Exception e) {
                    // Any exception while staging, zipping or starting the upload ends here,
                    // leaving the stored code and date unchanged.
                    FriendiumLog.error("[LogUtils] uploadVoipLog  upload Exception:" + e.getMessage());
                }
            }
        });
    }
}
