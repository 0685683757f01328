/*
 * Builds Universal Image Loader options that show one drawable resource while loading, for an
 * empty URI and on failure. Both methods cache in memory and on disk, reset the view before each
 * load and stretch the image to the exact view size. They differ only in the fade-in.
 */
package com.draviria.android.whiteandroid.factory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class DisplayImageOptionsFactory
{
    public static DisplayImageOptions getDisplayImageOptions(int resId)
    {
        return new DisplayImageOptions.Builder()
                    .showImageOnLoading(resId)
                    .showImageForEmptyUri(resId)
                    .showImageOnFail(resId)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
            .resetViewBeforeLoading(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
    }

    public static DisplayImageOptions getDisplayImageOptionsNoAnim(int resId)
    {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(resId)		// 设置图片在加载图片的时候显示的图片
                .showImageForEmptyUri(resId)	// 设置图片Uri为空或是错误时候显示的图片
                .showImageOnFail(resId)			// 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)			// 开启内存缓存
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)				// 开启硬盘缓存
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
    }
}
