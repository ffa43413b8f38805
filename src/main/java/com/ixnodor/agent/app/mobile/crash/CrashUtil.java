/*
 * Turns native crash dump files and Java throwables into text for crash records, joining lines
 * with LINE. Both file readers skip blank lines, "***...***" banners and the "Tombstone maker:"
 * line, and take the thread name from the "pid:" line and the signal from the "signal" line.
 * fileRead splits the rest into named sections, while fileRead2 keeps it as one string.
 * joinStackTrace flattens a throwable chain with size caps.
 */
package com.ixnodor.agent.app.mobile.crash;

import com.ixnodor.agent.app.CWSDK;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.MCrashBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CrashUtil {
	/**
	 * Separator written after each collected line and frame.
	 */
	public static final String LINE = "||";

	private static boolean flag = false;

	/**
	 * Section headers for fileRead; each starts empty, so a header absent from the file still
	 * appears in the result as "".
	 */
	private static HashMap<String, String> getNDKCrashTarget() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("backtrace:", "");
		map.put("build id:", "");
		map.put("java stacktrace:", "");
		map.put("logcat:", "");
		return map;
	}

	/**
	 * Returns every kept line before "java stacktrace:" as "cStack"; on a read failure "cStack" is
	 * absent.
	 */
	public static Map<String, String> fileRead2(String filename) {
		Map<String, String> map = new HashMap<>();
		StringBuilder words = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
			String line;
			while ((line = br.readLine()) != null) {

				if (line.trim().equals("")) {
					continue;
				}

				if (line.trim().startsWith("***") && line.trim().endsWith("***")) {
					continue;
				}

				//***开头以外信息 排除
				if (line.trim().startsWith("Tombstone maker:")) {
					continue;
				}

				if (line.trim().startsWith("java stacktrace:")) {
					break;
				}
				// Headers get the "&&" mark only when they start in the first column, because this
				// test uses the untrimmed line.
				if (line.startsWith("backtrace:") || line.startsWith("build id:") || line.startsWith("logcat:")) {
					words.append("&&").append(line).append(LINE);
				} else {
					words.append(line).append(LINE);
				}

				if (line.trim().startsWith("pid:")) {
					String threadName = getThreadName(line);
					CLog.i("Java ThreadName = [%s]", threadName);
					map.put("jThreadName", threadName);
				} else if (line.trim().startsWith("signal")) {
					CLog.i("Signal = [%s]", line.trim());
					map.put("signal", line.trim());
				}
			}
			br.close();

			map.put("cStack", words.toString());
			return map;
		} catch (Exception e) {
			CLog.e("fileRead Exception = ", e);
		}
		return map;
	}

	/**
	 * Lines after a header, joined with LINE, become that header's value until the next header;
	 * lines before the first header are not stored. E.g. "logcat:", "L1", "L2" gives
	 * logcat="L1||L2||".
	 */
	public static Map<String, String> fileRead(String filename) {
		Map<String, String> map = new HashMap<>();
		HashMap<String, String> targetMap = getNDKCrashTarget();
		StringBuilder words = new StringBuilder();
		try {

			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
			String line;
			String type = "";
			StringBuilder tempsb = new StringBuilder();
			while ((line = br.readLine()) != null) {
				CLog.e(line);

				if (line.trim().equals("")) {
					continue;
				}

				if (line.trim().startsWith("***") && line.trim().endsWith("***")) {
					continue;
				}

				//***开头以外信息 排除
				if (line.trim().startsWith("Tombstone maker:")) {
					continue;
				}

				// A header must equal a key exactly after trimming; the open section is saved
				// before the new one starts.
				if (targetMap.get(line.trim()) != null) {
					if (!type.equals("")) {
						targetMap.put(type, tempsb.toString());
					}
					tempsb = new StringBuilder();
					type = line.trim();
				} else {
					if (!type.equals("")) {
						tempsb.append(line).append(LINE);
					}
				}

				if (line.trim().startsWith("pid:")) {
					String threadName = getThreadName(line);
					CLog.i("Java ThreadName = [%s]", threadName);
					map.put("jThreadName", threadName);
				} else if (line.trim().startsWith("signal")) {
					String ndksignal = getNDKCrashSignal(line.trim());
					CLog.i("Signal = [%s]", ndksignal);
					map.put("signal", ndksignal);
				}

			}
			br.close();

			// The last section has no later header to save it.
			if (!type.equals("")) {
				targetMap.put(type, tempsb.toString());
			}
			map.putAll(targetMap);
		} catch (Exception e) {
			CLog.e("fileRead Exception = ", e);
		}

		return map;
	}

	/**
	 * Logs the file in chunks, flushing before any line that would take the buffer past 4000
	 * characters.
	 */
	public static void printCStack(String filePath) {

		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			String line;
			while ((line = br.readLine()) != null) {

				if (sb.toString().length() + line.length() > 4000) {
					CLog.e("\r\n%s", sb.toString());
					sb = new StringBuilder();
				}

				sb.append(line).append("\r\n");
			}

			CLog.e("\r\n%s", sb.toString());

			br.close();
		} catch (Exception e) {
			CLog.e("printCStack Exception = ", e);
		}
	}

	/**
	 * Removes only ' ' characters from both ends; "  ab " gives "ab", and an all-space string
	 * gives "" because start passes end.
	 */
	public static String strTrim(String str) {
		char[] chs = str.toCharArray();
		int start = 0;
		int end = str.length() - 1;
		while (start <= end && chs[start] == ' ') {
			start++;
		}
		while (true) {
			if (start <= end && chs[end] == ' ') {
				end--;
			} else {
				break;
			}
		}
		return str.substring(start, end + 1);
	}

	/**
	 * Takes the trimmed text between "name:" and the first ">"; "pid: 12, tid: 34, name: main  >>>
	 * app <<<" gives "main".
	 */
	public static String getThreadName(String s) {
		int nameStart = s.indexOf("name:");
		int nameEnd = s.indexOf(">");
		return s.substring(nameStart + 5, nameEnd).trim();
	}

	/**
	 * Cuts at the last comma: "signal 11 (SIGSEGV), code 1, fault addr 0x0" gives "signal 11
	 * (SIGSEGV), code 1"; with no comma, s is returned unchanged.
	 */
	public static String getNDKCrashSignal(String s) {
		int index = s.lastIndexOf(",");
		if (index != -1) {
			return s.substring(0, index);
		}
		return s;
	}

	/**
	 * Writes each throwable's toString and "at ..." frames, then a "Caused by: " marker and the
	 * cause. The whole call returns once the text passes 10240 characters or after 101 frames of
	 * one throwable; a frame line over 200 characters skips to the cause.
	 */
	public static void joinStackTrace(Throwable throwable, ExceBean ee) {
		Throwable cause;
		while (throwable != null && (ee == null || (ee.getPrinter() == null
				|| ee.getPrinter().length() <= 10240))) {

			if (ee == null) {
				ee = new ExceBean();
			}

			ee.getPrinter().append(throwable.toString() + LINE);
			StackTraceElement[] trace = throwable.getStackTrace();
			for (int i = 0; i < trace.length; i++) {
				//i > 100直接返回
				if (i > 100) {
					return;
				}

				//字符串长度超过10240直接返回，防止大字符串导致溢出
				if (ee.getPrinter().length() > 10240) {
					return;
				}

				StackTraceElement ste = trace[i];
				String str = "at " + ste.toString() + LINE;
				if (str.length() > 200) {
					break;
				}
				ee.getPrinter().append(str);
			}

			cause = throwable.getCause();
			if (cause != null) {
				ee.getPrinter().append("Caused by: ").append(LINE);
			}
			throwable = cause;
		}

	}

	/**
	 * True only when an existing regular file is deleted.
	 */
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		// 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
		if (file.exists() && file.isFile()) {
			if (file.delete()) {
				CLog.d("file [%s] delete success", fileName);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 获取并存储用户设置的扩展信息
	 *
	 * @param mCrashBean
	 */
	public static void extraCallBackMessage(MCrashBean mCrashBean) {
		if (CrashManager.getCrashHandleCallback() != null) {
			CWSDK.CrashHandleCallback crashHandleCallback = CrashManager.getCrashHandleCallback();
			Map<String, String> extraDatas = crashHandleCallback.onCrashHandleStart(mCrashBean.getCrash_type(), mCrashBean.getCrash_name(), mCrashBean.getTrack_details());
			String userExtraMessage = crashHandleCallback.onCrashHandleStart2GetExtraDatas(mCrashBean.getCrash_type(), mCrashBean.getCrash_name(), mCrashBean.getTrack_details());
			if (extraDatas != null) {
				mCrashBean.setExtraMessage(new JSONObject(extraDatas));
			} else {
				mCrashBean.setExtraMessage(new JSONObject());
			}
			if (userExtraMessage != null) {
				mCrashBean.setUserExtraMessage(userExtraMessage);
			}
		}
	}

	/**
	 * 读取logcat日志
	 *
	 * @param lines
	 * @return
	 */
	protected static String getLogcatLog(String lines) {
		try {
			final StringBuilder stringBuilder = new StringBuilder();
			List<String> logcat = new ArrayList<>();
			logcat.add("logcat");
			logcat.add("-v");
			logcat.add("time");
			logcat.add("-t");
			logcat.add(lines);
			ProcessBuilder pb = new ProcessBuilder(logcat);
			final Process process = pb.start();
			// Output is drained on this thread while waitFor blocks, so the process is not stalled
			// by a full pipe.
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStreamReader isr = null;
					BufferedReader br = null;
					try {
						isr = new InputStreamReader(process.getInputStream());
						br = new BufferedReader(isr);
						String line;
						while ((line = br.readLine()) != null) {
							stringBuilder.append(line).append("\r\n");
						}
					} catch (Exception e) {
						CLog.e("readLine logcat error: ", e);
					} finally {
						try {
							if (br != null) {
								br.close();
							}
							if (isr != null) {
								isr.close();
							}
						} catch (IOException e) {
							CLog.d("io stream close error: ", e);
						}
					}
				}
			});
			reader.start();
			process.waitFor();
			// The reader is joined first, so the text holds every line and is not read while
			// still being written.
			reader.join();
			process.destroy();
			return stringBuilder.toString();
		} catch (Exception ex) {
			CLog.e("process logcat cmd error: ", ex);
		}
		return null;
	}

}
