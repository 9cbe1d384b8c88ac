package com.sydadex.elepho.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void termsAreAcceptedOnceAndTheLinkOpensThem() {
        Application app = Phone.setUp();
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        Phone.wait(8000);
        View terms = welcome.findViewById(R.id.ll_terms_condition_body);
        assertEquals(View.VISIBLE, terms.getVisibility());

        welcome.findViewById(R.id.t_and_c).performClick();
        assertEquals(TermsOfUse.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        welcome.findViewById(R.id.chk_terms_and_conditions).performClick();
        Phone.wait(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // The next start goes straight on, without the checkbox.
        WelcomeScreen again = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        Phone.wait(9500);
        assertEquals(View.GONE, again.findViewById(R.id.ll_terms_condition_body).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsLoadOnlineOrFromTheAssetsAndGuideLoadsItsPage() throws Exception {
        Application app = Phone.setUp();
        TermsOfUse online = Robolectric.setupActivity(TermsOfUse.class);
        assertEquals("https://vendor.example/terms-of-use/", loaded(online.findViewById(R.id.web_view_terms)));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TermsOfUse offline = Robolectric.setupActivity(TermsOfUse.class);
        assertEquals("file:android_asset/terms_of_use_html_only.html", loaded(offline.findViewById(R.id.web_view_terms)));
        assertEquals("network not available! please check.", ShadowToast.getTextOfLatestToast());
        app.getAssets().open("terms_of_use_html_only.html").close();

        Guide guide = Robolectric.setupActivity(Guide.class);
        assertEquals("https://vendor.example/user-guide/", loaded(guide.findViewById(R.id.wv_guide)));
    }

    private static String loaded(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }
}
