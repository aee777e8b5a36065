/*
 * Contract for objects that can describe themselves as a JSONObject.
 */
package cn.fensadex.common;

import org.json.JSONObject;

public interface IJsonable {

	public JSONObject toJSON();
		
}
