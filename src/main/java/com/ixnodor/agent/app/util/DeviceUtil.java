/*
 * Collects device, OS, app, screen, network and memory facts for the agent, and caches most of
 * them in volatile static fields that are filled on first call and returned afterwards. The first
 * call of a getter may therefore pay for reflection, file reads or a spawned process. deviceInit
 * must run before the getters that read context: it stores the application context, resolves the
 * device UUID, starts BroadcastListener and computes the CPU values on a background thread. The
 * first-launch flag uses a marker file under the SDK storage directory, with SharedPreferences as
 * a fallback, and resetIsNew clears it.
 */
package com.ixnodor.agent.app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.view.ViewProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DeviceUtil {
    /**
     * Subdirectory name that getSDPath places under the storage root, followed by the package
     * name, so each host app gets its own folder.
     */
    protected final static String IXNODOR_SD_PATH = "cloudwisesdk";

    private static final String SDK_IS_NEW_FILE_NAME = "is_new.txt";// 是否是第一次打开APP的标记文件
    /**
     * -1 means not yet computed. getDeviceType replaces it with 0 or 1 on first call.
     */
    private static volatile int deviceType = -1;// 0 Phone 1 Pad
    private static volatile String osVersion;
    private static volatile String os;
    private static volatile String cpuModel;
    private static volatile String cpuArch;
    private static volatile String deviceName;
    private static volatile String deviceVersion;
    private static volatile String appVersion;
    private static volatile String packageName;
    /**
     * Uses the same -1 sentinel. getOsRoot stores 0 or 1 once any check has run.
     */
    private static volatile int osRoot = -1;// 0 非越狱 1 越狱
    /**
     * -1 means unknown, 1 means first launch and 0 means a returning user. getIsNew fills it and
     * resetIsNew sets it to 0.
     */
    private static volatile int isNew = -1;

    /**
     * Holds the application context rather than the caller's context, so a passed Activity is not
     * retained by this static field.
     */
    private static Context context;
    private static volatile String channel;
    /**
     * A channel set from code. When non-null it overrides the manifest channel that is cached in
     * channel.
     */
    private static volatile String codeSetChannel;
    private static volatile String screen;
    private static volatile String uuid;
    /**
     * Set together with uuid from the same DeviceUUIDProcessor, or set to the same id by
     * setDeviceId.
     */
    private static volatile String uuid_val;

    public static void deviceInit(Context context) {

        // Must come first, because getDeviceUUID builds its processor from the stored context.
        setContext(context);
        DeviceUtil.getDeviceUUID();
        BroadcastListener.BroadcastListenerInit(context.getApplicationContext());
        // The CPU model and ABI are read here off the calling thread, because they need a file
        // read and a spawned getprop process. The thread does nothing else, and their results are
        // cached for later callers.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceUtil.getCpuModel();
                DeviceUtil.getCpuArch();
            }
        });
        thread.start();
    }

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static String getOsVersion() {
        if (osVersion == null) {
            // On HarmonyOS the version comes from a system property, because Build.VERSION.RELEASE
            // would report the Android base version instead.
            if (isHarmonyOs()) {
                osVersion = getHarmonyVersion();
            } else {
                osVersion = Build.VERSION.RELEASE;
            }
            CLog.i("OsVersion = [%s]", osVersion);
        }
        return osVersion;
    }

    public static String getOs() {
        if (os == null) {
            if (isHarmonyOs()) {
                os = "HarmonyOS";
            } else {
                os = "Android";
            }
            CLog.i("os = [%s]", os);
        }
        return os;
    }

    private static boolean isHarmonyOs() {
        // Looks up the vendor BuildEx class by reflection, so the code runs on devices without
        // that class. Any failure, including ClassNotFoundException or a null brand, yields false.
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is invoked with the Class object as receiver. For a static method,
            // reflection ignores the receiver.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Exception e) {
            return false;
        }
    }

    private static String getHarmonyVersion() {
        // Returns "error" when the property is missing or empty, or when the reflective lookup
        // fails.
        return getProp("hw_sc.build.platform.version", "error");
    }

    private static String getProp(String property, String defaultValue) {
        String value = defaultValue;
        try {
            // android.os.SystemProperties is a hidden platform class, so it is reached by
            // reflection. A Throwable from the lookup leaves the default value in place.
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            value = (String) method.invoke(spClz, property);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
        } catch (Throwable e) {
            CLog.w("get Harmony version exception = ", e);
        }
        return value;
    }
    public static String getDeviceName() {
        if (deviceName == null) {
            deviceName = Build.BRAND;
            CLog.i("DeviceName = [%s]", deviceName);
        }
        return deviceName;
    }

    public static String getDeviceVersion() {
        if (deviceVersion == null) {
            // For example, a BRAND of "google" and a MODEL of "Pixel 7" give "google Pixel 7".
            deviceVersion = Build.BRAND + " " + Build.MODEL;
            CLog.i("DeviceVersion = [%s]", deviceVersion);
        }
        return deviceVersion;
    }

    public static String getCpuModel() {
        if (cpuModel == null) {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader("/proc/cpuinfo");
                br = new BufferedReader(fr);
                // Only the first line of /proc/cpuinfo is used. If the file is empty, readLine
                // returns null and the split below throws; the catch then caches "".
                String text = br.readLine();
                CLog.i("CpuInfo = [%s]", text);
                // Splits once on a colon followed by whitespace. For example, "Processor\t:
                // AArch64 Processor rev 4" gives "AArch64 Processor rev 4". A line without that
                // pattern caches "".
                String[] array = text.split(":\\s+", 2);
                if (array.length >= 2) {
                    cpuModel = array[1];
                } else {
                    cpuModel = "";
                }
                CLog.i("CpuModel = [%s]", cpuModel);
            } catch (Exception e) {
                CLog.e("CpuModel Exception = ", e);
                cpuModel = "";
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (fr != null) {
                        fr.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return cpuModel;
    }

    public static String getCpuArch() {
        try {
            // The cache check sits inside the try. If the process fails or no ABI line matches,
            // cpuArch stays null, so the next call runs getprop again.
            if (cpuArch == null) {
                List<String> cmds = new ArrayList<String>();
                cmds.add("getprop");
                ProcessBuilder pb = new ProcessBuilder(cmds);
                Process p = pb.start();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        p.getInputStream()));
                String line;
                String cpuabi = null;
                List<String> lists = new ArrayList<>();
                boolean exactKeyFound = false;
                while ((line = br.readLine()) != null) {
                    // An exact key match (a name ending in ".cpu.abi]") wins at once and stops the
                    // scan. Lines that merely contain ".cpu.abi", such as the abilist keys, are
                    // kept in order as fallbacks.
                    if (line.contains(CPU_ARCH_CONTAINS_KEY)) {
                        exactKeyFound = true;
                        cpuabi = line;
                        break;
                    } else if (line.contains(CPU_ARCH_CONTAINS)) {
                        lists.add(line);
                    }
                }
                br.close();
                p.destroy();

                // With no exact key, the first fallback line seen is used.
                if (!exactKeyFound && lists.size() > 0) {
                    cpuabi = lists.get(0);
                }

                if (cpuabi != null) {
                    CLog.i("Cpu ABI = %s", cpuabi);
                    int index = cpuabi.indexOf(":");
                    if (index > -1) {
                        // Takes the value after the first colon and strips its brackets. For
                        // "[ro.product.cpu.abi]: [arm64-v8a]" this gives "arm64-v8a". For
                        // "[x.cpu.abilist]: [arm64-v8a,armeabi-v7a]" the comma check below keeps
                        // "arm64-v8a".
                        cpuabi = cpuabi.substring(index + 1).trim().replace("[", "").replace("]", "");
                        if ((index = cpuabi.indexOf(",")) > -1) {
                            cpuArch = cpuabi.substring(0, index);
                        } else {
                            cpuArch = cpuabi;
                        }
                    }
                }
            }
        } catch (Exception e) {
            CLog.e("getCpuArch Exception = ", e);
        }
        return cpuArch;
    }

    public static int getDeviceType() {
        if (deviceType == -1) {
            // Treats a LARGE or XLARGE screen-size bucket as a pad (1) and anything smaller as a
            // phone (0). This reads context, so deviceInit or setContext must have run.
            if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)) {
                deviceType = 1;
            } else {
                deviceType = 0;
            }
            CLog.i("DeviceType = [%s]", deviceType);
        }
        return deviceType == -1 ? 0 : deviceType;
    }

    public static String getAppVersion() {
        // Without a context nothing is cached, so a later call after setContext still resolves the
        // version. A failed lookup also leaves null, and the lookup is retried on the next call.
        if (appVersion == null && context != null) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
                CLog.i("AppVersion = [%s]", appVersion);
            } catch (Exception e) {
                CLog.e("Exception = ", e);
            }
        }
        return appVersion;
    }

    public static String getAppPackageName() {
        if (packageName == null && context != null) {
            packageName = context.getPackageName();
        }
        return packageName;
    }

    public static int getOsRoot() {
        if (osRoot == -1) {
            boolean isRoot = false;
            // The checks short-circuit from cheapest to costliest, so a test-keys build never
            // touches the file system or spawns a process.
            if (checkRootMethod1() || checkRootMethod2() || checkRootMethod3()) {
                isRoot = true;
            }
            if (isRoot) {
                osRoot = 1;
            } else {
                osRoot = 0;
            }
            CLog.i("OsRoot = [%s]", osRoot);
        }
        return osRoot;
    }

    static String getSDPath(Context context) {
        String path = null;
        try {
            // From Android Q the app-specific external Documents directory is used, since shared
            // external storage is scoped there. Older versions use the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File rootDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                path = rootDir.getAbsolutePath();
            } else {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            String sdkSubDir = IXNODOR_SD_PATH
                    + File.separator + context.getPackageName();
            // Produces root/IXNODOR_SD_PATH/packageName. For example, "/storage/emulated/0" and
            // package "a.b" give "/storage/emulated/0/cloudwisesdk/a.b".
            File file = new File(path, sdkSubDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            path = file.getAbsolutePath();

        } catch (Exception e) {
            // Any failure returns null, including a null getExternalFilesDir result when storage
            // is unavailable. Callers then switch to SharedPreferences.
            path = null;
        }
        return path;
    }

    public static int getIsNew() {
        try {
            // Computed once per process. Within a run, the value stays the same until resetIsNew
            // changes it.
            if (isNew == -1) {
                String sdPath = getSDPath(context);
                if (sdPath != null) {
                    File file = new File(sdPath,
                            SDK_IS_NEW_FILE_NAME);
                    // The marker file survives between launches, so its presence means the app has
                    // been opened before.
                    if (file.exists()) {
                        isNew = 0;
                    } else {
                        try {
                            // Creating the marker file on the first check makes the next process
                            // see 0. This run still reports 1.
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write("1".getBytes());
                            fos.close();
                            isNew = 1;
                        } catch (Exception e) {
                            SharedPreferences sp = context.getSharedPreferences(
                                    "newUser", Context.MODE_PRIVATE);
                            // If the marker cannot be written, the preference "newUser" takes
                            // over. It defaults to 1 until resetIsNew stores 0.
                            isNew = sp.getInt("newUser", 1);
                        }
                    }
                } else {
                    SharedPreferences sp = context.getSharedPreferences(
                            "newUser", Context.MODE_PRIVATE);
                    isNew = sp.getInt("newUser", 1);
                }
            }
            return isNew;

        } catch (Exception e) {
            // Any unexpected failure reports a new user without caching the result, so the next
            // call tries again.
            return 1;
        }
    }

    public static void resetIsNew() {
        try {
            // Acts only on a first launch. A returning user already reads 0 from the file or the
            // preference.
            if (isNew == 1) {
                String sdPath = getSDPath(context);
                if (sdPath != null) {
                    File file = new File(sdPath,
                            SDK_IS_NEW_FILE_NAME);
                    // When the marker file exists it already records the launch. The preference is
                    // written only when the file could not be created.
                    if (!file.exists()) {
                        SharedPreferences sp = context.getSharedPreferences(
                                "newUser", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the 0 is persisted before this method
                        // returns.
                        sp.edit().putInt("newUser", 0).commit();
                    }
                } else {

                    SharedPreferences sp = context.getSharedPreferences(
                            "newUser", Context.MODE_PRIVATE);
                    sp.edit().putInt("newUser", 0).commit();

                }
                isNew = 0;
            }
        } catch (Exception e) {
            // Even on failure the in-memory flag is cleared, so this process stops reporting a new
            // user.
            isNew = 0;
        }
    }

    public static void setCodeChannel(String ch) {
        // Null or empty values are ignored, and an earlier code-set channel stays in effect.
        if (ch != null && !ch.equals("")) {
            codeSetChannel = ch;
            CLog.i("CodeSetChannel = [%s]", codeSetChannel);
        }
    }

    public static String getChannel() {
        // A channel set from code always wins and is never cached into channel.
        if (codeSetChannel != null)
            return codeSetChannel;
        if (channel == null) {
            String metaChannel = null;
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (applicationInfo != null
                        && applicationInfo.metaData != null
                        && applicationInfo.metaData.get("IxnodorChannel") != null) {
                    metaChannel = applicationInfo.metaData
                            .get("IxnodorChannel").toString();
                }
            } catch (Exception e) {
            }
            if (metaChannel == null) {
                // A missing entry or a failed lookup is cached as "", so the manifest is read only
                // once.
                metaChannel = "";
            }
            channel = metaChannel;
            CLog.i("channel = [%s]", channel);
        }
        return channel;
    }

    public static String getDeviceUUID() {
        if (uuid == null) {
            // Double-checked locking on the class. The fields are volatile, so a thread that sees
            // a non-null uuid also sees the value written before it.
            synchronized (DeviceUtil.class) {
                if (uuid == null) {
                    DeviceUUIDProcessor processor = new DeviceUUIDProcessor(context);
                    // Both ids come from one processor instance so that they stay paired.
                    uuid = processor.getDeviceUuid();
                    uuid_val = processor.getDeviceValue();
                }
            }
        }
        return uuid;
    }

    public static void setDeviceId(String deviceId) {
        // Overrides both ids. After this call the getters no longer consult DeviceUUIDProcessor.
        uuid = deviceId;
        uuid_val=deviceId;;
    }

    public static String getDeviceUUIDValue() {
        if (uuid_val == null) {
            synchronized (DeviceUtil.class) {
                // Mirrors getDeviceUUID but keys on uuid_val, so either getter fills both fields.
                if (uuid_val == null) {
                    DeviceUUIDProcessor processor = new DeviceUUIDProcessor(context);
                    uuid = processor.getDeviceUuid();
                    uuid_val = processor.getDeviceValue();
                }
            }
        }
        return uuid_val;
    }

    public static String getScreen() {
        try {
            if (screen == null) {
                // Prefers the current Activity's display, whose real size includes system bars.
                // Without an Activity, the application DisplayMetrics are used instead.
                Activity activity = ViewProcessor.getActivityContext();
                if (activity != null) {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getRealSize(size);
                    int w = size.x;
                    int h = size.y;
                    // Always puts the smaller side first, so orientation does not change the
                    // string. For example, a 2400 by 1080 landscape display gives "1080x2400".
                    if (w < h) {
                        screen = w + "x" + h;
                    } else {
                        screen = h + "x" + w;
                    }
                } else if (context != null) {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    int w = dm.widthPixels;
                    int h = dm.heightPixels;
                    if (w < h) {
                        screen = w + "x" + h;
                    } else {
                        screen = h + "x" + w;
                    }
                }
                CLog.i("screen = %s", screen);
            }
        } catch (Exception e) {
            CLog.w("get screen exception = ", e);
        }
        return screen;
    }

    /**
     * Not cached, and uses an uppercase "X". For example, 1080 by 2400 gives "1080X2400".
     */
    static public String getScreenNew(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        String wstr = "";
        if (dm.widthPixels < dm.heightPixels)
            wstr = dm.widthPixels + "X" + dm.heightPixels;
        else
            wstr = dm.heightPixels + "X" + dm.widthPixels;
        return wstr;
    }

    public static int getOrientation() {
        if (context != null) {
            int orientation = context.getApplicationContext().getResources().getConfiguration().orientation;
            // Returns 1 for portrait and 0 for landscape or undefined. With no context it assumes
            // portrait.
            return orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
        }
        return 1;
    }

    public static String getOperator() {
        try {
            TelephonyManager telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telManager.getNetworkOperatorName();
            String code = telManager.getNetworkOperator();
            // A null operator name returns "". Any Throwable, such as a missing context or
            // telephony service, also yields "".
            if (networkOperator != null) {
                CLog.i("Operator = [%s]", networkOperator);
                // Network codes (MCC+MNC) 46000, 46002 and 46007 are mapped to one carrier name and
                // 46001 and 46003 to others; any other operator name is returned unchanged.
                if ("46000".equals(code)
                        || "46002".equals(code)
                        || "46007".equals(code)) {
                    networkOperator = "中国移动";
                } else if ("46001".equals(code)) {
                    networkOperator = "中国联通";
                } else if ("46003".equals(code)) {
                    networkOperator = "中国电信 ";
                }
                return networkOperator;
            }
        } catch (Throwable throwable) {

        }
        return "";
    }

    public static long getSDCardMemory() {
        long[] sdCardInfo = new long[2];

        String state = Environment.getExternalStorageState();
        // When external storage is not mounted the array keeps its zeros, so 0 is returned.
        if (Environment.MEDIA_MOUNTED.equals(state)) {// 判断sd卡是否存在
            File sdcardDir = Environment.getExternalStorageDirectory();

            StatFs sf = new StatFs(sdcardDir.getPath());
            long bSize = sf.getBlockSize();
            long bCount = sf.getBlockCount();
            long availBlocks = sf.getAvailableBlocks();

            sdCardInfo[0] = bSize * bCount;// 总大小
            // Free bytes are the block size times the available blocks. For example, 4096 bytes
            // times 1,000,000 blocks gives 4,096,000,000.
            sdCardInfo[1] = bSize * availBlocks;// 可用大小
        }
        return sdCardInfo[1];
    }

    public static String getAccess() {
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            // A null active network means no connection, and it is reported as "unknown".
            if (info == null)
                return "unknown";
            String typeName = info.getTypeName();
            if (typeName != null) {
                // "WIFI" is normalised to "WiFi". Other type names, such as "MOBILE", are returned
                // as-is.
                if (typeName.equals("WIFI")) {
                    typeName = "WiFi";
                }
                CLog.i("Access = [%s]", typeName);
                return typeName;
            } else {
                // The numeric type is consulted only when the type name is null. A mobile network
                // is then classified as a 2G, 3G, 4G or 5G generation.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WiFi";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return getNetworkClass(context);
                }
            }
        } catch (Exception e) {
        }
        return "unknown";
    }

    private static String getNetworkClass(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = mTelephonyManager.getNetworkType();
        // Maps the telephony network type to a generation label. The raw value 20 is matched
        // directly and labelled "5G", and any type not listed gives "unknown".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case 20:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
        }

        return "unknown";
    }

    public static int getDumpEnergy() {
        return BroadcastListener.getDumpEnergy();
    }

    private static boolean checkRootMethod1() {
        String str = Build.TAGS;
        // Build tags containing "test-keys" indicate a build signed with test keys.
        return str != null && str.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        String[] suPaths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };

        // Any one of the listed su or Superuser paths existing counts as rooted.
        for (String str : suPaths) {
            if (new File(str).exists()) {
                return true;
            }
        }

        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        BufferedReader reader = null;
        try {
            // Runs which su. Any output line means an su binary was found on the path, and a
            // failed exec counts as not rooted.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = reader.readLine();
            if (str != null)
                return true;
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (reader != null)
                    reader.close();
                // The process is destroyed in finally, so it is cleaned up on every path.
                if (process != null)
                    process.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isNetworkConnected() {
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                // Reports whether the active network is available, not whether it has internet
                // access. A null network or any exception gives false.
                return mNetworkInfo.isAvailable();
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // For example, 4096-byte blocks times 250,000 available blocks gives 1,024,000,000 bytes
        // free on the data partition.
        return availableBlocks * blockSize;
    }

    public static long getAvailableMemSize(){
        // Memory still available to this app's heap, capped by the system's available memory.

        long maxSize = Runtime.getRuntime().maxMemory();
        long totalSize = Runtime.getRuntime().totalMemory();
        long freeSize = Runtime.getRuntime().freeMemory();
        // Heap headroom is the maximum heap minus the heap in use. For example, a max of 256 MB, a
        // total of 64 MB and 16 MB free give 256 − 48 = 208 MB.
        long mem = maxSize - (totalSize - freeSize);

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            // 单位时byte  1024byte = 1kb
            long availMemory = memInfo.availMem;
            // With 150 MB of system memory available, the 208 MB above is cut to 150 MB. If the
            // lookup fails, the heap figure is returned unchanged.
            if(mem > availMemory)
                mem = availMemory;
        }catch(Exception | Error error){
            ;
        }
        // 单位是bytes
        return mem;
    }

    // 获取app当前方法使用的内存
    public static long getCurrAppMemUsed(){
        long totalSize = Runtime.getRuntime().totalMemory();
        long freeSize = Runtime.getRuntime().freeMemory();
        // Heap in use is the allocated heap minus its free part, counted in bytes.
        return totalSize - freeSize;
    }

    // 获取app当前方法使用剩余内存
    public static long getCurrAppMemAvail(){
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Also counts heap the runtime has not yet allocated. For example, a 256 MB max with 48 MB
        // used gives 208 MB.
        return maxMemory - getCurrAppMemUsed();
    }

    /**
     * Substring for any property name containing ".cpu.abi", including the list keys. getCpuArch
     * uses such lines only as fallbacks.
     */
    private static final String CPU_ARCH_CONTAINS = ".cpu.abi";
    /**
     * The trailing bracket matches only property names that end in ".cpu.abi", which getCpuArch
     * prefers and stops at.
     */
    private static final String CPU_ARCH_CONTAINS_KEY = ".cpu.abi]";
}
