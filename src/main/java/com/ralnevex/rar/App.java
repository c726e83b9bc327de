/*
 * Application subclass that starts the crash-reporting SDK, requests a per-package config from a
 * remote endpoint, caches two of its flags in default shared preferences, and exposes itself
 * through a static accessor. onCreate runs SDK setup first, then the config request, and stores
 * appContext last, so ctx() returns null to any code run inside those calls. The request's
 * callbacks write the flags "allow_ui" and "is_vn" either from the response or, on failure, as
 * true.
 */
package com.ralnevex.rar;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.joymobile.sdk.JMob;
import com.joymobile.sdk.helpers.JMobCrashCatcher;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import utils.act.core.SClientRequest;

public class App extends Application {
    private static App appContext;
    ArrayList fileList;
    ArrayList<ListItem> arcList;
    ArrayList arcListResult;
    public Uri extCardUri;
    public boolean libLoadError;

    private void initConfig() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        String url = "http://api.sdk-config.example/sdk/v1/ck_app?app_id=" + getPackageName();
        SClientRequest.get(url, new SClientRequest.OnRequestListener() {
            @Override
            public void onSuccess(Object o) {
                try {
                    HttpResponse response = (HttpResponse) o;
                    String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Expects a JSON object with a "data" object holding booleans "allow_ui" and
                    // "is_vn"; a missing key, bad JSON or a non-HTTP result throws and is only
                    // logged, leaving earlier preference values untouched.
                    JSONObject config = (JSONObject) jsonObject.get("data");

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("allow_ui", config.getBoolean("allow_ui"));
                    editor.putBoolean("is_vn", config.getBoolean("is_vn"));
                    // commit writes the preferences to storage synchronously before returning.
                    editor.commit();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFail(String s) {
                // A failed request sets both flags to true.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("allow_ui", true);
                editor.putBoolean("is_vn", true);
                editor.commit();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initApplication();
        initConfig();
        appContext = this;
    }

    public static App ctx() {
        return appContext;
    }

    /**
     * Init application level stuff.
     */
    protected void initApplication() {
        // The SDK is initialized before its crash catcher is attached.
        initSdk();
        initCrashCatcher();
    }

    /**
     * Init JMob crash catcher.
     */
    protected void initCrashCatcher() {
        JMobCrashCatcher.doCatch(this);
    }

    /**
     * Init JMob SDK.
     */
    protected void initSdk() {
        JMob.init(this);
    }
}
