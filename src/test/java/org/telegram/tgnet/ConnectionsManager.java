package org.telegram.tgnet;

/** Test double under Telegram's class name: counts the requests that reach it. */
public class ConnectionsManager {
    public int sent;

    public void sendRequestInternal(TLObject request, RequestDelegate delegate, int flags) {
        sent++;
    }
}
