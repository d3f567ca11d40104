/*
 * Intercepts Telegram's outgoing requests for sponsored messages and sponsored peers and answers
 * them locally with an empty reply, so they are never sent. At load it maps each request class
 * name to its empty-reply class, then hooks every sendRequestInternal overload on
 * ConnectionsManager. The hook takes the request from the first argument and the completion
 * delegate from the second. It calls the delegate's run(TLObject, TL_error) with a new empty reply
 * and a null error, then skips the original send.
 */
package io.selrotra.guard.blocker.adnetwork;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.selrotra.guard.blocker.Blocker;
import io.selrotra.guard.blocker.Util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class TelegramSponsored extends Blocker {

  private static final String CONNECTIONS_MANAGER = "org.telegram.tgnet.ConnectionsManager";
  private static final String REQUEST_DELEGATE = "org.telegram.tgnet.RequestDelegate";
  private static final String TL_OBJECT = "org.telegram.tgnet.TLObject";
  private static final String TL_ERROR = "org.telegram.tgnet.TLRPC$TL_error";
  private static final String SPONSORED_MESSAGES_EMPTY =
      "org.telegram.tgnet.TLRPC$TL_messages_sponsoredMessagesEmpty";

  // Each entry pairs a sponsored-content request with an "empty" reply that
  // reports no sponsored content. Entries referencing classes absent from the
  // installed Telegram client are skipped below.
  private static final String[][] SPONSORED_REQUESTS = {
      {"org.telegram.tgnet.TLRPC$TL_messages_getSponsoredMessages", SPONSORED_MESSAGES_EMPTY},
      {"org.telegram.tgnet.tl.TL_feed$TL_feed_getSponsoredMessages", SPONSORED_MESSAGES_EMPTY},
      {"org.telegram.tgnet.TLRPC$TL_contacts_getSponsoredPeers",
          "org.telegram.tgnet.TLRPC$TL_contacts_sponsoredPeersEmpty"}
  };

  @Override
  public boolean handleLoadPackage(final String packageName,
      XC_LoadPackage.LoadPackageParam lpparam) {
    ClassLoader classLoader = lpparam.classLoader;
    // Keyed by fully qualified class name because the hook looks up request.getClass().getName(),
    // so only exact request classes match, not subclasses.
    final Map<String, Class<?>> emptyReplies = new HashMap<>();
    for (String[] pair : SPONSORED_REQUESTS) {
      Class<?> empty = XposedHelpers.findClassIfExists(pair[1], classLoader);
      // A pair is kept only when both the request and its empty reply load in this client.
      if (empty != null && XposedHelpers.findClassIfExists(pair[0], classLoader) != null) {
        emptyReplies.put(pair[0], empty);
      }
    }
    // No matching classes means nothing to intercept, so no hook is installed and false is
    // returned.
    if (emptyReplies.isEmpty()) {
      return false;
    }

    try {
      // Resolved once here so every intercepted call reuses the Method; a missing class or method
      // throws and is caught below.
      final Method onComplete = XposedHelpers.findMethodExact(REQUEST_DELEGATE, classLoader, "run",
          XposedHelpers.findClass(TL_OBJECT, classLoader), XposedHelpers.findClass(TL_ERROR,
              classLoader));
      Util.hookAllMethods(CONNECTIONS_MANAGER, classLoader, "sendRequestInternal",
          new XC_MethodHook() {
            protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param)
                throws Throwable {
              Object request = param.args[0];
              Object delegate = param.args[1];
              Class<?> emptyReply = request == null ? null : emptyReplies.get(
                  request.getClass().getName());
              // Unlisted requests, or requests without a delegate to receive a reply, fall through
              // to the original method unchanged.
              if (emptyReply == null || delegate == null) {
                return;
              }
              Util.log(packageName, "TelegramSponsored: answered "
                  + request.getClass().getSimpleName() + " with no sponsored content");
              Util.countBlockedAd(packageName, request, request.getClass().getName(), null);
              // Built with the reply class's no-argument constructor.
              Object reply = XposedHelpers.newInstance(emptyReply);
              // The delegate runs synchronously on the calling thread; the null error marks the
              // reply as a success.
              onComplete.invoke(delegate, reply, null);
              // Setting a result in beforeHookedMethod skips the original sendRequestInternal.
              param.setResult(null);
            }
          });
      return true;
    } catch (XposedHelpers.ClassNotFoundError | NoSuchMethodError ignored) {
      // Telegram classes or the delegate method are missing; sponsored content cannot be intercepted.
      return false;
    }
  }

  /**
   * Neither a banner view class nor a banner prefix is defined for this blocker.
   */
  @Override
  public String getBanner() {
    return null;
  }

  @Override
  public String getBannerPrefix() {
    return null;
  }
}
