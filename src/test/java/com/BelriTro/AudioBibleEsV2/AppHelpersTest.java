/*
 * Robolectric tests for two App helpers. transform must return the original text from its Base64
 * encoding. createFacebookIntent must choose its link from whether the com.facebook.katana package
 * is installed and enabled in the shadow package manager.
 */
package com.BelriTro.AudioBibleEsV2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private static final String PAGE = "https://www.facebook.com/example";

    @Test
    public void transformDecodesBase64Text() {
        String text = "http://127.0.0.1:8800/ audio ~?";
        String encoded = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        assertEquals(text, App.transform(encoded));
    }

    /**
     * Installs that package, with the given enabled flag and version code, into the application's
     * shadow package manager and returns that manager for the call under test.
     */
    private PackageManager withFacebook(boolean enabled, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = enabled;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        return pm;
    }

    @Test
    public void facebookIntentOpensTheAppWhenInstalledAndEnabled() {
        // The intent is always ACTION_VIEW; the two enabled installs expect different link forms,
        // so the version code picks which one the data carries.
        Intent intent = App.createFacebookIntent(withFacebook(true, 100), PAGE);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("fb://facewebmodal/f?href=" + PAGE, intent.getDataString());
        assertEquals("fb://page/100000000000000",
                App.createFacebookIntent(withFacebook(true, 3002850), PAGE).getDataString());
    }

    @Test
    public void facebookIntentFallsBackToThePlainUrl() {
        // A manager without the package and one where it is disabled both give the page address
        // itself as the data.
        assertEquals(PAGE, App.createFacebookIntent(RuntimeEnvironment.getApplication().getPackageManager(), PAGE).getDataString());
        assertEquals(PAGE, App.createFacebookIntent(withFacebook(false, 100), PAGE).getDataString());
    }
}
