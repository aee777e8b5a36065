/*
 * Loads a bitmap from a URL off the main thread and puts it into an ImageView once decoded, unless
 * the view has been released or decoding failed.
 */
package cn.fensadex.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.fensadex.common.CommonTool;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImageLoader extends AsyncTask<String, Void, Bitmap> {
    /**
     * Held weakly so that a pending download does not keep a discarded view in memory.
     */
    private final WeakReference<ImageView> _imageView;
    
    public ImageLoader(ImageView imageView) {
        _imageView = new WeakReference<ImageView>(imageView);
    }
    
    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
    	Bitmap bitmap = null;
        try{
        	// Any failure to open or decode leaves the bitmap null, which onPostExecute then
        	// skips.
        	InputStream is = CommonTool.urlToStream(params[0]);
	        bitmap = BitmapFactory.decodeStream(is);
        }catch (Exception e) {
		}
        return bitmap;
    }
    
    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = _imageView.get();
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
