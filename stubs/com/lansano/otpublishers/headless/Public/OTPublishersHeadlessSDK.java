/*
 * Stand-in for the OneTrust CMP SDK's public API, under the package the files name (not served): a consent service, so a plain stand-in that keeps the consents saved on it.
 */
package com.lansano.otpublishers.headless.Public;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams;
import com.lansano.otpublishers.headless.Public.Response.OTResponse;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OTPublishersHeadlessSDK {
    private static int logLevel;

    private final Context context;
    private final List<OTEventListener> listeners = new ArrayList<>();
    private final Map<String, Integer> groupConsents = new HashMap<>();
    private JSONObject offlineData;

    public OTPublishersHeadlessSDK(Context context) {
        this.context = context;
    }

    public static void enableOTSDKLog(int level) {
        logLevel = level;
    }

    public void addEventListener(OTEventListener listener) {
        listeners.add(listener);
    }

    public void setOTOfflineData(JSONObject data) {
        offlineData = data;
    }

    /**
     * No consent server here: the domain data can't be fetched.
     */
    public void startSDK(String storageLocation, String domainIdentifier, String languageCode, OTSdkParams params, OTCallback callback) {
        callback.onFailure(new OTResponse("error", 0, "No consent server", ""));
    }

    public boolean shouldShowBanner() {
        return false;
    }

    public int isBannerShown(Context context) {
        return 0;
    }

    public int showBannerReason() {
        return 0;
    }

    public void showBannerUI(AppCompatActivity activity) {}

    public void showPreferenceCenterUI(AppCompatActivity activity) {}

    public void showConsentPurposesUI(AppCompatActivity activity) {}

    public void setupUI(AppCompatActivity activity, int uiType) {}

    /**
     * 1 given, 0 not given, -1 not yet set.
     */
    public int getConsentStatusForGroupId(String groupId) {
        Integer status = groupConsents.get(groupId);
        return status != null ? status : -1;
    }

    /**
     * The "Allow All" interactions give every group C0001 to C0005.
     */
    public void saveConsent(String interactionType) {
        if (interactionType.endsWith("Allow All")) {
            for (int group = 1; group <= 5; group++) {
                groupConsents.put("C000" + group, 1);
            }
        }
    }

    public void writeLogsToFile(boolean allLogs, boolean append) {}

    public String getOTConsentJSForWebView() {
        return "var OTExternalConsent = " + new JSONObject(groupConsents) + ";";
    }
}
