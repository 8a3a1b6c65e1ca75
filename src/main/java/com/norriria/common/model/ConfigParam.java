/*
 * An immutable holder for five config strings, read through getters; CommonParams takes appId and
 * platform from it.
 */
package com.norriria.common.model;

/**
 * 渠道参数表（SourceConfig），每行一个 key:value;
 */
public class ConfigParam {
    private String appId;
    private String platform;
    private String tkKey;
    private String teaAgentAppName;
    private String teaAgentAppId;

    public ConfigParam(String appId, String platform, String tkKey, String teaAgentAppName, String teaAgentAppId) {
        this.appId = appId;
        this.platform = platform;
        this.tkKey = tkKey;
        this.teaAgentAppName = teaAgentAppName;
        this.teaAgentAppId = teaAgentAppId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getTkKey() {
        return tkKey;
    }

    public String getTeaAgentAppName() {
        return teaAgentAppName;
    }

    public String getTeaAgentAppId() {
        return teaAgentAppId;
    }

    @Override
    public String toString() {
        // Writes one key:value; pair per field, joined by CRLF, with no line break after the last
        // one; for example, appId a yields a first line of appId:a; and a null field prints as
        // null.
        return "appId:" + appId + ";\r\n"
                + "platform:" + platform + ";\r\n"
                + "tkKey:" + tkKey + ";\r\n"
                + "teaAgentAppName:" + teaAgentAppName + ";\r\n"
                + "teaAgentAppId:" + teaAgentAppId + ";";
    }
}
