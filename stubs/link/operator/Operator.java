/*
 * Stand-in for the maker's QUIC/HTTP3 link library, which no registry serves: newLink gives a Link
 * that carries each request as one UDP datagram to the URL's host and port.
 */
package operator;

import java.net.InetSocketAddress;
import java.net.URI;

public final class Operator {
    private Operator() {
    }

    public static Link newLink(String url) {
        URI uri = URI.create(url);
        return new Link(new InetSocketAddress(uri.getHost(), uri.getPort()));
    }
}
