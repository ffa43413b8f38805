/*
 * Appends one log entry to a per-day text file. Constructing the object captures the entry and at
 * once starts an AsyncTask on a shared pool of three threads. The task ensures the directory ends
 * with a separator and exists, and creates the day's file if needed. It then appends a timestamp,
 * priority, tag, message and, when present, the throwable's message and stack trace, as UTF-8. The
 * class lock orders writes from all instances, and every failure is swallowed.
 */
package com.ixnodor.agent.app.log;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CFileThread {
    private String logPath = "";
    private String tag = "";
    private String msg = "";
    private Throwable tr = null;
    private String priority = "";
    private static ExecutorService fixedThreadPool = null;
    static {
        fixedThreadPool = Executors.newFixedThreadPool(3);
    }

    public CFileThread(String logPath, String tag, String msg, Throwable tr, String priority) {
        this.logPath = logPath;
        this.tag = tag;
        this.msg = msg;
        this.tr = tr;
        this.priority = priority;
        FileAsyncTask task = new FileAsyncTask();
        task.executeOnExecutor(fixedThreadPool);
    }


    /**
     * One frame per line, each ending in CRLF.
     */
    private static StringBuilder transformStackTrace(StackTraceElement[] traceElement) {
        StringBuilder sb = new StringBuilder();

        for (StackTraceElement element : traceElement)
            sb.append(element.toString() + "\r\n");

        return sb;
    }


    /**
     * Dashes, spaces and colons become underscores, so "yyyy-MM-dd" gives a name shaped like
     * yyyy_MM_dd.
     */
    public static String millisToStringFilename(long millis, String formatter) {
        return millisToStringDate(millis, formatter).replaceAll("[- :]", "_");
    }

    public static String millisToStringDate(long millis) {
        return millisToStringDate(millis, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * A new SimpleDateFormat is built per call, using the default locale and time zone.
     */
    public static String millisToStringDate(long millis, String formatter) {
        SimpleDateFormat formatDate = new SimpleDateFormat(formatter);
        Date date = new Date(millis);
        return formatDate.format(date);
    }

    private class FileAsyncTask extends AsyncTask<String, Integer, String> {

        public FileAsyncTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The class object is one lock shared by every instance, so pool threads never
                // append to the file at the same time.
                synchronized (FileAsyncTask.class) {
                    if (!logPath.endsWith(File.separator))
                        logPath = logPath + File.separator;

                    File parentDir = new File(logPath);

                    if (!parentDir.exists())
                        parentDir.mkdirs();

                    // The day is taken when the task runs, not at construction, so a queued entry
                    // goes to the file of the day it is written.
                    String currentDate = millisToStringFilename(System.currentTimeMillis(), "yyyy-MM-dd");

                    String logFilePath = logPath + currentDate + ".txt";

                    File logfile = new File(logFilePath);


                    OutputStream out = null;
                    try {
                        if (!logfile.exists())
                            logfile.createNewFile();

                        out = new FileOutputStream(logfile, true);

                        // Entry layout: a date line, then "[priority][tag]:", then "User
                        // Message:", then the throwable's message and trace only when tr is
                        // non-null.
                        out.write(((millisToStringDate(System.currentTimeMillis()) + "\r\n" + "[" + priority + "][" + tag + "]: \r\nUser Message: " + msg + "\r\n" + (tr == null ? "" : "Throwable Message: " + tr.getMessage() + "\r\nThrowable StackTrace: " + String.valueOf(transformStackTrace(tr.getStackTrace()))) + "\r\n")).getBytes("utf-8"));
                        out.flush();
                    } catch (Exception e) {
                    } finally {
                        try {
                            if (out != null)
                                out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } catch (Exception e) {

            }

            return null;

        }
    }
}
