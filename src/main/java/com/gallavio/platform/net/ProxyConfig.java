package com.gallavio.platform.net;

/**
 * The proxy a connection goes through. No caller sets one up (they all pass null to
 * HttpConnectionAdapter.open, which then connects directly), so it carries no settings.
 */
public class ProxyConfig {
}
