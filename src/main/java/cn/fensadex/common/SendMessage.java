/*
 * Shares text or an image by sending ACTION_SEND straight to a messaging compose activity named by
 * package and class; web page and music shares return false.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.content.Intent;

public class SendMessage implements ISocialShare {

	public final static String NAME = "SendMessage";
	private String _sendto = null;
	private String _subject = null;
	
	@Override
	public String getName() {
		return CommonTool.getString(R.string.str_sendmessage);
	}

	@Override
	public boolean shareText(Activity activity, String text) {
		boolean done = false;
		try {
			Intent it= new Intent(Intent.ACTION_SEND);
			// Because the target class is named explicitly, startActivity throws on devices
			// without that activity; the catch turns this into a false result.
			it.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
			// Recipients, body and subject use the "address", "sms_body" and "subject" extras;
			// recipients are split on commas only when a comma follows the first character.
			if (_sendto != null && _sendto.indexOf(",") > 0)
				it.putExtra("address", _sendto.split(","));
			it.putExtra("sms_body", text);
			if (_subject != null)
				it.putExtra("subject", _subject);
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
			it.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
			if (_sendto != null && _sendto.indexOf(",") > 0)
				it.putExtra("address", _sendto.split(","));
			it.putExtra("sms_body", summary);
			if (_subject != null)
				it.putExtra("subject", _subject);
			it.setType("image/*");
			// CommonTool.getUri turns the image path into the stream Uri, and the summary goes in
			// as the message body.
			it.putExtra(Intent.EXTRA_STREAM, CommonTool.getUri(imageURL));
			activity.startActivity(it);
			done = true;
		} catch (Exception e) {
		}
		return done;
	}
	
	@Override
	public boolean shareWebpage(final Activity activity, String title, String summary, String imageURL, String webURL) {
		// Always false, so PluginManager.shareWith reports -1 for url shares through this plugin.
		return false;
	}

	@Override
	public boolean shareMusic(final Activity activity, String title, String summary, String imageURL, String audioURL) {
		return false;
	}
}
