/*
 * Holds a user's identity and serializes it as an object with app_key, uid_raw and a nested
 * "user_info" object. Inside that object, id is written as cwsa_user_id, followed by each
 * ext_user_info entry.
 */
package com.ixnodor.agent.app.mobile.bean;

import java.util.Map;

public class MUserinfo extends BaseBean {
    public final static String jsonPropName = "userinfo";
    private String app_key;
    private String id;
    private String uid;
    private Map<String, String> ext_user_info;

    public String getApp_key() {
        return app_key;
    }

    @Override
    public void correctTime(boolean calibrated, long ntpOffset) {

    }

    public void setApp_key(String app_key) {
        this.app_key = app_key;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getExt_user_info() {
        return ext_user_info;
    }


    @Override
    public long getEffectiveTime() {
        return 0;
    }

    public void setExt_user_info(Map<String, String> ext_user_info) {
        this.ext_user_info = ext_user_info;
    }

    /**
     * id comes first through parseToString, and each extension entry follows through
     * parseToStringStartMark in the map's iteration order. A null map writes just the id.
     */
    private String userInfoToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\"").append("user_info").append("\"").append(":");
        sb.append("{");
        sb.append(parseToString("cwsa_user_id", id));

        if (ext_user_info != null) {
            for (String key : ext_user_info.keySet()) {
                sb.append(parseToStringStartMark(key, ext_user_info.get(key)));
            }
        }

        sb.append("}");
        return sb.toString();
    }

    @Override
    public String getLogMark() {
        return "UserInfo Data";
    }

    @Override
    public int getCollectType() {
        return 0;
    }

    @Override
    public String getBeanProName() {
        // Returns "userinfo", while the nested object key written by userInfoToString is
        // "user_info".
        return jsonPropName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(parseToStringAndMark("app_key", app_key));
        sb.append(parseToStringAndMark("uid_raw", uid));
        sb.append(userInfoToString());
        sb.append("}");

        return sb.toString();
    }
}
