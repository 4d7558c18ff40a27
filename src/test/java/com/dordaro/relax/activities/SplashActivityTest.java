/*
 * Checks the splash screen's minimum-version gate and its offline warning under Robolectric. With
 * the seeded data the splash hands over to LoginActivity and finishes. Once
 * minimumVersion/userAndroid is raised to 2 it shows an out-of-date toast, opens the store and
 * finishes. It tries the market: link first and falls back to the https store page when nothing
 * can open that link. With no active network it still goes on to login, but shows a warning toast.
 */
package com.dordaro.relax.activities;

import static com.dordaro.relax.AppFlow.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.dordaro.relax.AppFlow;
import com.dordaro.relax.Start;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * setup() takes the activity through create, start and resume; idle() runs before the caller
     * inspects it.
     */
    private static SplashActivity splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return splash;
    }

    @Test
    public void equalVersionOpensLoginLowerOpensTheStore() throws Exception {
        Start.seed();
        SplashActivity splash = splash();
        AppFlow.start(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());

        FirebaseDatabase.getInstance().getReference("minimumVersion/userAndroid").setValue(2);
        splash = splash();
        assertEquals("Versão desatualizada. Favor atualizar!", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("market://details?id=com.dordaro.relax"), shadowOf(splash).getNextStartedActivity().getData());
        assertTrue(splash.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes market:
        // With checkActivities on, Robolectric throws when nothing resolves an intent, so only
        // this https page, registered for a fake browser, can be opened; filterEquals compares
        // action and data, not extras.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dordaro.relax"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        assertTrue(web.filterEquals(shadowOf(splash()).getNextStartedActivity()));
    }

    @Test
    public void offlineWarns() throws Exception {
        Start.seed();
        // A null active network makes the connectivity check see the device as offline; login must
        // still follow, with the warning toast.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppFlow.start(splash(), LoginActivity.class);
        assertEquals("Não há conexão no momento. Funcionalidade limitada.", ShadowToast.getTextOfLatestToast());
    }
}
