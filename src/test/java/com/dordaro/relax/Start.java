/*
 * seed writes the account, the database tree, the GeoFire points, the stored photos and the device
 * position. plain turns the parsed JSON into the maps and lists that setValue accepts. The start
 * test calls seed before it builds SplashActivity, then builds each activity that the current one
 * starts until none follows, and records the last one. AppFlow also calls seed before it opens its
 * screens.
 */
package com.dordaro.relax;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordaro.relax.activities.SplashActivity;
import com.dordaro.relax.utils.FireUtils;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's start under Robolectric, its host here (`mvn -q test -Dtest=Start`): fills the
 * stand-in backend from stubs/seed.json through its public calls, runs the Application and the
 * manifest's launcher activity, follows the screens that the app opens, then prints the screen it
 * reached with its visible texts and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Seeds account, database, GeoFire locations, photos and the device's position; returns the seed's uid. */
    public static String seed() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        JSONObject account = seed.getJSONObject("account");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Creating the account fails if an earlier seed in the same process already made it, so
        // sign-in is tried instead. The result is read without waiting, so the task must already
        // be complete at this point.
        Task<AuthResult> signIn = auth.createUserWithEmailAndPassword(account.getString("email"), account.getString("password"));
        if (!signIn.isSuccessful())
            signIn = auth.signInWithEmailAndPassword(account.getString("email"), account.getString("password"));
        String uid = signIn.getResult().getUser().getUid();
        // Signs out, so that the app starts with no user and has to go through its own login
        // screen.
        auth.signOut();

        // Every literal $uid in the database section is replaced with the real uid before parsing,
        // so keys or values written as $uid name the new account. setValue on the root replaces
        // the whole tree.
        FirebaseDatabase.getInstance().getReference().setValue(plain(new JSONObject(seed.getJSONObject("database").toString().replace("$uid", uid))));
        GeoFire geoFire = new GeoFire(FireUtils.getGeofireRef());
        JSONObject locations = seed.getJSONObject("locations");
        for (Iterator<String> keys = locations.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each location is a two-element array, read as latitude and then longitude, which is
            // the order GeoLocation's constructor takes.
            geoFire.setLocation(key, new GeoLocation(locations.getJSONArray(key).getDouble(0), locations.getJSONArray(key).getDouble(1)));
        }
        JSONObject storage = seed.getJSONObject("storage");
        for (Iterator<String> paths = storage.keys(); paths.hasNext(); ) {
            String path = paths.next();
            // Each storage entry maps a path to Base64-encoded file bytes, uploaded under that
            // path so that the app's StorageReference loads find them.
            FirebaseStorage.getInstance().getReference(path).putBytes(Base64.getDecoder().decode(storage.getString(path)));
        }

        Context context = RuntimeEnvironment.getApplication();
        // The location permission and a last known GPS fix are set before any activity is built,
        // so that the app's location code finds the seeded device position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(seed.getJSONObject("device").getDouble("latitude"));
        device.setLongitude(seed.getJSONObject("device").getDouble("longitude"));
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);
        shadowOf(Looper.getMainLooper()).idle();
        return uid;
    }

    /**
     * Recursively turns each JSONObject into a HashMap and each JSONArray into an ArrayList, and
     * leaves any other value as it is, JSONObject.NULL included. For example, {"a":[1,{"b":true}]}
     * becomes a map from a to a list holding 1 and a map from b to true.
     */
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
            return list;
        }
        return json;
    }

    @Test
    public void start() throws Exception {
        seed();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The loop stops at the first screen that starts no activity, or that starts one through
        // an intent with no component, such as an implicit one.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null; ) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw put
        // real pixels into it.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any of its ancestors is not visible, so a hidden
        // subtree is skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, so that empty input fields still print their
            // prompt. A view with neither text nor hint prints nothing.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
