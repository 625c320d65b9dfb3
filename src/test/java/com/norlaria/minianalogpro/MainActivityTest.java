/*
 * Robolectric tests that start MainActivity from a MAIN or VIEW intent and then act as the page
 * through PageBridge. They check the launch page, the registered plugins, what AccOpener's init
 * returns, the acc-open script sent on a later intent, and SystemFeatureChecker's answers. Answers
 * are compared only by their end, after the callback id that PageBridge builds from the service
 * name.
 */
package com.norlaria.minianalogpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import de.ixvelin.cordova.plugin.accopener.AccOpener;
import de.ixvelin.cordova.plugin.systemfeaturechecker.SystemFeatureChecker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startLoadsLaunchPageAndPluginsFromConfig() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        SystemWebView webView = activity.findViewById(100);

        assertEquals("file:///android_asset/www/index.html", webView.getUrl());
        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        assertTrue(plugins.getPlugin("AccOpener") instanceof AccOpener);
        assertTrue(plugins.getPlugin("SystemFeatureChecker") instanceof SystemFeatureChecker);
    }

    @Test
    public void accOpenerInitReturnsOpenedFileContent() throws IOException {
        PageBridge page = new PageBridge(start(viewIntent("first line\nsecond line\n")).get());

        // Worked example: the file holds "first line\nsecond line\n" and init answers "first
        // linesecond line", so the line breaks are dropped and the lines joined.
        assertTrue(page.exec("AccOpener", "init").endsWith(" S01 AccOpener1 sfirst linesecond line"));
    }

    @Test
    public void accOpenerInitWithoutDataAndUnknownAction() {
        PageBridge page = new PageBridge(start(new Intent(Intent.ACTION_MAIN)).get());

        // With no data in the intent, init answers the plain string OK, and an action AccOpener
        // does not know fails with the message Invalid action.
        assertTrue(page.exec("AccOpener", "init").endsWith(" S01 AccOpener1 sOK"));
        assertTrue(page.exec("AccOpener", "open").endsWith(" F07 AccOpener1 sInvalid action"));
    }

    @Test
    public void laterIntentRaisesAccOpenEventWithEscapedContent() throws IOException {
        ActivityController<MainActivity> controller = start(viewIntent("first"));
        PageBridge page = new PageBridge(controller.get());

        // Idling the main looper lets the work posted for the new intent run before the script is
        // checked.
        controller.newIntent(viewIntent("it's a\\b\n"));
        shadowOf(Looper.getMainLooper()).idle();

        // The file text it's a\b plus a newline arrives in a single-quoted string as it\'s a\\b:
        // quote and backslash are escaped and the trailing newline is gone.
        assertTrue(page.lastScript().contains("e.initEvent('acc-open');"));
        assertTrue(page.lastScript().contains("e.content = 'it\\'s a\\\\b';"));
        // init now returns the newer file's text unescaped, not the first file's.
        assertTrue(page.exec("AccOpener", "init").endsWith(" S01 AccOpener1 sit's a\\b"));
    }

    @Test
    public void systemFeatureCheckerAnswersFromPackageManager() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        // Each answer is a JSON object keyed by the feature name, with a boolean.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera", false);
        PageBridge page = new PageBridge(activity);

        assertTrue(page.exec("SystemFeatureChecker", "android.hardware.nfc").endsWith(" {\"android.hardware.nfc\":true}"));
        assertTrue(page.exec("SystemFeatureChecker", "android.hardware.camera").endsWith(" {\"android.hardware.camera\":false}"));
    }

    /**
     * setup drives the activity through create, start and resume, so the web view and plugins
     * exist before a test talks to them.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The temporary folder rule removes the file after the test.
     */
    private Intent viewIntent(String content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
    }
}
