/*
 * Map marker data with position, labels, icon, color and an attached object. It can be built from
 * a JSONObject, written back with toJSON, and passed through a Parcel. The Parcel constructor
 * reads fields in the same order that writeToParcel writes them, so any field change must be made
 * in both.
 */
package cn.fensadex.common;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapMarker implements Parcelable, IJsonable {
	public float latitude;
	public float longitude;
	public String title;
	public String subtitle;
	public String icon;
	public String total;
	public int color = Color.WHITE;
	public Object object;

	public MapMarker() {}
	public MapMarker(JSONObject info) {
		latitude = (float)info.optDouble("latitude");
		longitude = (float)info.optDouble("longitude");
		if (!info.isNull("title")) {
			title = info.optString("title");
		}
		if (!info.isNull("subtitle")) {
			subtitle = info.optString("subtitle");
		}
		if (!info.isNull("icon")) {
			icon = info.optString("icon");
		}
		object = info.opt("object");
		// The color may be an integer string such as "16711680"; if that fails to parse, the value
		// is read as a color string such as "#ff0000" with Color.parseColor.
		if (info.has("color")) {			
			String c = "";
			try {
				c = info.getString("color");
				color = Integer.parseInt(c);
			} catch (Exception ex) {
				color = Color.parseColor(c);
			}
		} else {
			color = Color.WHITE;
		}
		total = info.optString("total");
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject info = null;
		try {
			info = new JSONObject();
			info.put("latitude", latitude);
			info.put("longitude", longitude);
			info.put("title", title);
			info.put("subtitle", subtitle);
			info.put("icon", icon);			
			info.put("color", color);
			info.put("total", total);
			info.put("object", object);
		} catch (Exception ex) {
			info = null;
		}
		return info;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public MapMarker(Parcel in) {
		latitude = in.readFloat();
		longitude = in.readFloat();
		title = in.readString();
		subtitle = in.readString();
		icon = in.readString();
		total = in.readString();
		color = in.readInt();
		// The attached object is restored only from JSON text that starts with "{" or "["; an
		// empty string makes charAt throw, which is caught, and object stays null.
		try {
			String info = in.readString();
			if (info.charAt(0) == '{') {
				object = new JSONObject(info);				
			} else if (info.charAt(0) == '[') {
				object = new JSONArray(info); 
			}
		} catch (Exception ex) {}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(icon);
		dest.writeString(total);
		dest.writeInt(color);
		if (object == null) {
			// A null object is written as an empty string, so the reader still finds a string in
			// this position.
			dest.writeString("");
		} else {
			dest.writeString(object.toString());
		}
	}
}
