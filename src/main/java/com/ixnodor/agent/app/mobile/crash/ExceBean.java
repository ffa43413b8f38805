/*
 * Collects one throwable's flattened stack text and the class, method and line the crash is
 * attributed to. The text builder is created with the object, and getPrinter hands out that same
 * builder for callers to append to. The three frame fields stay null until they are set.
 */
package com.ixnodor.agent.app.mobile.crash;

/**
 * A throwable being flattened: the "||"-joined stack text (CrashUtil.joinStackTrace) and the
 * frame the crash is attributed to.
 */
public class ExceBean {
    private final StringBuilder printer = new StringBuilder();
    private String lineNum;
    private String userClassName;
    private String userMethodName;

    public StringBuilder getPrinter() {
        return printer;
    }

    public String getLineNum() {
        return lineNum;
    }

    public void setLineNum(String lineNum) {
        this.lineNum = lineNum;
    }

    public String getUserClassName() {
        return userClassName;
    }

    public void setUserClassName(String userClassName) {
        this.userClassName = userClassName;
    }

    public String getUserMethodName() {
        return userMethodName;
    }

    public void setUserMethodName(String userMethodName) {
        this.userMethodName = userMethodName;
    }
}
