/*
 * Per-load state shared by the ImageView and Bitmap paths. url may be replaced by a backup link
 * while originUrl keeps the caller's link. loadId, loadSuccess and monitors feed the monitor
 * events that ImageInnerHandler fires.
 */
package com.yy.base.imageloader;

import java.util.List;

/**
 * 一次加载的公共参数：url为最终请求的链接，originUrl为调用方传入的链接
 */
public class BaseImageData {

    public String url;
    public String originUrl;
    public int width;
    public int height;
    public boolean useHeif;
    public Object thumbnail;
    public Object originThumbnail;
    public int thumbnailW;
    public int thumbnailH;
    public boolean needCheckUrl = true;
    public boolean loadSuccess;
    public boolean useCacheForOrigin;
    public boolean canRecycle = true;
    public int loadId;
    public List<ImageLoader.IMonitor> monitors;

    BaseImageData(String url) {
        this.url = url;
        this.originUrl = url;
    }
}
