/*
 * Adds headers to each outgoing HTTP request: for every key in the owner's g it adds a header with
 * that key as name and g's value for it.
 */
package io.card.payment;

import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

final class HeaderInterceptor implements HttpRequestInterceptor {
	private a owner;

	HeaderInterceptor(a owner) {
		this.owner = owner;
	}

	@Override
	public final void process(HttpRequest request,
			HttpContext context) {
		for (String str : (Set<String>) this.owner.g.keySet())
			request.addHeader(str,
					(String) this.owner.g.get(str));
	}
}
