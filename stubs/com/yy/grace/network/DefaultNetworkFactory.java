// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.network;

/**
 * Marker: the networks are made by Grace.Builder.build().
 */
public class DefaultNetworkFactory {
}
