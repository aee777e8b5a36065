/*
 * Connects WeChat to the app as a login provider and as a sharer to a single chat. install reads
 * the app id from shared preferences, gets or creates the SDK handle shared through PluginManager,
 * records any setup problem in _error, registers one instance and restores a cached token that has
 * not expired. login sends an authorization request and listens under key 1. onResult then either
 * reports the outcome or starts AuthRequest, which trades the code for an openid and token on a
 * background thread, stores them in preferences and reports back on the main thread. Each share
 * method builds a media message and sends it with the chat-session scene.
 */
package cn.fensadex.plugins;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.ISocialLogin;
import cn.fensadex.common.ISocialShare;
import cn.fensadex.common.OpenidUser;
import cn.fensadex.common.PluginManager;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WechatSession implements ISocialLogin, ISocialShare, IAsyncResult {
    public static final String NAME = "WechatSession";
    /**
     * Static, and may be the same object the timeline plugin uses. It stays null only when the app
     * id is empty, and _error is always set in that case, so the _error checks guard every use of
     * it.
     */
    private static IWXAPI api = null;

    /**
     * Setup problem found by install. Any non-null value makes login and every share call stop
     * early and show a toast.
     */
    private static String _error = null;
    /**
     * Static, so a token restored in install is still there when the instance is used.
     * onPostExecute replaces it and logout clears it.
     */
    private static OpenidUser _loginUser;
    /**
     * Set only by a login call that passes the _error check. onResult and AuthRequest report to
     * it.
     */
    private IAsyncResult _loginListener;

    private WechatSession() {
    }

    public static void install() {
        SharedPreferences config = CommonTool.getSharedPreferences();
        String appid = config.getString("Wechat.appid", "");
        // An empty or missing app id leaves api null and registers no plugin instance, so only
        // _error records the failure.
        if (appid.length() < 1) {
            _error = CommonTool.getString(R.string.err_wechat_appid);
            CommonTool.log(Log.ERROR, _error);
        } else {
            // The API handle is shared through PluginManager under "WXAPI". Whichever plugin
            // installs first creates it, and the others reuse it.
            api = (IWXAPI) PluginManager.shared().getPlugin("WXAPI");
            if (null == api) {
                api = WXAPIFactory.createWXAPI(CommonTool.appContext(), appid, true);
                PluginManager.shared().addPlugin("WXAPI", api);
            }

            // The install check runs before the API-support check, and registerApp runs only when
            // both pass. The plugin is registered either way, so later calls find _error and show
            // it.
            if (!api.isWXAppInstalled()) {
                _error = CommonTool.getString(R.string.err_wechat_install);
            } else if (!api.isWXAppSupportAPI()) {
                _error = CommonTool.getString(R.string.err_wechat_version);
            } else {
                api.registerApp(appid);
            }
            PluginManager.shared().addPlugin(NAME, new WechatSession());

            String token = config.getString("Wechat.token", "");
            // A session is restored only while the stored expiry, in epoch milliseconds, is still
            // ahead of now. For example, an expiry 1,000 ms ahead is restored, while 0 (the
            // default when the key is absent) never is.
            if (null != token && token.length() >= 1) {
                long expired = config.getLong("Wechat.expired", 0);
                if (expired > System.currentTimeMillis()) {
                    _loginUser = new OpenidUser();
                    _loginUser.setId(config.getString("Wechat.openid", ""));
                    _loginUser.setExpired(expired);
                    _loginUser.setToken(token);
                } else {
                    // A stale token is dropped from preferences. The openid and expiry stay
                    // stored, but they are ignored while no token is present.
                    config.edit().remove("Wechat.token").commit();
                }
            }
        }
    }

    @Override
    public String getName() {
        return CommonTool.getString(R.string.str_wechatsession);
    }

    /**
     * On a setup error the listener gets -1 and the message at once. Otherwise the listener is
     * kept for the asynchronous reply, this object is registered under listener key 1, and an
     * authorization request for user info is sent with the package name as its state.
     */
    public void login(Activity context, IAsyncResult listener) {
        if (_error != null) {
            listener.onResult(-1, _error);
            CommonTool.showToast(_error);
        } else {
            _loginListener = listener;
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = CommonTool.appContext().getPackageName();
            PluginManager.shared().addListener(1, this);
            api.sendReq(req);
        }
    }

    /**
     * Only forgets the in-memory user. The token saved in preferences stays, so install can
     * restore it again while it is unexpired.
     */
    public void logout(Activity context, IAsyncResult listener) {
        _loginUser = null;
    }

    public void getUserInfo(IAsyncResult listener) {
    }

    /**
     * Returns the SDK's send result, or false when setup failed. The text serves as both body and
     * description.
     */
    public boolean shareText(Activity activity, String content) {
        boolean res = false;

        if (_error != null) {
            CommonTool.showToast(_error);
        } else {
            WXTextObject textObj = new WXTextObject();
            textObj.text = content;

            WXMediaMessage msg = new WXMediaMessage(textObj);
            msg.description = content;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // A bare millisecond timestamp, while the webpage and music requests add a prefix.
            req.transaction = "" + System.currentTimeMillis();
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;

            res = api.sendReq(req);
        }

        return res;
    }

    /**
     * A null or empty imageURL returns false without sending anything or showing a toast.
     */
    public boolean shareImage(Activity activity, String imageURL, String text) {
        boolean res = false;

        if (_error != null) {
            CommonTool.showToast(_error);
        } else if (imageURL != null && imageURL.length() >= 1) {
            WXImageObject imgObj = new WXImageObject(CommonTool.loadImage(imageURL));
            WXMediaMessage msg = new WXMediaMessage();
            msg.description = text;
            msg.mediaObject = imgObj;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "" + System.currentTimeMillis();
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;

            res = api.sendReq(req);
        }

        return res;
    }

    public boolean shareWebpage(Activity activity, String title, String contents, String imgURL, String webURL) {
        boolean res = false;

        if (_error != null) {
            CommonTool.showToast(_error);
        } else {
            WXWebpageObject webObj = new WXWebpageObject();
            webObj.webpageUrl = webURL;

            WXMediaMessage msg = new WXMediaMessage(webObj);
            if (null != title && title.length() > 0) {
                msg.title = title;
            }
            msg.description = contents;
            // An image within 114x114 is used as it is. One that is larger in either side is
            // scaled to exactly 114x114 without keeping its aspect, so 200x100 and 100x120 both
            // become 114x114. Any exception, including one from a null bitmap, sends the message
            // without a thumbnail.
            try {
                Bitmap bmp = CommonTool.loadImage(imgURL);
                if (bmp.getWidth() <= 114 && bmp.getHeight() <= 114) {
                    msg.setThumbImage(bmp);
                } else {
                    msg.setThumbImage(Bitmap.createScaledBitmap(bmp, 114, 114, false));
                }
            } catch (Exception e) {
                // use default
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The prefix tags the request kind in its transaction id.
            req.transaction = "webpage" + System.currentTimeMillis();
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;

            res = api.sendReq(req);
        }

        return res;
    }

    /**
     * Same flow as shareWebpage, with a music object in place of the page.
     */
    public boolean shareMusic(Activity activity, String title, String contents, String imgURL, String musicURL) {
        boolean res = false;

        if (_error != null) {
            CommonTool.showToast(_error);
        } else {
            WXMusicObject musicObj = new WXMusicObject();
            musicObj.musicUrl = musicURL;

            WXMediaMessage msg = new WXMediaMessage(musicObj);
            if (null != title && title.length() > 0) {
                msg.title = title;
            }
            msg.description = contents;
            try {
                Bitmap bmp = CommonTool.loadImage(imgURL);
                if (bmp.getWidth() <= 114 && bmp.getHeight() <= 114) {
                    msg.setThumbImage(bmp);
                } else {
                    msg.setThumbImage(Bitmap.createScaledBitmap(bmp, 114, 114, false));
                }
            } catch (Exception e) {
                // use default
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "music" + System.currentTimeMillis();
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;

            res = api.sendReq(req);
        }

        return res;
    }

    /**
     * Handles the authorization reply for listener key 1. On success, data is taken as the
     * authorization code string and exchanged in the background. Cancel passes the SDK's own code
     * through, denial becomes -5 and anything else -1.
     */
    public void onResult(int code, Object data) {
        switch (code) {
            case BaseResp.ErrCode.ERR_OK:
                (new AuthRequest()).execute((String) data);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                _loginListener.onResult(BaseResp.ErrCode.ERR_USER_CANCEL, "cancel");
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                _loginListener.onResult(-5, "denied");
                break;

            default:
                _loginListener.onResult(-1, "failed");
                break;
        }
    }

    /**
     * Trades an authorization code for an access token off the main thread, and yields null on any
     * failure.
     */
    private class AuthRequest extends AsyncTask<String, Void, OpenidUser> {

        @Override
        protected OpenidUser doInBackground(String... params) {

            StringBuilder sb = new StringBuilder(256);
            sb.append("https://api.weixin.qq.com/sns/oauth2/access_token?appid=");

            SharedPreferences config = CommonTool.getSharedPreferences();
            String appid = config.getString("Wechat.appid", "");
            String seckey = config.getString("Wechat.seckey", "");
            sb.append(appid).append("&secret=").append(seckey);

            // params[0] is the code passed from onResult, and it is appended without URL encoding.
            sb.append("&code=" + params[0]).append("&grant_type=authorization_code");

            try {
                URL url = new URL(sb.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");

                // Any non-200 status is turned into an exception, so it follows the same null path
                // as network and parse errors.
                int status = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK != status) {
                    throw new Exception("status: " + status);
                }

                InputStream in = conn.getInputStream();
                String stream = CommonTool.readStream(in, "UTF-8");
                // the response body carries the access token, so only the status is logged
                CommonTool.log(Log.WARN, "authRequest: " + status);

                JSONObject obj = new JSONObject(stream);
                // expires_in is in seconds, so 7200 gives now plus 7,200,000 ms. A missing field
                // counts as 0, which saves an expiry of now, so install will not restore that
                // session.
                long expired = System.currentTimeMillis() + 1000 * obj.optInt("expires_in");

                OpenidUser user = new OpenidUser();
                // getString throws when openid or access_token is absent. That lands in the catch
                // and yields null, with nothing saved.
                user.setId(obj.getString("openid"));
                user.setToken(obj.getString("access_token"));
                user.setExpired(expired);

                // Saved before returning, so install can restore the session on the next start.
                SharedPreferences.Editor editor = config.edit();
                editor.putString("Wechat.openid", user.getId());
                editor.putString("Wechat.token", user.getToken());
                editor.putLong("Wechat.expired", expired);
                editor.commit();

                return user;
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(OpenidUser user) {
            // Runs on the main thread. A failed exchange reports "failed" and clears any cached
            // user.
            WechatSession._loginUser = user;
            // When no login listener was ever set, the result is stored without notifying anyone.
            if (null != _loginListener) {
                if (user == null) _loginListener.onResult(-1, "failed");
                else _loginListener.onResult(0, user);
            }
        }
    }
}
