/*
 * Loads a picture from a URL on a background thread and decodes it there. The bitmap is then
 * posted to the main thread through a handler on the context's main looper. It is set on the view
 * only if the view still carries that URL as its tag. A failed or undecodable download leaves the
 * view as it was.
 */
package com.torlevel.token.util.imageUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载网络图片并显示到ImageView：下载在后台线程中进行，显示在主线程中进行
 */
public class ImageDownloader {

	private static final String TAG = "ImageDownloader";

	/**
	 * This pool is static, so every instance shares the same two threads. At most two downloads
	 * run at once, and later ones wait in its queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final Handler handler;

	public ImageDownloader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void download(final String url, final ImageView imageView) {
		// The view remembers the last url asked for, so a slow earlier download does not
		// overwrite a newer picture.
		imageView.setTag(url);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// If download was called again on this view in the meantime, the tag holds
						// the newer URL. This older bitmap is then dropped.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns null on any exception, including a connect or read that takes longer than 20
	 * seconds. decodeStream can also give null for data that is not an image, and download treats
	 * that null the same way.
	 */
	private static Bitmap fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "图片下载失败：" + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
