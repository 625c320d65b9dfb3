/*
 * Prints each answer the page bridge gives after MainActivity starts with a VIEW intent. The
 * PageBridge is made only after setup, since it needs the created web view and its gap_init
 * secret. After the second intent the main looper is idled so the acc-open script has reached the
 * page before it is printed.
 */
package com.norlaria.minianalogpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, opened with -Dopen=FILE, and plays the page's part:
 * AccOpener init, SystemFeatureChecker for -Dfeature=NAME, and with -Dnext=FILE2 a second
 * intent. Run: mvn -q test -Dtest=StartApp -Dopen=FILE [-Dfeature=NAME] [-Dnext=FILE2]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String TAG = "StartApp";

    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, viewIntent(System.getProperty("open"))).setup();
        PageBridge page = new PageBridge(controller.get());
        System.out.println("launch URL: " + page.url());
        System.out.println("AccOpener init: " + page.exec("AccOpener", "init"));

        // Without -Dfeature the NFC feature is checked.
        String feature = System.getProperty("feature", "android.hardware.nfc");
        System.out.println("SystemFeatureChecker " + feature + ": " + page.exec("SystemFeatureChecker", feature));

        String next = System.getProperty("next");
        if (next != null) {
            controller.newIntent(viewIntent(next));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("acc-open script: " + page.lastScript());
            System.out.println("AccOpener init: " + page.exec("AccOpener", "init"));
        }
    }

    private static Intent viewIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without -Dopen the VIEW intent carries no data.
        if (path != null) {
            // Made absolute so a path relative to the working directory still gives a complete
            // file URI.
            intent.setData(Uri.fromFile(new File(path).getAbsoluteFile()));
        }
        return intent;
    }
}
