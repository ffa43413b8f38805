package com.ixnodor.agent.app.log;

/**
 * What CLog.initLogger takes: logcat output, file output and the folder of the log files.
 */
public class CLogConfig {
    private boolean debug;
    private boolean logFile;
    private String logFilePath;

    /**
     * CWSDK passes one switch for both flags, with the path <filesDir>/cwsdk/log.
     */
    public CLogConfig(boolean debug, boolean logFile, String logFilePath) {
        this.debug = debug;
        this.logFile = logFile;
        this.logFilePath = logFilePath;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isLogFile() {
        return logFile;
    }

    public String getLogFilePath() {
        return logFilePath;
    }
}
