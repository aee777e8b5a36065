/*
 * Contract for a social login provider: login, logout and fetching user info, each reported
 * asynchronously.
 */
package cn.fensadex.common;

import android.app.Activity;

public interface ISocialLogin {
	
	public void login(Activity parent, IAsyncResult listener);
	public void logout(Activity parent, IAsyncResult listener);
	public void getUserInfo(IAsyncResult listener);
	
}
