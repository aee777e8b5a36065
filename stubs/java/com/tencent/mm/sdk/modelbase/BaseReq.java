// Stand-in for the WeChat SDK (not served by any registry): only the members the plugins call.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract boolean checkArgs();
}
