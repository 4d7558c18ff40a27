package com.dordaro.relax;

import android.app.Application;
import android.location.Location;

import com.dordaro.relax.classes.ChatInfo;
import com.dordaro.relax.classes.ChatMessage;
import com.dordaro.relax.classes.MarkerListHelper;
import com.dordaro.relax.classes.Provider;
import com.dordaro.relax.classes.ProviderListHelper;
import com.dordaro.relax.classes.User;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.List;

/**
 * App-wide state shared by the activities, fragments and adapters. SplashActivity.initGlobals
 * resets most of it on every start.
 */
public class RelaxApp extends Application {

    /**
     * Set when a screen stops with a PIN saved, so the next BaseActivity to resume asks for it.
     */
    public static boolean showPin;
    /**
     * Set before opening the gallery or camera, so coming back from them skips the PIN once.
     */
    public static boolean cameraOrGallery;
    /**
     * Set by a long press on a chat card, so the click that follows it is ignored.
     */
    public static boolean isLongClick;

    public static User currentUser;
    public static HashMap<String, ChatMessage> chatMessages;
    /**
     * The listed chats, keyed by provider key.
     */
    public static HashMap<String, ChatInfo> chatInfoList;
    public static HashMap<Provider, Marker> listOfProviders;
    public static HashMap<String, ChatInfo> listOfChatsGlobal;
    public static List<Provider> auxList;
    public static MarkerListHelper markerList;
    public static ProviderListHelper providerList;
    /**
     * Chats selected for the delete toolbar, keyed by adapter position.
     */
    public static HashMap<Integer, ChatInfo> deleteChatMap = new HashMap<>();
    /**
     * Null until the first location fix.
     */
    public static Location userLocation;

    public static String getTag() {
        return "Relax";
    }
}
