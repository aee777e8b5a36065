/*
 * Contract for a named social sharing provider that shares text, music, images or web pages and
 * returns whether the share started.
 */
package cn.fensadex.common;

import android.app.Activity;

public interface ISocialShare {

	public boolean shareText(Activity parent, String text);
	public boolean shareMusic(Activity parent, String title, String description,
							  String imageUrl, String musicUrl);
	public boolean shareImage(Activity parent, String imgName, String desc);
	public boolean shareWebpage(Activity parent, String title, String description,
							String imageUrl, String pageUrl);
	
	public String getName();	
}
