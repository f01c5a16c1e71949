/*
 * Returns the processor count the runtime reports as available to the virtual machine.
 */
package com.yy.base.utils;

public class HardwareUtils {
    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
