// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.networkinterceptor;

import com.yy.grace.Request;

/**
 * The request groups.
 */
public class BizScenc {
    public static final Request.Group HTTP_SERVICE = new Request.Group("HTTP_SERVICE");
    public static final Request.Group HTTP_RPC = new Request.Group("HTTP_RPC");
    public static final Request.Group GENERAL_DOWNLOAD = new Request.Group("GENERAL_DOWNLOAD");
}
