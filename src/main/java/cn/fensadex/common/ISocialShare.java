package cn.fensadex.common;

import android.app.Activity;

public interface ISocialShare {

	public boolean shareText(Activity parent, String text);
	public boolean shareMusic(Activity parent, String title, String description,
							  String musicUrl, String imgName);
	public boolean shareImage(Activity parent, String imgName, String desc);
	public boolean shareWebpage(Activity parent, String pageUrl, String title, 
							String desc, String imgName);
	
	public String getName();	
}
