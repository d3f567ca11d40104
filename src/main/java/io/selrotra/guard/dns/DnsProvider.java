/*
 * The DNS-over-HTTPS providers the DNS dialog offers, and the one "dns_url" string each choice is
 * stored as: "" for off, AdGuard's fixed URL, NextDNS's URL with the configuration id as its path,
 * or the custom https URL itself.
 */
package io.selrotra.guard.dns;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public enum DnsProvider {
    OFF, ADGUARD, NEXTDNS, CUSTOM;

    private static final String ADGUARD_URL = "https://dns.adguard-dns.com/dns-query";
    private static final String NEXTDNS_URL = "https://dns.nextdns.io/";

    /** Which provider a saved dns_url is; "" is OFF. */
    public static DnsProvider of(String savedUrl) {
        if (savedUrl == null || savedUrl.isEmpty()) {
            return OFF;
        }
        if (savedUrl.equals(ADGUARD_URL)) {
            return ADGUARD;
        }
        return savedUrl.startsWith(NEXTDNS_URL) ? NEXTDNS : CUSTOM;
    }

    /** The NextDNS configuration id or the custom URL; empty for the others. */
    public static String detail(String savedUrl) {
        switch (of(savedUrl)) {
            case NEXTDNS:
                return savedUrl.substring(NEXTDNS_URL.length());
            case CUSTOM:
                return savedUrl;
            default:
                return "";
        }
    }

    /** The dns_url to store for the input, or null when the input is invalid. */
    public String url(String input) {
        String value = input.trim();
        switch (this) {
            case ADGUARD:
                return ADGUARD_URL;
            case NEXTDNS:
                return value.matches("[A-Za-z0-9]{6}") ? NEXTDNS_URL + value.toLowerCase(Locale.ROOT) : null;
            case CUSTOM:
                try {
                    URI uri = new URI(value);
                    return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null ? value : null;
                } catch (URISyntaxException e) {
                    return null;
                }
            default:
                return "";
        }
    }
}
