/*
 * Registers WeChat as a sharer that posts to the timeline scene, with the same setup as the
 * session plugin but no login. install reads the app id from preferences, takes or creates the SDK
 * handle shared under "WXAPI" in PluginManager, records setup problems in _error and registers one
 * instance. Each share method returns false and shows _error when setup failed. Otherwise it
 * builds a media message, sets the timeline scene and returns the SDK's send result.
 */
package cn.fensadex.plugins;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.ISocialShare;
import cn.fensadex.common.PluginManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WechatTimeline implements ISocialShare {
    public static final String NAME = "WechatTimeline";
    /**
     * Static handle that may be the same object the session plugin created. It is null only when
     * the app id is empty.
     */
    private static IWXAPI api = null;

    /**
     * Set by install when the app id is empty, WeChat is not installed or its API is unsupported.
     * Every share method checks it.
     */
    private static String _error = null;

    private WechatTimeline() {
    }

    public static void install() {
        SharedPreferences config = CommonTool.getSharedPreferences();
        String appid = config.getString("Wechat.appid", "");
        // With no app id the instance is never registered, so only _error reflects the problem.
        if (appid.length() < 1) {
            _error = CommonTool.getString(R.string.err_wechat_appid);
            CommonTool.log(Log.ERROR, _error);
        } else {
            // Reuses the handle if another WeChat plugin already created it.
            api = (IWXAPI) PluginManager.shared().getPlugin("WXAPI");
            if (null == api) {
                api = WXAPIFactory.createWXAPI(CommonTool.appContext(), appid, true);
                PluginManager.shared().addPlugin("WXAPI", api);
            }

            // The checks run in order, and registerApp is called only when both pass. The instance
            // is registered regardless, so share calls report the error.
            if (!api.isWXAppInstalled()) {
                _error = CommonTool.getString(R.string.err_wechat_install);
            } else if (!api.isWXAppSupportAPI()) {
                _error = CommonTool.getString(R.string.err_wechat_version);
            } else {
                api.registerApp(appid);
            }
            PluginManager.shared().addPlugin(NAME, new WechatTimeline());
        }
    }

    @Override
    public String getName() {
        return CommonTool.getString(R.string.str_wechattimeline);
    }

    /**
     * The text is used as both the object body and the description.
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
            req.transaction = "" + System.currentTimeMillis();
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            req.message = msg;

            res = api.sendReq(req);
        }

        return res;
    }

    /**
     * A null or empty URL returns false. Unlike the session variant, no description is set on the
     * message.
     */
    public boolean shareImage(Activity activity, String imageURL, String text) {
        boolean res = false;

        if (_error != null) {
            CommonTool.showToast(_error);
        } else if (imageURL != null && imageURL.length() >= 1) {
            WXImageObject imgObj = new WXImageObject(CommonTool.loadImage(imageURL));
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Prefixed ids mark the request kind, while the text request uses a bare timestamp.
            req.transaction = "img" + System.currentTimeMillis();
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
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
            // Images within 114x114 are kept as they are. Larger ones in either dimension are
            // stretched to exactly 114x114, so 300x150 becomes 114x114. Any failure, including a
            // null bitmap, sends the message without a thumbnail.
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
            req.transaction = "webpage" + System.currentTimeMillis();
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            req.message = msg;

            res = api.sendReq(req);
        }

        return res;
    }

    /**
     * Mirrors shareWebpage with a music object and a transaction id prefixed with "music".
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
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            req.message = msg;

            res = api.sendReq(req);
        }

        return res;
    }
}
