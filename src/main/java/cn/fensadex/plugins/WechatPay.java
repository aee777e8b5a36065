/*
 * Integrates WeChat payment. install reads the merchant and app id from shared preferences, gets
 * or creates a shared IWXAPI through PluginManager, and registers a WechatPay instance. Setup
 * problems are kept in the static _error, which startPay reports instead of sending. startPay
 * builds a PayReq from the order JSON, stores the caller's listener, registers this object as a
 * listener and sends the request. onResult then maps the WeChat result code onto the caller's
 * listener.
 */
package cn.fensadex.plugins;

import android.content.SharedPreferences;
import android.util.Log;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.IAsyncResult;
import cn.fensadex.common.IPayment;
import cn.fensadex.common.PluginManager;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////
///	Wechat payment plugin.
///

public class WechatPay implements IPayment, IAsyncResult
{
	public static final String	NAME		= "WechatPay";
	public static final String	ORDER_URL	= "https://api.mch.weixin.qq.com/pay/unifiedorder";

	/**
	 * Static, set by install; checkOrderValid compares each order's appid and partnerid against
	 * these.
	 */
	private static String		APP_ID		= null;
	private static String		MERCHANT	= null;
	private static IWXAPI		api			= null;
	private static String		_error		= null;
	private IAsyncResult		payListener;

	private WechatPay()
	{
	}
	public static void install()
	{
		SharedPreferences pref = CommonTool.getSharedPreferences();
		String merchant = pref.getString("Wechat.merchant", "");
		String appid = pref.getString("Wechat.appid", "");

		MERCHANT = merchant;
		APP_ID	= appid;
		// Missing preference keys read as empty, so either unset value stops install here with
		// _error set and no plugin registered.
		if (merchant.length() < 1 || appid.length() < 1)
		{
			_error = CommonTool.getString(R.string.err_wechat_merchant);
			CommonTool.log(Log.ERROR, _error);
			return;
		}

		// An existing WXAPI plugin is reused as is; only a newly created one is checked and
		// registered with the app id.
		api		= (IWXAPI) PluginManager.shared().getPlugin("WXAPI");
		if (api == null)
		{
			api	= WXAPIFactory.createWXAPI(CommonTool.appContext(), APP_ID, true);
			PluginManager.shared().addPlugin("WXAPI", api);
			// A failed check only records _error; the plugin is still added below, so startPay
			// reports the error to its caller.
			if (!api.isWXAppInstalled())
			{
				_error = CommonTool.getString(R.string.err_wechat_install);
			}
			else if (!api.isWXAppSupportAPI())
			{
				_error = CommonTool.getString(R.string.err_wechat_version);
			}
			else
			{
				api.registerApp(APP_ID);
			}
		}
		PluginManager.shared().addPlugin(NAME, new WechatPay());
	}
	@Override
	public String getName()
	{
		return CommonTool.getString(R.string.str_wechatpay);
	}
	@Override
	public boolean shouldRunOnUiThread()
	{
		return true;
	}
	@Override
	public int checkOrderValid(JSONObject order)
	{
		String prepayId	= order.optString("prepayid", "");
		if (prepayId.length() < 1)
			return R.string.err_wechat_prepayId;
		String appid	= order.optString("appid", "");
		String partnerId= order.optString("partnerid", "");
		// Returns 0 when valid, otherwise a string resource id; for example, an order with a
		// matching appid but a different partnerid gives err_wechat_merchant.
		return appid.equals(APP_ID) && partnerId.equals(MERCHANT) ? 0 : R.string.err_wechat_merchant;
	}
	@Override
	public void startPay(JSONObject order, IAsyncResult listener)
	{
		if (_error != null)
		{
			CommonTool.showToast(_error);
			// -4 is also the code used when building the request throws.
			listener.onResult(-4, _error);
			return;
		}
		try {
			PayReq payReq = new PayReq();
			payReq.appId	= order.getString("appid");
			payReq.nonceStr= order.getString("noncestr");
			payReq.packageValue= order.getString("package");
			payReq.partnerId= order.getString("partnerid");
			payReq.prepayId	= order.getString("prepayid");
			payReq.timeStamp= order.getString("timestamp");
			payReq.sign		= order.getString("sign");
			// Each call overwrites payListener, so only the latest caller receives the result.
			payListener		= listener;
			// Register pay result listener first
			PluginManager.shared().addListener(5, this);
			CommonTool.log(Log.INFO, "startPay: " + payReq.checkArgs());
			api.sendReq(payReq);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// getString throws for any missing order key, which ends here with -4.
			if (listener != null)
			{
				String msg = e.getMessage();
				listener.onResult(-4, msg == null ? "exception" : msg);
			}
		}
	}
	@Override
	public void onResult(int resultCode, Object result)
	{
		if (payListener == null)
			return;

		switch (resultCode)
		{
		case BaseResp.ErrCode.ERR_OK:
			payListener.onResult(0, true);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			payListener.onResult(-5, "denied");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			// Cancellation passes WeChat's own code through, while success becomes 0, denial -5
			// and any other code -1.
			payListener.onResult(BaseResp.ErrCode.ERR_USER_CANCEL, "cancel");
			break;
		default:
			payListener.onResult(-1, "failed");
			break;
		}
	}
}
