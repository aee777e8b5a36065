package cn.fensadex.service;

interface IPushService {
    int getNetwork();
    String getDeviceId();
    String getUserid();
    boolean registApp(String appId, String version, int icon);
    void reportInfo(String appId, int type, int reserved);
}
