/*
 * Provides a single shared entry point for the manager service: getManager() creates the instance
 * on its first call, and each method forwards to ReaderManagerService's manager. The constants are
 * result codes, one group for service and connection results and one for log uploads.
 */
package com.renletro.reader;

import java.io.File;

public class ReaderManager {
    
    public static final int REP_SUCCESS_SERVICE = 0;
    public static final int REP_CONNECT_FAILURE = -1;
    public static final int REP_NO_AVAILABLE_SERVICE = -3;
    public static final int REP_VALIDATION_FAILURE = -2;
    
    public static final int REP_UPLOAD_SUCESS = 0;
    public static final int REP_UPLOAD_NO_SERVICE = -1;
    public static final int REP_UPLOAD_CONN_FAILURE = -2;
    public static final int REP_UPLOAD_ERROR = -3;
    public static final int REP_UPLOAD_NOT_ALLOWED = -4;
    public static final int REP_UPLOAD_RECEIVE_FAILURE = -5;
    public static final int REP_UPLOAD_FILE_NOT_EXISTS = -6;
    
    private ReaderManager() {
    }
    
    public static ReaderManager getManager() {
        if (instance == null)
            instance = new ReaderManager();
        return instance;
    }
    
    private static ReaderManager instance;
    
    public int getService() {
        return ReaderManagerService.getManager().getService();
    }
    
    /**
     * Returns this so setup calls can be chained, for example getManager().intManagerHost(host,
     * port).intManagerAccess(account, password).
     */
    public ReaderManager intManagerAccess(String account, String password) {
        ReaderManagerService.getManager().intManagerAccess(account, password);
        return this;
    }
    
    public ReaderManager intManagerHost(String host, int port) {
        ReaderManagerService.getManager().intManagerHost(host, port);
        return this;
    }
    
    /**
     * For serverDate S, this looks for <sdcard path>/sunrise/btreader/logs/btreader_log-S.txt and
     * returns -6 without calling the service when that file is missing.
     */
    public int upload(String serverDate) {
        File file = new File(ReaderLog.getSdCardPath()+File.separator+"sunrise"+File.separator+"btreader"+File.separator+"logs");
        File reportFile = new File(file, "btreader_log-"+serverDate+".txt");
        if (!reportFile.exists()) {
            return REP_UPLOAD_FILE_NOT_EXISTS;
        }
        
        return ReaderManagerService.getManager().upload(reportFile);
    }
    
}
