// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace.converter.file;

/**
 * Marker: File results are written to the request's file path.
 */
public class FileConverterFactory {
}
