/*
 * Rewrites a link into one that requests a resized or re-encoded image by appending an
 * x-oss-process parameter built from ImgFormatInfo's width, height and format.
 */
package com.yy.base.imageloader;

/**
 * 按尺寸与格式给链接拼接处理参数，如：xxx.jpg?x-oss-process=image/resize,w_300,h_200/format,webp
 */
public final class ImageFormatTransformer {

    private static final String PROCESS = "x-oss-process=";

    private ImageFormatTransformer() {
    }

    /**
     * ORIGIN、非http(s)链接或已带处理参数的链接保持不变；尺寸只拼接正值；只有WEBP会改变格式
     * （HEIF已废弃，只拼接尺寸）
     */
    public static String getRealRequestUrl(ImgFormatInfo info) {
        String url = info.getOriginUrl();
        if (info.getFormat() == ImageLoader.ImgFormat.ORIGIN || url == null
                || !(url.startsWith("http://") || url.startsWith("https://")) || url.contains(PROCESS)) {
            return url;
        }
        StringBuilder process = new StringBuilder();
        if (info.getWidth() > 0 || info.getHeight() > 0) {
            process.append("/resize");
            if (info.getWidth() > 0) {
                process.append(",w_").append(info.getWidth());
            }
            if (info.getHeight() > 0) {
                process.append(",h_").append(info.getHeight());
            }
        }
        if (info.getFormat() == ImageLoader.ImgFormat.WEBP) {
            process.append("/format,webp");
        }
        // Nothing to ask for, such as no positive size and a format other than WEBP, leaves the
        // link as it was.
        if (process.length() == 0) {
            return url;
        }
        // A link that already has a query gets & instead of ?.
        return url + (url.indexOf('?') < 0 ? '?' : '&') + PROCESS + "image" + process;
    }
}
