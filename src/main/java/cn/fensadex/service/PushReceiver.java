/*
 * Calls startService with icon 0 on each broadcast, such as PushManager's alarm; it returns at
 * once when already bound.
 */
package cn.fensadex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        PushManager.instance().startService(ctx, 0);
    }
}
