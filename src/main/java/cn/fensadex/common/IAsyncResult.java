/*
 * Callback that receives a status code and a result object when an operation finishes.
 */
package cn.fensadex.common;

public interface IAsyncResult {
	void onResult(int statusCode, Object result);
}
