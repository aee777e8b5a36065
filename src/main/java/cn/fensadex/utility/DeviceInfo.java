/*
 * Holds seven text fields describing a device and moves them between three forms. autoInformation
 * fills type, model, brand, OS version and language from Build and the default Locale, while devid
 * and phone are set only through setters or deserialization. The Parcel constructor and
 * writeToParcel use one fixed field order, and the JSONObject constructor and toJSON use one key
 * per field, so adding a field means changing all four.
 */
package cn.fensadex.utility;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import cn.fensadex.common.IJsonable;

import java.util.Locale;

import org.json.JSONObject;

public final class DeviceInfo implements Parcelable, IJsonable
{
    /**
     * Any field may be null: the no-argument constructor sets none of them, and the JSON
     * constructor can stop partway.
     */
    protected String devid;
    protected String type;
    protected String model;
    protected String brand;
    protected String osver;
    protected String langid;
    protected String phone;

    public String getDevid()
    {
        return devid;
    }

    public void setDevid(String value)
    {
        devid = value;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String value)
    {
        type = value;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String value)
    {
        model = value;
    }

    public String getBrand()
    {
        return brand;
    }

    public void setBrand(String value)
    {
        brand = value;
    }

    public String getOsver()
    {
        return osver;
    }

    public void setOsver(String value)
    {
        osver = value;
    }

    public String getLangid()
    {
        return langid;
    }

    public void setLangid(String value)
    {
        langid = value;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String value)
    {
        phone = value;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public DeviceInfo()
    {
    }

    public void autoInformation()
    {
        type = "Android";
        // The model loses a leading manufacturer name, matched case-sensitively: MANUFACTURER
        // "Maker" with MODEL "Maker Z5" gives "Z5", but MODEL "maker Z5" is kept whole.
        if(Build.MODEL.startsWith(Build.MANUFACTURER)){
        	model = Build.MODEL.substring(Build.MANUFACTURER.length()).trim();
        }else{
        	model = Build.MODEL;
        }
        // Only the first letter is raised, so "maker" becomes "Maker" and the rest of the name
        // keeps its case.
        char upper = Build.MANUFACTURER.charAt(0);
        if(Character.isUpperCase(upper)){
            brand = Build.MANUFACTURER;
        }else{
            brand = Character.toUpperCase(upper) + Build.MANUFACTURER.substring(1);
        }
        osver = Build.VERSION.RELEASE;
        langid = Locale.getDefault().getLanguage();
    }

    /**
     * Must read in exactly the order writeToParcel writes, because Parcel values carry no names.
     */
    public DeviceInfo(Parcel in)
    {
        devid = in.readString();
        type = in.readString();
        model = in.readString();
        brand = in.readString();
        osver = in.readString();
        langid = in.readString();
        phone = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(devid);
        dest.writeString(type);
        dest.writeString(model);
        dest.writeString(brand);
        dest.writeString(osver);
        dest.writeString(langid);
        dest.writeString(phone);
    }

    /**
     * Android looks up this static field by name to rebuild DeviceInfo objects from a Parcel.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR =
        new Parcelable.Creator<DeviceInfo>(){

            @Override
            public DeviceInfo createFromParcel(Parcel source)
            {
                return new DeviceInfo(source);
            }

            @Override
            public DeviceInfo[] newArray(int size)
            {
                return new DeviceInfo[size];
            }
        };
        
    /**
     * getString throws on a missing key, and the catch stops the filling there: fields read before
     * that key keep their values and the later ones stay null.
     */
    public DeviceInfo(JSONObject json)
    {
    	try{
	        devid = json.getString("devid");
	        type = json.getString("type");
	        model = json.getString("model");
	        brand = json.getString("brand");
	        osver = json.getString("osver");
	        langid = json.getString("langid");
	        phone = json.getString("phone");
    	}catch(Exception e){}
    }
    
    /**
     * A null field is left out, because put with a null value removes the key; read back through
     * the JSON constructor, a null phone gives devid through langid set and phone null.
     */
    @Override
    public JSONObject toJSON()
    {
    	JSONObject json;
        try{
        	json = new JSONObject();
        	json.put("devid", devid);
            json.put("type", type);
            json.put("model", model);
            json.put("brand", brand);
            json.put("osver", osver);
            json.put("langid", langid);
            json.put("phone", phone);
        }catch(Exception e){
        	json = null;
        }
        return json;
    }
}
