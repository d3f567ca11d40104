package io.selrotra.guard.blocker;

import static io.selrotra.guard.Screens.blocked;
import static io.selrotra.guard.Screens.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.ads.UnityAds;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.selrotra.guard.Screens;
import io.selrotra.guard.blocker.adnetwork.LevelPlay;
import io.selrotra.guard.blocker.adnetwork.TelegramSponsored;
import io.selrotra.guard.providers.EventReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockersTest {
    private static final String GAME = "com.game";

    @Before
    public void setUp() throws Exception {
        Screens.newProcess();
        EventReporter.init(GAME);
    }

    private static Method method(Class<?> type, String name) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void levelPlayAnswersNoFillAndCountsTheAdOnce() throws Throwable {
        assertTrue(new LevelPlay().handleLoadPackage(GAME, loaded(GAME)));
        LevelPlayInterstitialAd ad = new LevelPlayInterstitialAd();
        List<LevelPlayAdError> errors = new ArrayList<>();
        LevelPlayInterstitialAd.Listener listener = errors::add;
        Class<?> type = LevelPlayInterstitialAd.class;

        XposedBridge.invokeHooked(method(type, "setListener"), ad, listener);
        XposedBridge.invokeHooked(method(type, "loadAd"), ad);
        XposedBridge.invokeHooked(method(type, "showAd"), ad);
        assertEquals(false, XposedBridge.invokeHooked(method(type, "isAdReady"), ad));
        assertEquals(1, ad.calls);
        assertEquals(1, errors.size());
        assertEquals(1158, errors.get(0).errorCode);
        assertEquals("unit-1", errors.get(0).adUnitId);
        assertEquals("levelplay", blocked(GAME, 1).providers.get(0).providerId);
        assertEquals(1, blocked(GAME, 1).totalBlocked);
    }

    @Test
    public void unityAdsAnswersNoFillAndCountsThePlacementOnce() throws Throwable {
        assertTrue(new io.selrotra.guard.blocker.adnetwork.UnityAds().handleLoadPackage(GAME, loaded(GAME)));
        List<Object[]> failures = new ArrayList<>();
        UnityAds.IUnityAdsLoadListener listener = (placement, error, message) ->
                failures.add(new Object[]{placement, error});
        int calls = UnityAds.calls;

        XposedBridge.invokeHooked(method(UnityAds.class, "load"), null, "video", listener);
        XposedBridge.invokeHooked(method(UnityAds.class, "show"), null, null, "video");
        assertEquals(false, XposedBridge.invokeHooked(method(UnityAds.class, "canShow"), null));
        assertEquals(calls, UnityAds.calls);
        assertEquals("video", failures.get(0)[0]);
        assertSame(UnityAds.UnityAdsLoadError.NO_FILL, failures.get(0)[1]);
        assertEquals("UnityAds", blocked(GAME, 1).recent.get(0).detail);
        assertEquals(1, blocked(GAME, 1).totalBlocked);
    }

    @Test
    public void telegramSponsoredMessagesGetAnEmptyReply() throws Throwable {
        assertTrue(new TelegramSponsored().handleLoadPackage(GAME, loaded(GAME)));
        ConnectionsManager connections = new ConnectionsManager();
        List<TLObject> replies = new ArrayList<>();
        RequestDelegate delegate = (response, error) -> replies.add(response);
        Method send = method(ConnectionsManager.class, "sendRequestInternal");

        XposedBridge.invokeHooked(send, connections, new TLRPC.TL_messages_getSponsoredMessages(), delegate, 0);
        assertEquals(0, connections.sent);
        assertTrue(replies.get(0) instanceof TLRPC.TL_messages_sponsoredMessagesEmpty);
        XposedBridge.invokeHooked(send, connections, new TLObject(), delegate, 0);
        assertEquals(1, connections.sent);
        assertEquals(1, replies.size());
        assertEquals("telegram", blocked(GAME, 1).providers.get(0).providerId);
    }

    @Test
    public void absentClassesAndMethodsInstallNoHook() {
        XC_LoadPackage.LoadPackageParam bare = loaded(GAME);
        bare.classLoader = new URLClassLoader(new URL[0], null);
        assertFalse(new LevelPlay().handleLoadPackage(GAME, bare));
        assertFalse(new io.selrotra.guard.blocker.adnetwork.UnityAds().handleLoadPackage(GAME, bare));
        assertFalse(new TelegramSponsored().handleLoadPackage(GAME, bare));
        assertFalse(ApiBlocking.blockAdFunction(GAME, UnityAds.class.getName(), "destroy", loaded(GAME)));
        assertFalse(XposedBridge.isHooked(method(UnityAds.class, "load")));
        assertNull(ApiBlocking.listenerOf(new Object()));
    }
}
