package com.ixnodor.agent.app.mobile.http;

/**
 * Told once when a counting stream ends: complete (end of data or close) or failed.
 */
public interface FinishListener {
    /**
     * getException is null here.
     */
    void streamComplete(FinishEvent e);

    /**
     * getException holds the failure.
     */
    void streamError(FinishEvent e);
}
