/*
 * Installs a process-wide default uncaught-exception handler when constructed. On a crash it only
 * finishes the session if isCollect(1) is false. Otherwise it builds a crash record from the
 * throwable and the current session, view and app state, runs the user crash callback, ends an
 * open startup, saves the record, clears SPQuitView data and finishes the session. An Exception
 * thrown in that work is swallowed, so the previously installed handler is still called.
 */
package com.ixnodor.agent.app.mobile.crash;

import com.ixnodor.agent.app.CWSDK;
import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.config.SPQuitView;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.app.AppProcessor;
import com.ixnodor.agent.app.mobile.bean.MCrashBean;
import com.ixnodor.agent.app.mobile.h5.H5Util;
import com.ixnodor.agent.app.mobile.session.SessionProcessor;
import com.ixnodor.agent.app.mobile.view.ViewManager;
import com.ixnodor.agent.app.mobile.view.ViewProcessor;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.DeviceUtil;

public class JavaCrash {
	public JavaCrash() {
		handleJavaException();
	}
	private void handleJavaException() {
		// Captured before replacing it, so the new handler can pass each crash on.
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		CLog.i("oldHandler = [%s]", oldHandler);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				CLog.i("Java Crash enter.");
				try {
					// With isCollect(1) false no record is made.
					if (!ConfigModel.getInstance().isCollect(1)) {

						//关闭本次APP会话
						SessionProcessor.getInstance().finishSession(true);

					} else {
						ExceBean ee = new ExceBean();
						CLog.i("Java Crash begin...");
						CrashUtil.joinStackTrace(ex, ee);

						// Same top-frame fallback as in CustomException; the class, method and
						// line stored below come from here or from joinStackTrace.
						if (ee.getLineNum() == null) {
							StackTraceElement first = ex.getStackTrace()[0];
							ee.setLineNum(first.getLineNumber() + "");
							ee.setUserClassName(first.getClassName());
							ee.setUserMethodName(first.getMethodName());
						}
						String stack = ee.getPrinter().toString();

						MCrashBean mtb = new MCrashBean();
						if (CLog.isDebug()) {
							CLog.e("Java Crash Stack = \r\n%s", stack.replace("||", "\r\n"));
						}

						mtb.setClass_name(ee.getUserClassName());
						mtb.setMethod_name(ee.getUserMethodName());
						mtb.setLineNum(ee.getLineNum());
						long collTime = IxnodorTimer.getIxnodorTimeMilli();
						mtb.setCollect_time(collTime);
						mtb.setTimestamp(collTime);

						mtb.setSession_id(SessionProcessor.getInstance().getSessionId());
						mtb.setSession_start(SessionProcessor.getInstance().getSessionStartTime());
						mtb.setSession_end(collTime);
						mtb.setSession_setup(SessionProcessor.getInstance().getSessionStartup());

						// Double quotes become single quotes; the debug log above shows the stack
						// with LINE separators turned into line breaks.
						mtb.setTrack_details(stack == null ? "" : stack.replace("\"", "'"));
						mtb.setCrash_name(ex.getClass().getName() == null ? "-" : ex.getClass().getName());

						mtb.setEvent_id(ViewManager.getCurrEventId());
						mtb.setView_id(ViewManager.getCurrViewId());
						mtb.setCrash_app_version(DeviceUtil.getAppVersion());

						mtb.setIs_launch(ViewManager.getAppIsLaunch());
						mtb.setIs_foreground(ViewProcessor.getForeground());
						mtb.setPackage_name(CWSDK.getAppContext().getPackageName());

						mtb.setWeb_url(H5Util.web_url.equals("") ? "" : H5Util.web_url);
						mtb.setStart_id(ViewManager.getAppIsLaunch() == 1 ? AppProcessor.getStartId() : "");

						//save extra callback's message
						CrashUtil.extraCallBackMessage(mtb);

						//如果是启动发生的crash就直接标记启动已经结束，不等待其它的了
						if (!"".equals(mtb.getStart_id())) {
							AppProcessor.appStartupEnded(1);
						}

						// Saved after the callback so the extra messages are part of the stored
						// record.
						DataManager.insertToSqlite(mtb);

						SPQuitView.getInstance(CWSDK.getAppContext()).clearSP();

						//关闭本次APP会话
						SessionProcessor.getInstance().finishSession(true);
					}
				} catch (Exception e) {
					//消化异常
				}

				// Reached after recording or after a swallowed Exception, so the previous handler
				// still gets the crash.
				if (oldHandler != null) {
					oldHandler.uncaughtException(thread, ex);
				}
			}
		});

	}
}
