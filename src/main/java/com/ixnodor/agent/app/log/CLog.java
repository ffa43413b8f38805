/*
 * Static logging front end. Each level method formats its message with String.format. When debug
 * is on, it prints the message to logcat under one fixed tag. When logFile is on, it hands the
 * message to CFileThread, which appends it to a dated file under logFilePath. Both switches start
 * off and are set through initLogger or setters. logSplit cuts long logcat output into pieces of
 * 4000 characters.
 */
package com.ixnodor.agent.app.log;

import android.os.Environment;
import android.util.Log;

public class CLog {

    public final static String TAG = "[IXNODOR]";
    private static boolean debug = false;
    private static boolean logSplit = false;
    public static boolean logFile = false;
    public static boolean logProfix = false;
    /**
     * Default directory on external storage. initLogger replaces it with whatever the config
     * returns.
     */
    private static String logFilePath = Environment.getExternalStorageDirectory() + "/cwsdk/log/";

    //Log config
    public static void initLogger(CLogConfig config) {
        // A null config leaves every current setting unchanged.
        if (config == null) {
            return;
        }
        debug = config.isDebug();
        logFile = config.isLogFile();
        // logSplit is not part of the config and keeps its own value.
        logFilePath = config.getLogFilePath();
    }

    //Debug config
    public static void setDebug(boolean d) {
        debug = d;
    }

    public static boolean isDebug() {
        return debug;
    }


    //Logs more config
    public static void setLogSplit(boolean logs) {
        logSplit = logs;
    }

    public static boolean isLogSplit() {
        return logSplit;
    }

    /**
     * The message is formatted separately for each enabled sink; with both switches off, nothing
     * is formatted.
     */
    public static void v(String msg, Throwable tr, Object... args) {
        if (debug) {
            printParse(1, tr, format(msg, args));
        }
        if (CLog.logFile) {
            writeLog(TAG, format(msg, args), tr, "VERBOSE");
        }
    }

    public static void v(String msg, Object... args) {
        v(msg, null, args);
    }

    public static void d(String msg, Throwable tr, Object... args) {
        if (debug) {
            printParse(2, tr, format(msg, args));
        }
        if (CLog.logFile) {
            writeLog(TAG, format(msg, args), tr, "DEBUG");
        }
    }

    public static void d(String msg, Object... args) {
        d(msg, null, args);
    }

    public static void i(String msg, Throwable tr, Object... args) {
        if (debug) {
            printParse(3, tr, format(msg, args));
        }
        if (CLog.logFile) {
            writeLog(TAG, format(msg, args), tr, "INFO");
        }
    }

    public static void i(String msg, Object... args) {
        i(msg, null, args);
    }

    public static void w(String msg, Throwable tr, Object... args) {
        if (debug) {
            printParse(4, tr, format(msg, args));
        }
        if (CLog.logFile) {
            writeLog(TAG, format(msg, args), tr, "WARN");
        }
    }

    public static void w(String msg, Object... args) {
        w(msg, null, args);
    }

    public static void e(String msg, Throwable tr, Object... args) {
        if (debug) {
            printParse(5, tr, format(msg, args));
        }
        if (CLog.logFile) {
            writeLog(TAG, format(msg, args), tr, "ERROR");
        }
    }

    public static void e(String msg, Object... args) {
        e(msg, null, args);
    }

    /**
     * Null or blank messages are dropped before printing.
     */
    private static void printParse(int logLevel, Throwable tr, String msg) {
        try {
            if (msg == null || msg.trim().equals(""))
                return;
            if (logSplit) {
                if (msg.length() > 4000) {
                    // Example: a 9000-character message gives chunkCount 2, printed as [0,4000),
                    // [4000,8000) and [8000,9000). The throwable is passed with every piece.
                    int chunkCount = msg.length() / 4000;

                    for (int i = 0; i <= chunkCount; i++) {
                        if (i == chunkCount)
                            print(logLevel, tr, msg.substring(4000 * i));
                        else
                            print(logLevel, tr, msg.substring(4000 * i, 4000 * (i + 1)));
                    }
                } else {
                    print(logLevel, tr, msg);
                }
            } else {
                print(logLevel, tr, msg);
            }
        } catch (Exception e) {
        }
    }

    // Levels: 1 verbose, 2 debug, 3 info, 4 warn, 5 error
    private static void print(int logLevel, Throwable tr, String msg) {
        switch (logLevel) {
            case 1:
                if (tr == null)
                    Log.v(TAG, msg);
                else
                    Log.v(TAG, msg, tr);
                break;
            case 2:
                if (tr == null)
                    Log.d(TAG, msg);
                else
                    Log.d(TAG, msg, tr);
                break;
            case 3:
                if (tr == null)
                    Log.i(TAG, msg);
                else
                    Log.i(TAG, msg, tr);
                break;
            case 4:
                if (tr == null)
                    Log.w(TAG, msg);
                else
                    Log.w(TAG, msg, tr);
                break;
            case 5:
                if (tr == null)
                    Log.e(TAG, msg);
                else
                    Log.e(TAG, msg, tr);
                break;
            default:
                break;
        }
    }

    /**
     * Without arguments the text is returned unchanged, so a "%" in it is never parsed. A format
     * that throws falls back to the raw text. The method prefix is always empty.
     */
    private static String format(String string, Object... args) {
        String method = "";
        if (args == null)
            return method + string;

        if (args.length == 0)
            return method + string;

        try {
            return method + String.format(string, args);
        } catch (Exception e) {
            return method + string;
        }

    }

    /**
     * Builds "SimpleClass.method(line) - " from frame index 4 of the current stack. It returns an
     * empty string when the stack is shorter or anything fails.
     */
    private static String parseMethod() {
        try {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[4];

            StringBuffer buffer = new StringBuffer();

            String className = stackTraceElement.getClassName();
            int dotIndex = className.lastIndexOf(".");

            if (dotIndex != -1)
                className = className.substring(dotIndex + 1);

            buffer.append(className).append(".").append(stackTraceElement.getMethodName()).append("(").append(stackTraceElement.getLineNumber()).append(")").append(" - ");
            return buffer.toString();
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * The constructor itself starts the background write; the object is not kept.
     */
    private static void writeLog(String tag, String msg, Throwable tr, String priority) {
        new CFileThread(logFilePath, tag, msg, tr, priority);
    }
}
