/*
 * Stores a handled exception as a crash record. The throwable is flattened into an ExceBean, and
 * the text goes into an MCrashBean with the current session, view, app version, foreground and
 * web-page state. The record is then inserted into SQLite. No crash callback is run and the
 * session stays open.
 */
package com.ixnodor.agent.app.mobile.crash;

import com.ixnodor.agent.app.CWSDK;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.mobile.app.AppProcessor;
import com.ixnodor.agent.app.mobile.bean.MCrashBean;
import com.ixnodor.agent.app.mobile.h5.H5Util;
import com.ixnodor.agent.app.mobile.session.SessionProcessor;
import com.ixnodor.agent.app.mobile.view.ViewManager;
import com.ixnodor.agent.app.mobile.view.ViewProcessor;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.DeviceUtil;

public class CustomException {

	/**
	 * Records a handled exception as a crash record under the caller's exception name (the
	 * exception's class name when none is given). The caller's class and method names are stored
	 * and the line number is left empty.
	 */
	public static void setCustomException(String exception_name, Throwable e, String class_name, String method_name) {
		ExceBean ee = new ExceBean();
		CrashUtil.joinStackTrace(e, ee);

		// Fills the line number, class and method from the top frame when joinStackTrace set none;
		// this needs e to carry at least one frame.
		if (ee.getLineNum() == null) {
			StackTraceElement first = e.getStackTrace()[0];
			ee.setLineNum(first.getLineNumber() + "");
			ee.setUserClassName(first.getClassName());
			ee.setUserMethodName(first.getMethodName());
		}
		String stack = ee.getPrinter().toString();

		MCrashBean mtb = new MCrashBean();
		mtb.setClass_name(class_name);
		mtb.setMethod_name(method_name);
		mtb.setLineNum("");
		long collTime = IxnodorTimer.getIxnodorTimeMilli();
		mtb.setCollect_time(collTime);
		mtb.setTimestamp(collTime);

		mtb.setSession_id(SessionProcessor.getInstance().getSessionId());
		mtb.setSession_start(SessionProcessor.getInstance().getSessionStartTime());
		// Session end and timestamp both use the collect time.
		mtb.setSession_end(collTime);
		mtb.setSession_setup(SessionProcessor.getInstance().getSessionStartup());

		// Double quotes become single quotes in the stored stack.
		mtb.setTrack_details(stack == null ? "" : stack.replace("\"", "'"));
		mtb.setCrash_name(exception_name != null ? exception_name : (e.getClass().getName() == null ? "-" : e.getClass().getName()));

		mtb.setEvent_id(ViewManager.getCurrEventId());
		mtb.setView_id(ViewManager.getCurrViewId());
		mtb.setCrash_app_version(DeviceUtil.getAppVersion());

		mtb.setIs_launch(ViewManager.getAppIsLaunch());
		mtb.setIs_foreground(ViewProcessor.getForeground());
		mtb.setPackage_name(CWSDK.getAppContext().getPackageName());

		mtb.setWeb_url(H5Util.web_url.equals("") ? "" : H5Util.web_url);
		// A start id is attached only while the launch flag is 1.
		mtb.setStart_id(ViewManager.getAppIsLaunch() == 1 ? AppProcessor.getStartId() : "");

		DataManager.insertToSqlite(mtb);
	}
}
