/*
 * Checks the welcome flow under Robolectric: the terms checkbox, the permission request, and the
 * pages that TermsOfUse and Guide load. Each test runs Phone.setUp, builds an activity, and then
 * advances phone time so the welcome screen's delayed steps happen. Started activities are read
 * from the application's shadow, except where the intent goes through the activity itself.
 */
package com.sydadex.elepho.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.sydadex.elepho.ble.activity.Guide;
import com.sydadex.elepho.ble.activity.TermsOfUse;
import com.sydadex.elepho.ble.activity.WelcomeScreen;
import com.sydadex.elepho.ble.main_controller.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void termsAreAcceptedOnceAndTheLinkOpensThem() {
        Application app = Phone.setUp();
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        // On a first start, 8 s of phone time brings up the terms body.
        Phone.wait(8000);
        View terms = welcome.findViewById(R.id.ll_terms_condition_body);
        assertEquals(View.VISIBLE, terms.getVisibility());

        // The link starts TermsOfUse; ticking the box starts MainActivity 1 s later and finishes
        // the welcome screen.
        welcome.findViewById(R.id.t_and_c).performClick();
        assertEquals(TermsOfUse.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        welcome.findViewById(R.id.chk_terms_and_conditions).performClick();
        Phone.wait(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // The next start goes straight on, without the checkbox.
        WelcomeScreen again = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        // Acceptance is remembered: the second start hides the terms and moves on by itself within
        // 9.5 s.
        Phone.wait(9500);
        assertEquals(View.GONE, again.findViewById(R.id.ll_terms_condition_body).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsDeniedForGoodOfferTheAppSettings() {
        Application app = Phone.setUp();
        String[] needed = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        shadowOf(app).denyPermissions(needed);
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        Phone.wait(8000);
        // With all three permissions denied, the request made after 8 s uses request code 100.
        assertEquals(100, shadowOf(welcome).getLastRequestedPermission().requestCode);
        // The user denies and chooses not to be asked again: no rationale is to be shown.
        int denied = PackageManager.PERMISSION_DENIED;
        welcome.onRequestPermissionsResult(100, needed, new int[]{denied, denied, denied});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        // Clears earlier starts, so the next one checked is the settings intent sent by the
        // dialog's positive button.
        shadowOf(welcome).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.wait(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
    }

    @Test
    public void termsLoadOnlineOrFromTheAssetsAndGuideLoadsItsPage() throws Exception {
        Application app = Phone.setUp();
        TermsOfUse online = Robolectric.setupActivity(TermsOfUse.class);
        // With a network available, the terms page loads online.
        assertEquals("https://vendor.example/terms-of-use/", loaded(online.findViewById(R.id.web_view_terms)));

        // A null active network makes TermsOfUse load the bundled asset and show a toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TermsOfUse offline = Robolectric.setupActivity(TermsOfUse.class);
        assertEquals("file:android_asset/terms_of_use_html_only.html", loaded(offline.findViewById(R.id.web_view_terms)));
        assertEquals("network not available! please check.", ShadowToast.getTextOfLatestToast());
        // Opening the asset throws if the file is missing, so the test also proves the fallback
        // page ships with the app.
        app.getAssets().open("terms_of_use_html_only.html").close();

        Guide guide = Robolectric.setupActivity(Guide.class);
        assertEquals("https://vendor.example/user-guide/", loaded(guide.findViewById(R.id.wv_guide)));
    }

    private static String loaded(View webView) {
        // Returns the URL that the WebView shadow last loaded; no page is fetched.
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }
}
