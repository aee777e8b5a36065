// Stand-in for the WeChat SDK (not served by any registry): only the members the plugins call.
// The WeChat app is looked up on the device by its package; it is not on this device, so
// isWXAppInstalled() answers false and every request is refused.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            public boolean isWXAppSupportAPI() {
                return isWXAppInstalled();
            }

            public boolean registerApp(String id) {
                registered = isWXAppInstalled() ? id : null;
                return registered != null;
            }

            public boolean sendReq(BaseReq req) {
                return registered != null && req.checkArgs();
            }
        };
    }
}
