/*
 * Stand-in for ByteDance AppLog's TeaConfigBuilder, which no registry serves here: it keeps only the setters the
 * SDK calls and builds a TeaConfig from them.
 */
package com.ss.android.common.applog;

import android.content.Context;

public class TeaConfigBuilder {
    private String appName;
    private String channel;
    private int aid;
    private boolean autoActiveUser;

    public static TeaConfigBuilder create(Context context) {
        return new TeaConfigBuilder();
    }

    public TeaConfigBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public TeaConfigBuilder setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public TeaConfigBuilder setAid(int aid) {
        this.aid = aid;
        return this;
    }

    public TeaConfigBuilder setAutoActiveUser(boolean autoActiveUser) {
        this.autoActiveUser = autoActiveUser;
        return this;
    }

    public TeaConfig createTeaConfig() {
        return new TeaConfig(appName, channel, aid, autoActiveUser);
    }
}
