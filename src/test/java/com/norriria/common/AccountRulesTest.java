/*
 * Exercises the preference-backed account store and the phone-number helpers directly against the
 * Robolectric application context. The store is a JSON array under accountsInfo with one object
 * per account, holding account, password and phone fields. accounts() reads the array back as
 * space-separated names so that order can be compared as a single string. Each test starts from an
 * empty store, as the first null checks confirm.
 */
package com.norriria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norriria.common.util.AccountUtil;
import com.norriria.common.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules saved accounts and phone numbers rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private JSONObject item(String account, String password, String phone) throws Exception {
        return new JSONObject().put("account", account).put("password", password).put("phone", phone);
    }

    /**
     * Returns the account names in stored order joined by spaces; an empty array gives an empty
     * string after trim.
     */
    private String accounts() throws Exception {
        JSONArray array = new JSONArray(PrefsUtil.getString(context, "accountsInfo"));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            names.append(array.getJSONObject(i).getString("account")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void accountsInfoKeepsOneItemPerAccountNewestLast() throws Exception {
        // Before anything is saved, both the key and a password lookup give null.
        assertNull(PrefsUtil.getString(context, "accountsInfo"));
        assertNull(PrefsUtil.getPassword(context, "a"));
        PrefsUtil.addJsonItem(context, "accountsInfo", item("a", "pa", ""));
        PrefsUtil.addJsonItem(context, "accountsInfo", item("b", "pb", "13800000001"));
        // putJson replaces the entry with the same account in place and appends otherwise: "a"
        // keeps the first slot with its new password pa2, and "c" goes last.
        PrefsUtil.putJson(context, "accountsInfo", item("c", "pc", ""));
        PrefsUtil.putJson(context, "accountsInfo", item("a", "pa2", ""));
        assertEquals("a b c", accounts());
        assertEquals("pa2", PrefsUtil.getPassword(context, "a"));
        assertTrue(PrefsUtil.containsAccount(context, "c"));
        // containsAccount matches the account field only, so a saved phone does not count as an
        // account name.
        assertFalse(PrefsUtil.containsAccount(context, "13800000001"));

        // markAccountUsed moves the named entry to the end, newest last. An unknown name leaves
        // the order unchanged.
        PrefsUtil.markAccountUsed(context, "a");
        assertEquals("b c a", accounts());
        PrefsUtil.markAccountUsed(context, "nobody");
        assertEquals("b c a", accounts());
    }

    @Test
    public void phonesNameAccountsAndRemoveThem() throws Exception {
        PrefsUtil.addJsonItem(context, "accountsInfo", item("a", "pa", ""));
        PrefsUtil.addJsonItem(context, "accountsInfo", item("b", "pb", ""));
        // savePhone fills the phone of an existing entry, after which that phone resolves back to
        // its account.
        PrefsUtil.savePhone(context, "b", "13800000002");
        assertEquals("13800000002", PrefsUtil.getPhone(context, "b"));
        assertEquals("b", PrefsUtil.getAccountByPhone(context, "13800000002"));
        // An empty phone gives null even though "a" is saved with an empty phone, so that blank
        // phone does not match.
        assertNull(PrefsUtil.getAccountByPhone(context, ""));

        // removeJsonItem accepts either a phone or an account name: the phone removes "b", the
        // name removes "a", and an empty array is left.
        PrefsUtil.removeJsonItem(context, "accountsInfo", "13800000002");
        assertEquals("a", accounts());
        PrefsUtil.removeJsonItem(context, "accountsInfo", "a");
        assertEquals("", accounts());
    }

    @Test
    public void mainlandMobileNumbersAndTheirMask() {
        // Only 11-digit strings pass here. 139 is accepted and 129 is not, and 10 or 12 digits,
        // letters and null all fail.
        assertTrue(AccountUtil.isPhoneNumber("13912345678"));
        assertFalse(AccountUtil.isPhoneNumber("12912345678"));
        assertFalse(AccountUtil.isPhoneNumber("1391234567"));
        assertFalse(AccountUtil.isPhoneNumber("139123456789"));
        assertFalse(AccountUtil.isPhoneNumber("nr100001"));
        assertFalse(AccountUtil.isPhoneNumber(null));
        // The mask keeps the first three and last four digits with four asterisks in between.
        assertEquals("139****5678", AccountUtil.maskPhone("13912345678"));
    }
}
