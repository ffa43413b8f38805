package com.ixnodor.agent.app.mobile.http;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.mobile.bean.HttpTransaction;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

/**
 * Stores request records.
 */
public class HttpManager {

    /**
     * Completes the record and stores it: the end time if none was taken, the error code (the HTTP
     * code of a 4xx/5xx, else the code for the exception that ended the request) and the
     * exception's text. Nothing is stored while HTTP collection is off.
     */
    public static void insertHttpEvent(HttpTransaction tx, Exception exception) {
        // While collection is off the record is neither completed nor stored.
        if (!ConfigModel.getInstance().isCollect(4)) {
            return;
        }
        // 0 means no end time was taken yet.
        if (tx.getEndTime() == 0) {
            tx.setEndTime(IxnodorTimer.getIxnodorTimeMilli());
        }
        // A 4xx/5xx code wins over any exception code.
        if (CWUtil.isHttpError(tx.getHttpCode())) {
            tx.setErrorCode(tx.getHttpCode());
        } else if (exception != null && tx.getErrorCode() == 0) {
            HttpUtil.setErrorCodeFromException(tx, exception);
        }
        // The exception text is kept even when the HTTP code gave the error code.
        if (exception != null) {
            tx.setErrorMsg(exception.toString());
        }
        DataManager.insert(tx);
    }
}
