// Stand-in for the WeChat SDK (not served by any registry): only the members the plugins call.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        public boolean checkArgs() {
            return scope != null && scope.length() > 0;
        }
    }
}
