/*
 * Background task that downloads and decodes a bitmap from a URL and sets it on an ImageView. Only
 * a weak reference to the view is kept, so a view that has gone away is skipped.
 */
package cn.fensadex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImageLoader extends AsyncTask<String, Void, Bitmap> {

	private final WeakReference<ImageView> _imageView;
	
	public ImageLoader(ImageView imageView) {
		_imageView = new WeakReference<>(imageView);
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		try {
			InputStream is = CommonTool.urlToStream(params[0]);
			// Any failure while loading or decoding leaves the bitmap null, so the view keeps its
			// current image.
			bitmap = BitmapFactory.decodeStream(is);
		} catch (Exception ex) {}
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = _imageView.get();
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

}
