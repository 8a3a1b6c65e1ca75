/*
 * Tests how AppTacheImpl chooses the channel config among the bundled asset, a copy on the SD card
 * under bst/<package>/SourceConfig, and the app's own config file. It also tests how copySource2SD
 * writes that SD copy. Configs are compared through ConfigParam.toString(), the same text that is
 * written to and read from the files. read() takes the first value from AppTacheImpl.readFile's
 * observable.
 */
package com.norriria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.norriria.common.model.ConfigParam;
import com.norriria.common.util.EmptyChecker;
import com.norriria.pay.impl.AppTacheImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The channel config's text form, which copy the SDK reads, and the SD card copy's rules. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File sdDir;
    private File sdFile;

    @Before
    public void paths() {
        // The static context is set before each test so that AppTacheImpl's static helpers run
        // against the test application.
        AppTacheImpl.context = context;
        sdDir = new File(EmptyChecker.getSdCardDir(), "bst/" + context.getPackageName());
        sdFile = new File(sdDir, "SourceConfig");
    }

    private ConfigParam read() {
        return AppTacheImpl.readFile(context).toBlocking().first();
    }

    private String write(File file, String text) throws Exception {
        // Creates the parent folders first, since the SD path may not exist yet.
        file.getParentFile().mkdirs();
        return EmptyChecker.writeFile(file.getAbsolutePath(), text, false);
    }

    @Test
    public void textFormHasOneLinePerKeyWithPlatformSecond() {
        ConfigParam config = new ConfigParam("7", "2001", "tk", "game", "99");
        // Each key becomes "key:value;" and the lines are joined with CRLF. The order is appId,
        // platform, tkKey, teaAgentAppName, teaAgentAppId, which is also the constructor's
        // argument order.
        assertEquals("appId:7;\r\nplatform:2001;\r\ntkKey:tk;\r\nteaAgentAppName:game;\r\nteaAgentAppId:99;", config.toString());
    }

    @Test
    public void theAssetServesUnlessTheSdCardNamesAnotherChannel() throws Exception {
        // With no SD copy, the asset's values are used: platform 1000 and appId 10001.
        assertEquals("1000", read().getPlatform());
        assertEquals("10001", read().getAppId());

        // An SD copy whose platform is 1000 is ignored entirely: appId stays 10001 and no app
        // config file is made.
        write(sdFile, new ConfigParam("20001", "1000", "tk", "game", "5").toString());
        assertEquals("10001", read().getAppId());
        assertFalse(EmptyChecker.getConfigFile(context).exists());

        // A copy naming platform 2001 wins, and it is saved into the app's config file exactly in
        // its text form.
        write(sdFile, new ConfigParam("20001", "2001", "tk2", "game2", "6").toString());
        ConfigParam config = read();
        assertEquals("2001", config.getPlatform());
        assertEquals("tk2", config.getTkKey());
        assertEquals("6", config.getTeaAgentAppId());
        assertEquals(config.toString(), EmptyChecker.readFile(EmptyChecker.getConfigFile(context).getAbsolutePath(), "UTF-8"));

        sdFile.delete();
        assertEquals("2001", read().getPlatform()); // the app's own copy outlives the card's
    }

    @Test
    public void copyToTheSdCardFollowsItsRules() throws Exception {
        String channel = new ConfigParam("1", "2001", "tk", "g", "5").toString();
        String defaults = new ConfigParam("1", "1000", "tk", "g", "5").toString();
        AppTacheImpl.copySource2SD(channel);
        assertFalse(sdFile.exists()); // no bst/<package> folder: nothing written

        sdDir.mkdirs();
        // Once the folder exists, the config is written into SourceConfig.
        AppTacheImpl.copySource2SD(defaults);
        assertEquals(defaults, EmptyChecker.readFile(sdFile.getAbsolutePath(), "UTF-8"));

        // A second platform-1000 config leaves the existing file as it is, while a config naming
        // platform 2001 replaces it.
        AppTacheImpl.copySource2SD(new ConfigParam("2", "1000", "tk", "g", "5").toString());
        assertEquals(defaults, EmptyChecker.readFile(sdFile.getAbsolutePath(), "UTF-8"));
        AppTacheImpl.copySource2SD(channel);
        assertEquals(channel, EmptyChecker.readFile(sdFile.getAbsolutePath(), "UTF-8"));

        // A file that does not parse as a config is overwritten, even by a platform-1000 config.
        write(sdFile, "broken");
        AppTacheImpl.copySource2SD(defaults);
        assertEquals(defaults, EmptyChecker.readFile(sdFile.getAbsolutePath(), "UTF-8"));
        // readFile returns null for a file that does not exist.
        assertNull(EmptyChecker.readFile(new File(sdDir, "missing").getAbsolutePath(), "UTF-8"));
    }
}
