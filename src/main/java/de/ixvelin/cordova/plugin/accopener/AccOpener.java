/*
 * A Cordova plugin that passes the text behind the activity's data URI to the web page. A call to
 * execute with "init" reads the URI of the activity's current intent through the content resolver
 * and returns the text to the callback. onNewIntent stores each later intent that has data as the
 * activity's intent, reads it the same way, and dispatches an "acc-open" document event whose
 * content property holds the text or null. Both paths share readFromUri, which returns null when
 * the stream can't be opened or read.
 */
package de.ixvelin.cordova.plugin.accopener;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AccOpener extends CordovaPlugin {

    private static final String ACC_OPEN_EVENT = "acc-open";
    private static final String TAG = "AccOpener";

    @Override
    public boolean execute (String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute " + action);

        if (action.equals("init")) {
            init(callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Because onNewIntent replaces the activity's intent, a later init reads the most recent
     * intent rather than the launch intent.
     */
    private void init(CallbackContext callbackContext) {
        Intent intent = cordova.getActivity().getIntent();
        Log.d(TAG, "Enabling AccOpener plugin " + intent);

        if (intent.getData() != null) {

            // The file content is the success result, and an unreadable file an error; with no data
            // URI, success carries no value.
            String content = readFromUri(intent.getData());
            if (content != null) {
                callbackContext.success(content);
            } else {
                callbackContext.error("Unable to read " + intent.getData());
            }
        } else {
            callbackContext.success();
        }
    }

    /**
     * New intent was received from the os 
     * 
     * @param intent
     */
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
        super.onNewIntent(intent);
        // Intents without data are ignored entirely, so no event is fired for them.
        if(intent!=null && intent.getData() != null) {
            cordova.getActivity().setIntent(intent);
            String content = readFromUri(intent.getData());
            // Escape for use inside a single-quoted JavaScript string
            if (content != null) {
                content = content.replace("\\", "\\\\").replace("'", "\\'");
            }
            String data = "var e = document.createEvent('Events');\n";
            data += "e.initEvent('"+ACC_OPEN_EVENT+"');\n";
            // With content a'b the escaped text is a\'b, so the script sets e.content = 'a\'b'; an
            // unreadable URI sets e.content = null.
            data += "e.content = "+(content != null ? "'"+content+"'" : "null")+";";
            data += "document.dispatchEvent(e);";
            webView.sendJavascript(data);
        }
    } 


    /**
     * Reads the whole stream as UTF-8 line by line; readLine drops line terminators, so "a\nb"
     * comes back as "ab". An open or read failure is printed and leaves the result null, while an
     * empty stream gives "".
     */
    private String readFromUri(Uri uri) {
        ContentResolver cr = cordova.getActivity().getContentResolver();

        InputStream inputStream = null;
        String content = null;
        BufferedReader reader = null;
        try {           
            inputStream = cr.openInputStream(uri);       
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            content = builder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the input stream it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    @Override
    public void onReset() {
        super.onReset();
    }
}
