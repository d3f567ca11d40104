/*
 * Round-trips every DnsProvider choice through the URL it stores and back. Also checks that
 * malformed NextDNS ids and custom URLs yield null instead of a URL.
 */
package io.selrotra.guard.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DnsProviderTest {

    @Test
    public void savedUrlsGoBackToTheirChoiceAndInvalidInputIsRefused() {
        for (DnsProvider provider : DnsProvider.values()) {
            // NEXTDNS takes a six-character id and CUSTOM a full https URL; every other choice
            // takes an empty input, which detail must return as is.
            String input = provider == DnsProvider.NEXTDNS ? "ab12cd"
                    : provider == DnsProvider.CUSTOM ? "https://dns.example/q" : "";
            String url = provider.url(input);
            assertEquals(provider, DnsProvider.of(url));
            assertEquals(input, DnsProvider.detail(url));
        }
        assertEquals(DnsProvider.OFF, DnsProvider.of(""));
        // Five characters, an inner space, plain http, a scheme with no host and free text are all
        // refused.
        assertNull(DnsProvider.NEXTDNS.url("ab12c"));
        assertNull(DnsProvider.NEXTDNS.url("ab 12cd"));
        assertNull(DnsProvider.CUSTOM.url("http://dns.example/q"));
        assertNull(DnsProvider.CUSTOM.url("https://"));
        assertNull(DnsProvider.CUSTOM.url("not a url"));
    }
}
