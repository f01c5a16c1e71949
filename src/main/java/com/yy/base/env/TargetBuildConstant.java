package com.yy.base.env;

/**
 * Build-time switches.
 */
public class TargetBuildConstant {
    /**
     * 2 disables HTTP/2 for the network stack; any other value keeps it.
     */
    public static int enableHttp2 = 1;
}
