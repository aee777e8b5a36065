package cn.fensadex.service;

public interface PushListener
{
    // fire when can connect to push server
    public void onConnected();

    // fire when online(look at PushSession.deviceOnline)
    public void onOnlined(boolean result);

    // fire when subscribe(look at PushSession.deviceSubscribe)
    public void onSubscribed(boolean result);

    // fire when report(look at PushSession.deviceReport)
    public void onReported(boolean result);

    // fire when receive a message from server
    public void onNotice(String service, String text, String time, int msgid);

    // fire when connect fail or network error
    public void onError(boolean connect_error);
}
