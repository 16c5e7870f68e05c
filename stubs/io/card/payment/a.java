// Stand-in for a class of the card.io SDK (not rebuilt here): only the header map that
// HeaderInterceptor (which nothing calls) reads, so that file compiles.
package io.card.payment;

import java.util.Map;

class a {
    /** Header name -> value, added to each request by HeaderInterceptor. */
    Map<String, String> g;
}
