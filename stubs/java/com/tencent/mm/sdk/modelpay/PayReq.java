// Stand-in for the WeChat SDK (not served by any registry): only the members the plugins call.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;

    public boolean checkArgs() {
        for (String s : new String[] { appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign })
            if (s == null || s.length() < 1)
                return false;
        return true;
    }
}
