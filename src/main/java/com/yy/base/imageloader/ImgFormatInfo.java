/*
 * Carries one load's source link and requested width and height, which stay fixed, plus the image
 * format to use, which starts as ORIGIN and can be changed later through setFormat.
 */
package com.yy.base.imageloader;

/**
 * 一次加载的原始链接、请求尺寸及希望使用的图片格式
 */
public class ImgFormatInfo {

    private final String originUrl;
    private final int width;
    private final int height;
    /**
     * The only mutable field; it stays ORIGIN until setFormat replaces it.
     */
    private ImageLoader.ImgFormat format = ImageLoader.ImgFormat.ORIGIN;

    public ImgFormatInfo(String originUrl, int width, int height) {
        this.originUrl = originUrl;
        this.width = width;
        this.height = height;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ImageLoader.ImgFormat getFormat() {
        return format;
    }

    public void setFormat(ImageLoader.ImgFormat format) {
        this.format = format;
    }
}
