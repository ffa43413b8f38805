/*
 * Holds one upload payload: device and app fields, plus twelve string lists, each filled with
 * already-serialized records for one data category. addList routes each record into a list by its
 * category key; crash records are also reworked and update the app version. toString writes the
 * fields as a nested "basic_infos" object, followed by every list under its key. The constructor
 * runs initBasicIndicators from BaseBean, and toString writes their values out through
 * addBasicIndicators.
 */
package com.ixnodor.agent.app.mobile.bean;

import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MBasicBean extends BaseBean {

    /** sdk 版本信息  */
    public static final String SDK_VER = "2.5.1";

    //app_key
    private String app_key;
    //Resolution
    private String resolution;
    //唯一id
    private String uid;
    //设备类型
    private int device_type;
    //是否root
    private int root;
    //cpu模式
    private String cpu_model;
    //cpu架构
    private String cpu_arch = "";
    //操作系统
    private String os = "Android";
    //竖屏横屏
    private int orientation;
    private int os_enum = 2;
    private String branch;
    private String device_name;
    private String device_version;
    //app版本号
    private String version;
    private String packageName;
    //sdk_v
    private String sdk_v = SDK_VER;
    //是否开启
    private boolean is_tracking = false;
    //当前时间
    private long current_time;
    //当前网络运营商(联通、移动、电信)
    private String operator;
    //新老用户
    private int is_new;
    //用户的账号id
    private long account_id;

    private String channel;
    /**
     * These three start as empty strings rather than null. toString writes dev_val and vip_id but
     * not mac_addr, which only its getter exposes.
     */
    private String dev_val = "";
    private String mac_addr = "";
    private String vip_id = "";

    /**
     * Adds the record to the lists of the bean passed in, not to this. The key must be non-null,
     * since equals is called on it, and a key not matched below is dropped without error.
     */
    public void addList(MBasicBean mBasicBean, String key, String record) {
        if (key.equals("request_infos")) {
            mBasicBean.requests.add(record);

        } else if (key.equals("session_infos")) {
            mBasicBean.sessions.add(record);

        } else if (key.equals("crash_infos")) {
            // A crash record is parsed as JSON so that its app version and a reworked form can be
            // taken from it.
            try {
                JSONObject jsonObject = new JSONObject(record);
                // Each crash record overwrites version with its crash_app_version, or with the
                // current app version when that is absent, so the last crash added decides the
                // value.
                mBasicBean.version = jsonObject.optString("crash_app_version", DeviceUtil.getAppVersion());
                String res = CWUtil.getResetCrash(jsonObject);
                // When getResetCrash gives null, the record is stored as it came.
                if (res != null)
                    mBasicBean.crashes.add(res);
                else
                    mBasicBean.crashes.add(record);
            } catch (Exception e) {
                // If the JSON cannot be parsed, version is left untouched and the raw record is
                // kept. If getResetCrash itself throws, version has already been set and the raw
                // record is kept.
                mBasicBean.crashes.add(record);
            }

        } else if (key.equals("view_infos")) {
            mBasicBean.views.add(record);

        } else if (key.equals("nest_fragment_tracking")) {
            mBasicBean.fragment.add(record);

        } else if (key.equals("startup_infos")) {
            mBasicBean.startups.add(record);

        } else if (key.equals("event_infos")) {
            mBasicBean.events.add(record);

        } else if (key.equals("interactive_infos")) {
            mBasicBean.interaction.add(record);

        } else if (key.equals("socket_infos")) {
            mBasicBean.socket.add(record);

        } else if (key.equals("anr_infos")) {
            mBasicBean.anr.add(record);
        } else if (key.equals("webview_infos")) {
            mBasicBean.webview_resource.add(record);
        } else if (key.equals("ajax_infos")) {
            mBasicBean.webview_ajax.add(record);
        }
    }

    public String getApp_key() {
        return app_key;
    }

    public void setApp_key(String app_key) {
        this.app_key = app_key;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

    public int getRoot() {
        return root;
    }

    public void setRoot(int root) {
        this.root = root;
    }

    public String getCpu_model() {
        return cpu_model;
    }

    public void setCpu_model(String cpu_model) {
        this.cpu_model = cpu_model;
    }

    public String getCpu_arch() {
        return cpu_arch;
    }

    public void setCpu_arch(String cpu_arch) {
        this.cpu_arch = cpu_arch;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public int getOs_enum() {
        return os_enum;
    }

    public void setOs_enum(int os_enum) {
        this.os_enum = os_enum;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_version() {
        return device_version;
    }

    public void setDevice_version(String device_version) {
        this.device_version = device_version;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSdk_v() {
        return sdk_v;
    }

    public void setSdk_v(String sdk_v) {
        this.sdk_v = sdk_v;
    }

    public boolean isIs_tracking() {
        return is_tracking;
    }

    public void setIs_tracking(boolean is_tracking) {
        this.is_tracking = is_tracking;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public int getIs_new() {
        return is_new;
    }

    public void setIs_new(int is_new) {
        this.is_new = is_new;
    }

    public long getCurrent_time() {
        return current_time;
    }

    public void setCurrent_time(long current_time) {
        this.current_time = current_time;
    }

    public long getAccount_id() {
        return account_id;
    }

    public void setAccount_id(long account_id) {
        this.account_id = account_id;
    }


    @Override
    public String getAccess() {
        return access;
    }

    @Override
    public long getEffectiveTime() {
        return 0;
    }

    @Override
    public void setAccess(String access) {
        this.access = access;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Field initializers run before the constructor body whatever their position in the class, so
     * these lists are non-null for addList and toString.
     */
    private List<String> sessions = new ArrayList<>();
    private List<String> requests = new ArrayList<>();
    private List<String> views = new ArrayList<>();
    private List<String> crashes = new ArrayList<>();
    private List<String> startups = new ArrayList<>();
    private List<String> events = new ArrayList<>();
    private List<String> interaction = new ArrayList<>();
    private List<String> fragment = new ArrayList<>();
    private List<String> socket = new ArrayList<>();
    private List<String> anr = new ArrayList<>();
    private List<String> webview_resource = new ArrayList<>();
    private List<String> webview_ajax = new ArrayList<>();

    public MBasicBean() {
        initBasicIndicators();
    }

    public String getDev_val() {
        return dev_val;
    }

    public void setDev_val(String dev_val) {
        this.dev_val = dev_val;
    }

    public String getMac_addr() {
        return mac_addr;
    }

    public void setMac_addr(String mac_addr) {
        this.mac_addr = mac_addr;
    }

    public String getVip_id() {
        return vip_id;
    }

    public void setVip_id(String vip_id) {
        this.vip_id = vip_id;
    }


    @Override
    public String getLogMark() {
        return "";
    }

    @Override
    public int getCollectType() {
        return 0;
    }

    @Override
    public String getBeanProName() {
        return "";
    }

    @Override
    public void correctTime(boolean timeSynced, long ntpOffset) {

    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // basic_infos holds the scalar fields; it is closed by "}," further down, so the lists
        // that follow are its siblings.
        sb.append("\"").append("basic_infos").append("\"").append(":").append("{");

        sb.append(parseToStringAndMark("app_key", app_key));
        sb.append(parseToStringAndMark("uid", uid));
        // The inherited indicators are placed between uid and root.
        sb.append(addBasicIndicators());
        sb.append(parseToStringAndMark("root", root));
        sb.append(parseToStringAndMark("dev_val", dev_val));
        sb.append(parseToStringAndMark("orientation", orientation));
        sb.append(parseToStringAndMark("device_type", device_type));
        sb.append(parseToStringAndMark("cpu_model", cpu_model));
        sb.append(parseToStringAndMark("cpu_arch", cpu_arch));
        sb.append(parseToStringAndMark("os", os));
        sb.append(parseToStringAndMark("branch", branch));
        sb.append(parseToStringAndMark("device_name", device_name));
        sb.append(parseToStringAndMark("device_version", device_version));
        sb.append(parseToStringAndMark("version", version));
        sb.append(parseToStringAndMark("package_name", packageName));
        sb.append(parseToStringAndMark("sdk_v", sdk_v));
        sb.append(parseToStringAndMark("operator", operator));
        sb.append(parseToStringAndMark("resolution", resolution));
        sb.append(parseToStringAndMark("is_tracking", is_tracking));
        sb.append(parseToStringAndMark("channel", channel));
        sb.append(parseToStringAndMark("is_new", is_new));
        sb.append(parseToStringAndMark("os_enum", os_enum));
        sb.append(parseToStringAndMark("current_time", current_time));
        sb.append(parseToStringAndMark("vip_id", vip_id));
        // The last field of the group uses parseToString instead of parseToStringAndMark.
        sb.append(parseToString("account_id", account_id));

        sb.append("},");

        sb.append(parseToStringAndMark("startup_infos", startups));
        sb.append(parseToStringAndMark("session_infos", sessions));
        sb.append(parseToStringAndMark("event_infos", events));
        sb.append(parseToStringAndMark("request_infos", requests));
        sb.append(parseToStringAndMark("view_infos", views));
        sb.append(parseToStringAndMark("nest_fragment_tracking", fragment));
        sb.append(parseToStringAndMark("crash_infos", crashes));
        sb.append(parseToStringAndMark("interactive_infos", interaction));
        sb.append(parseToStringAndMark("socket_infos", socket));
        sb.append(parseToStringAndMark("anr_infos", anr));
        sb.append(parseToStringAndMark("webview_infos", webview_resource));
        // As in the field group, the last list uses parseToString instead of parseToStringAndMark.
        sb.append(parseToString("ajax_infos", webview_ajax));
        sb.append("}");
        return sb.toString();
    }
}
