/*
 * Social login user record with a gender enum and expiry time, exported as JSON.
 */
package cn.fensadex.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class OpenidUser implements IJsonable {
	public static enum Gender {
		UNKNOWN, MALE, FEMALE
	}
	private String id;  
	private String name;
	private String token;
	private String city;
	private long expired;
	private Gender gender = Gender.UNKNOWN;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public long getExpired() {
		return expired;
	}

	public void setExpired(long expired) {
		this.expired = expired;
	}
	
	public Gender getGender() {
		return gender;
	}
	
	public void setGender(Gender gender) {
		this.gender = gender;
	}

	/**
	 * id and name are always present, as JSON null when unset, while city is left out when null.
	 * Gender is written as its ordinal: 0 unknown, 1 male, 2 female. A positive expired value in
	 * milliseconds is formatted as local time text, "yyyy-MM-dd HH:mm:ss".
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			if (id != null) jo.put("id", id);
			else jo.put("id", JSONObject.NULL);
			if (name != null) jo.put("name", name);
			else jo.put("name", JSONObject.NULL);
			if (city != null) jo.put("city", city);
			jo.put("gender", gender.ordinal());
			if (expired > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.US);
				jo.put("expired", sdf.format(new Date(expired)));
			}
		} catch (Exception ex) {
			jo = null;
		}
		return jo;
	}
	
}
