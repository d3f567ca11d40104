package org.telegram.tgnet;

/** Test double under Telegram's class name. */
public class TLObject {
}
