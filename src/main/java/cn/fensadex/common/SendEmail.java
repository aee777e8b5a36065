/*
 * Shares text or an image by starting an ACTION_SEND intent, and is registered in PluginManager
 * under NAME; web page and music shares return false.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.content.Intent;

public class SendEmail implements ISocialShare {

	public final static String NAME = "SendEmail";
	private String _sendto = null;
	private String _subject = null;
	
	@Override
	public String getName() {
		return CommonTool.getString(R.string.str_sendemail);
	}

	@Override
	public boolean shareText(Activity activity, String text) {
		boolean done = false;
		try {
			// Recipients go in only when _sendto has a comma after its first character, and the
			// subject only when set; any exception, such as no activity handling the intent,
			// yields false instead of propagating.
			Intent it= new Intent(Intent.ACTION_SEND);
			if (_sendto != null && _sendto.indexOf(",") > 0)
				it.putExtra(Intent.EXTRA_EMAIL, _sendto.split(","));
			it.putExtra(Intent.EXTRA_TEXT, text);
			if (_subject != null)
				it.putExtra(Intent.EXTRA_SUBJECT, _subject);
			it.setType("plain/text");
			activity.startActivity(it);
			done = true;
		} catch (Exception e) {
		}
		return done;
	}

	@Override
	public boolean shareImage(Activity activity, String imageURL, String summary) {
		boolean done = false;
		try {
			Intent it = new Intent(Intent.ACTION_SEND);
			if (_sendto != null && _sendto.indexOf(",") > 0)
				it.putExtra(Intent.EXTRA_EMAIL, _sendto.split(","));
			it.putExtra(Intent.EXTRA_TEXT, summary);
			if (_subject != null)
				it.putExtra(Intent.EXTRA_SUBJECT, _subject);
			it.setType("image/*");
			// CommonTool.getUri turns the image path into the stream Uri, and the summary becomes
			// the body text.
			it.putExtra(Intent.EXTRA_STREAM, CommonTool.getUri(imageURL));
			activity.startActivity(it);
			done = true;
		} catch (Exception e) {
		}
		return done;
	}
	
	/**
	 * Always false, so PluginManager.shareWith reports -1 for url shares through this plugin.
	 */
	@Override
	public boolean shareWebpage(final Activity activity, String title, String summary, String imageURL, String webURL) {
		return false;
	}

	@Override
	public boolean shareMusic(final Activity activity, String title, String summary, String imageURL, String audioURL) {
		return false;
	}
}
