// Stands in for a type that Glide 4.16.0 doesn't have; only used in ImageLoader.IMonitor.onSuccess (passed as null).
package com.bumptech.glide.load.engine;

/**
 * Performance data of one load.
 */
public class PerformanceData {
}
