package org.telegram.tgnet;

/** Test double under Telegram's class name. */
public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
