/*
 * A Cordova plugin that treats the action name itself as a package-manager system feature name and
 * reports whether the device has it, as a JSON object keyed by that name.
 */
package de.ixvelin.cordova.plugin.systemfeaturechecker;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemFeatureChecker extends CordovaPlugin {

    private static final String TAG = "SystemFeatureChecker";

    @Override
    public boolean execute(String action, JSONArray args,
        CallbackContext callbackContext) throws JSONException {

        boolean systemFeatureSupported = false;

        try {
            systemFeatureSupported = this.cordova.getActivity().getPackageManager()
                .hasSystemFeature(action);

            // For action "android.hardware.nfc" on a device with NFC, the success value is
            // {"android.hardware.nfc":true}.
            callbackContext.success(new JSONObject(String.format(
                "{\"%s\":%s}",
                action,
                systemFeatureSupported
            )));
        } catch (Exception exception) {
            // The error object carries the flag and the exception message; the flag stays false
            // when the lookup itself threw.
            callbackContext.error(new JSONObject(String.format(
                "{\"%s\":%s,\"error\":\"%s\"}",
                action,
                systemFeatureSupported,
                exception.getMessage()
            )));
        }

        Log.d(TAG, String.format("System feature '%s' supported: %s", action, systemFeatureSupported));
        // The method's return value mirrors the support flag.
        return systemFeatureSupported;
    }
}
