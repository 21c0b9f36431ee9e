/*
 * Appends formatted entries to text files named by tag and date under the external storage path
 * that ReaderLog gives. When that path is null, both prepare and write do nothing.
 */
package com.renletro.logging;

import com.renletro.reader.ReaderLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends one line per entry to <sd card>/sunrise/btreader/logs/<tag>-<yyyy-MM-dd>.txt, the file
 * ReaderManager.upload sends.
 */
public class LogWriter {

    private File logDir() {
        String sdCard = ReaderLog.getSdCardPath();
        if (sdCard == null) {
            return null;
        }
        // ReaderLog.getSdCardPath supplies the base path; the folder itself is not created here.
        return new File(sdCard + File.separator + "sunrise" + File.separator + "btreader"
                + File.separator + "logs");
    }

    /**
     * Creates the log folder when external storage is mounted.
     */
    public void prepare() {
        File dir = logDir();
        if (dir != null) {
            dir.mkdirs();
        }
    }

    /**
     * synchronized, so two threads using the same writer never append at the same time.
     */
    public synchronized void write(LogFormatter entry) throws IOException {
        File dir = logDir();
        if (dir == null) {
            return;
        }
        // The folder is created again here, so a write works even if prepare was never called or
        // the folder was removed.
        dir.mkdirs();
        // The file name changes with the date, so the first write on a new day starts a new file.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Writer out = new OutputStreamWriter(
                new FileOutputStream(new File(dir, entry.getTag() + "-" + date + ".txt"), true), "UTF-8");
        try {
            // Every line ends with \r\n.
            out.write(entry.format() + "\r\n");
        } finally {
            out.close();
        }
    }
}
