/*
 * Holds five user and server fields, uid, urs, username, server_name and server_v, read from
 * SrcData's source JSON, and converts them to and from a JSONObject with the same keys. getModel()
 * builds a fresh snapshot, while updateModel refreshes an existing one in place. Both read each
 * field from the current SrcData through its own setter. getModelJson and getModel(JSONObject)
 * round-trip that snapshot. optString yields "" for keys that are absent.
 */
package com.netease.rum.plugin;

import com.netease.rum.srcData.SrcData;

import org.json.JSONObject;

/**
 * 上传的数据
 */
public class UserInfoModel {
    private String uid;
    private String urs;
    private String username;
    private String server_name;
    private String server_v;

    /**
     * Private, so instances come only from the static factories.
     */
    private UserInfoModel() {}

    public static UserInfoModel getModel(){
        UserInfoModel userInfoModel = new UserInfoModel();
        userInfoModel.setUid();
        userInfoModel.setUrs();
        userInfoModel.setUsername();
        userInfoModel.setServer_name();
        userInfoModel.setServer_v();
        return userInfoModel;
    }

    /**
     * A null model is ignored; otherwise all five fields are re-read from the current SrcData.
     */
    public static void updateModel(UserInfoModel userInfoModel){
        if(userInfoModel != null){
            userInfoModel.setUid();
            userInfoModel.setUrs();
            userInfoModel.setUsername();
            userInfoModel.setServer_name();
            userInfoModel.setServer_v();
        }

    }

    /**
     * A null model throws NullPointerException on its first field access, which is caught, so an
     * empty JSONObject is returned.
     */
    public static JSONObject getModelJson(UserInfoModel model) {
        JSONObject userInfoJson = new JSONObject();
        try {
            userInfoJson.put("uid", model.uid);
            userInfoJson.put("urs", model.urs);
            userInfoJson.put("username", model.username);
            userInfoJson.put("server_name", model.server_name);
            userInfoJson.put("server_v", model.server_v);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return userInfoJson;
    }

    /**
     * A null argument is caught the same way and leaves every field null, while absent keys become
     * "".
     */
    public static UserInfoModel getModel(JSONObject userInfoJson) {
        UserInfoModel userInfoModel = new UserInfoModel();
        try {
            userInfoModel.uid = userInfoJson.optString("uid");
            userInfoModel.urs = userInfoJson.optString("urs");
            userInfoModel.username = userInfoJson.optString("username");
            userInfoModel.server_name = userInfoJson.optString("server_name");
            userInfoModel.server_v = userInfoJson.optString("server_v");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return userInfoModel;
    }

    /**
     * Each setter takes no argument and re-reads SrcData's source JSON at the moment it is called.
     */
    public void setUid() {
        this.uid = SrcData.getInstance().getSrcDataJson().optString("uid");
    }

    public void setUrs() {
        this.urs = SrcData.getInstance().getSrcDataJson().optString("urs");
    }

    public void setUsername() {
        this.username = SrcData.getInstance().getSrcDataJson().optString("username");
    }

    public void setServer_name() {
        this.server_name = SrcData.getInstance().getSrcDataJson().optString("server_name");
    }

    public void setServer_v() {
        this.server_v = SrcData.getInstance().getSrcDataJson().optString("server_v");
    }

    public String getUid() {
        return uid;
    }

    public String getUrs() {
        return urs;
    }

    public String getUsername() {
        return username;
    }

    public String getServer_name() {
        return server_name;
    }

    public String getServer_v() {
        return server_v;
    }
}
