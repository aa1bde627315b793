/*
 * Keeps the signed-in user's account, token, visitor flag and visitor phone number in one lazily
 * created object, backed by the private "config" preferences. getInstant creates the object and
 * loads the stored values on the first call. setAccount, setToken and setVisitor write all
 * persisted fields straight back, while owner info lives only in memory. authorized and
 * visitorAuthorized answer login checks from the in-memory values, and getAuthorityState hands the
 * whole object to callers as JSON.
 */
package com.elneto.caojil.citysafedefender.constant;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.data.OwnerInfo;
import com.elneto.caojil.citysafedefender.database.BicycleTable;
import com.elneto.caojil.tools.jsinterface.JsFeature;

public class AuthorityState extends JsFeature {
    private static AuthorityState instance = null;

    /**
     * Null until stored or set; authorized needs this and token to both be non-empty.
     */
    private String account;
    private String token;
    public OwnerInfo ownerInfo;
    /**
     * Defaults to "" when nothing is stored; only the exact value "1" makes visitorAuthorized
     * true.
     */
    public String visitor;
    /**
     * Stored under the preference key "phone_number", not under its own name.
     */
    public String visitorAccount;

    /**
     * Always an application context, because both getInstant branches pass getApplicationContext.
     */
    private Context context;

    private AuthorityState(Context context) {
        this.context = context;
    }

    private void loadAuthorityState() {

        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        account = sharedPreferences.getString("account", null);
        token = sharedPreferences.getString("token", null);
        visitor = sharedPreferences.getString("visitor", "");
        visitorAccount = sharedPreferences.getString("phone_number", "");
    }

    public static String getAuthorityState(WebView webView, String[] params) {
        // Serializes the shared instance, so getInstant must have run first; neither parameter is
        // used.
        return JSON.toJSONString(instance);
    }

    public static AuthorityState getInstant(Context context) {
        if (instance == null) {
            instance = new AuthorityState(context.getApplicationContext());
            instance.loadAuthorityState();
        } else instance.context = context.getApplicationContext();
        return instance;
    }

    public boolean authorized() {
        return !TextUtils.isEmpty(this.account) && !TextUtils.isEmpty(this.token);
    }

    public String getAccount() {
        return this.account;
    }

    public OwnerInfo getOwnerInfo() {
        return this.ownerInfo;
    }

    public String getToken() {
        return this.token;
    }

    public String getVisitor() {
        return this.visitor;
    }

    public String getVisitorAccount() {
        return this.visitorAccount;
    }
    /**
     * Rereads both visitor fields from preferences, overwriting any unsaved in-memory values, and
     * returns the visitor flag.
     */
    public String getVisitorFromLocal() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        visitorAccount = sharedPreferences.getString("phone_number", "");
        visitor = sharedPreferences.getString("visitor", "");
        return visitor;
    }
    /**
     * 清空账号的信息
     */
    public void logout() {
        // account and visitorAccount are kept. setVisitor and setToken each persist on their own,
        // so the stored state is written twice.
        setVisitor(null);
        setToken(null);
        setOwnerInfo(null);
        BicycleTable.clearTable();
    }

    /**
     * Writes all four fields, including visitorAccount, which has no saving setter of its own;
     * apply makes the write asynchronous.
     */
    public void saveAuthorityState() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("account", account);
        editor.putString("token", token);
        editor.putString("phone_number", visitorAccount);
        editor.putString("visitor", visitor);
        editor.apply();
    }

    public void setAccount(String account) {
        this.account = account;
        this.saveAuthorityState();
    }

    public void setOwnerInfo(OwnerInfo ownerInfo) {
        // Not persisted, so a freshly created instance starts with null owner info.
        this.ownerInfo = ownerInfo;

    }

    public void setToken(String token) {
        this.token = token;
        saveAuthorityState();
    }

    public void setVisitor(String visitor) {
        this.visitor = visitor;
        saveAuthorityState();
    }

    public void setVisitorAccount(String visitorAccount) {
        // Reaches storage only when another setter or saveAuthorityState runs next.
        this.visitorAccount = visitorAccount;
    }

    public boolean visitorAuthorized() {
        return "1".equals(this.visitor);
    }
}
