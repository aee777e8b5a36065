/*
 * Contract for a payment provider that validates an order and runs the payment asynchronously.
 */
package cn.fensadex.common;

import org.json.JSONObject;

public interface IPayment {
	
	public String 	getName();
	public int		checkOrderValid(JSONObject order);
	public boolean 	shouldRunOnUiThread();
	public void 	startPay(JSONObject order, IAsyncResult listener);
	
}
