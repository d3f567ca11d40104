package org.telegram.tgnet;

/** Test doubles under Telegram's class names. */
public class TLRPC {
    public static class TL_error extends TLObject {
    }

    public static class TL_messages_getSponsoredMessages extends TLObject {
    }

    public static class TL_messages_sponsoredMessagesEmpty extends TLObject {
    }
}
