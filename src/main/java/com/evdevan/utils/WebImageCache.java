package com.evdevan.utils;

/**
 * 图片缓存（ConstUtils.mCache），图片实际由ImageLoader缓存。
 */
public class WebImageCache {
}
