/*
 * Builds small numeric readings for reports. The first is a three-entry array of name/value pairs
 * read from the FieldLocate preferences. The others are integer codes for a Location's provider
 * and accuracy. Battery and signal levels are only read here. The battery receiver and the signal
 * listener write them through SharedPreferenceHelper.
 */
package com.welvavex.fsm.android.indus.locus.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuxillaryInfo
{
    public static JSONArray getBasicAuxInfo() throws JSONException
    {
        Context ctx = ApplicationContextProvider.getContext();
        ObscuredSharedPreferences sharedPrefs = new ObscuredSharedPreferences(ctx, ctx.getSharedPreferences("FieldLocate", Context.MODE_PRIVATE));

        // -1 is returned when a key has never been stored, for example before the first battery
        // broadcast or signal update has been handled.
        int BATTERY_LEVEL = sharedPrefs.getInt("BATTERY_LEVEL", -1);
        int SIGNAL_LEVEL = sharedPrefs.getInt("SIGNAL_LEVEL", -1);

        // Entries are added in the order aux2, aux3, aux9, each as an object with name and value
        // keys. aux2 always carries the constant 1.
        JSONArray aux_Info_JSONArray = new JSONArray();
        JSONObject aux2JsObject = new JSONObject();
        aux2JsObject.put("name", "aux2");
        aux2JsObject.put("value", 1);

        JSONObject aux3JsObject = new JSONObject();
        aux3JsObject.put("name", "aux3");
        aux3JsObject.put("value", BATTERY_LEVEL);

        JSONObject aux9JsObject = new JSONObject();
        aux9JsObject.put("name", "aux9");
        aux9JsObject.put("value", SIGNAL_LEVEL);

        aux_Info_JSONArray.put(aux2JsObject);
        aux_Info_JSONArray.put(aux3JsObject);
        aux_Info_JSONArray.put(aux9JsObject);
        return aux_Info_JSONArray;
    }


    /**
     * Matches the provider string ignoring case. gps gives 1, network gives 2 and passive gives
     * -1. A null location, or any other provider string, keeps the initial 0.
     */
    public static int getGPSProviderCode(  Location gpsPostion)
    {
        int ll_Location_Provider = 0;

        if (gpsPostion == null)
        {
            ll_Location_Provider = 0;
        }
        else
        {
            if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(gpsPostion.getProvider()))
            {
                ll_Location_Provider = 1;
            }
            else if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(gpsPostion.getProvider()))
            {
                ll_Location_Provider = 2;
            }
            else if (LocationManager.PASSIVE_PROVIDER.equalsIgnoreCase(gpsPostion.getProvider()))
            {
                ll_Location_Provider = -1;
            }

        }
        return ll_Location_Provider;
    }

    public static int getAccuracyValue(Location gpsPostion)
    {
        int accuracyValue = -1;
        // An accuracy of 0 or below counts as unknown and yields -1. Otherwise the float is
        // truncated toward zero, so 12.8 becomes 12.
        if (gpsPostion != null && gpsPostion.getAccuracy()>0)
        {
            accuracyValue = (int)gpsPostion.getAccuracy();
        }

        return accuracyValue;
    }

}
