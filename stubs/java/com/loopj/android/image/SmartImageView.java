// Stand-in for loopj's SmartImageView: an ImageView that loads its URL through net.HttpClient.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.HttpClient;

/** Fetches the image on a background thread (cached an hour) and shows it when it decodes. */
public class SmartImageView extends ImageView {
	private volatile String url;

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String imageUrl) {
		url = imageUrl;
		new Thread(() -> {
			Bundle b = HttpClient.get(imageUrl, 3600);
			byte[] data = b.getByteArray("bytes");
			Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp != null) post(() -> {
				if (imageUrl.equals(url)) setImageBitmap(bmp);
			});
		}, "SmartImageView").start();
	}
}
