// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.networkinterceptor;

/**
 * Marker: every request goes to the okhttp network.
 */
public class DefaultNetworkDispatcher {
}
