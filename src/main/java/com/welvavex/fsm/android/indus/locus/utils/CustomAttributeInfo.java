/*
 * Collects device and app details as a JSON array of name/value objects. The full variant adds the
 * device ID (only when READ_PHONE_STATE is granted), OS release, brand, model, app version, phone
 * type and carrier name. It also adds MCC and MNC when the operator code is longer than three
 * characters. The lite variant adds only the device ID and app version. Every entry is built by a
 * createCustomAttributeJSONObject overload, so consumers see the same two keys throughout.
 */
package com.welvavex.fsm.android.indus.locus.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAttributeInfo
{

    public static JSONArray getCustomAttributeExtras() throws JSONException
    {
        Context ctx = ApplicationContextProvider.getContext();
        // Obtained once and reused below for the device ID, phone type, carrier name and operator
        // code.
        TelephonyManager mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        JSONArray customAttributeArray = new JSONArray();

        JSONObject uniqueID_Obj;
        // Without the permission, the uniqueID entry is left out entirely rather than added with
        // an empty value.
        if( CustomAttributeInfo.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            uniqueID_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("uniqueID", mTelephonyManager.getDeviceId());
            customAttributeArray.put(uniqueID_Obj);
        }

        String osVersion = android.os.Build.VERSION.RELEASE;
        JSONObject osVersion_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("osVersion", osVersion);
        customAttributeArray.put(osVersion_Obj);

        String phoneBrand = android.os.Build.BRAND;
        JSONObject phoneBrand_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("phoneBrand", phoneBrand);
        customAttributeArray.put(phoneBrand_Obj);

        String phoneModel = android.os.Build.MODEL;
        JSONObject phoneModel_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("phoneModel", phoneModel);
        customAttributeArray.put(phoneModel_Obj);

        String appVersion = "";

        // Any exception while reading package info leaves appVersion as the empty string, so the
        // appVersion entry is still emitted.
        try {
            String packageName = ctx.getPackageName();
            PackageManager packageManager = ctx.getPackageManager();
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            // version stays empty when the package info is unavailable
        }


        JSONObject appVersion_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("appVersion", appVersion);
        customAttributeArray.put(appVersion_Obj);

        // Only the four phone types checked below produce a PhoneType entry. Any other value adds
        // nothing to the array.
        int phoneTypeInt = mTelephonyManager.getPhoneType();
        String phoneTypeName = "";
        if (phoneTypeInt == TelephonyManager.PHONE_TYPE_NONE) {
            phoneTypeName = "None";
            JSONObject phoneType_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("PhoneType", phoneTypeName);
            customAttributeArray.put(phoneType_Obj);

        } else if (phoneTypeInt == TelephonyManager.PHONE_TYPE_GSM) {
            phoneTypeName = "GSM";
            JSONObject phoneType_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("PhoneType", phoneTypeName);
            customAttributeArray.put(phoneType_Obj);
        } else if (phoneTypeInt == TelephonyManager.PHONE_TYPE_CDMA) {
            phoneTypeName = "CDMA";
            JSONObject phoneType_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("PhoneType", phoneTypeName);
            customAttributeArray.put(phoneType_Obj);
        } else if (phoneTypeInt == TelephonyManager.PHONE_TYPE_SIP) {
            phoneTypeName = "SIP";
            JSONObject phoneType_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("PhoneType", phoneTypeName);
            customAttributeArray.put(phoneType_Obj);
        }

        // The carrier name can be an empty string, for example with no network registration, and
        // the entry is added anyway.
        String carrierName = mTelephonyManager.getNetworkOperatorName();
        JSONObject carrierName_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("carrierName", carrierName);
        customAttributeArray.put(carrierName_Obj);

        /*
            Add the MCC and MNC
         */
        String networkOperator = mTelephonyManager.getNetworkOperator();
        // The operator string is the three-digit MCC followed by the MNC. "310260" splits into MCC
        // 310 and MNC 260. "40401" gives 404 and 1, because parseInt drops the leading zero.
        // Strings of three characters or fewer skip both entries.
        if (networkOperator != null && networkOperator.length() > 3) {
            int MCC = Integer.parseInt(networkOperator.substring(0, 3));
            int MNC = Integer.parseInt(networkOperator.substring(3));
            JSONObject mccJSONObj = createCustomAttributeJSONObject("MCC",MCC);
            customAttributeArray.put(mccJSONObj);
            JSONObject mncJSONObj = createCustomAttributeJSONObject("MNC",MNC);
            customAttributeArray.put(mncJSONObj);
        }


        return customAttributeArray;
    }
    /**
     * Returns true only when ContextCompat reports PERMISSION_GRANTED for the application context;
     * every other result is false.
     */
    public static boolean checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(ApplicationContextProvider.getContext(), permission);

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    /**
     * Follows the same uniqueID rule and app version lookup as the full variant. The telephony
     * service is fetched only after the permission check passes.
     */
    public static JSONArray getCustomAttributeExtrasLite() throws JSONException
    {
        JSONArray customAttributeArray = new JSONArray();
        Context ctx = ApplicationContextProvider.getContext();


        JSONObject uniqueID_Obj;
        if( CustomAttributeInfo.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            uniqueID_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("uniqueID", mTelephonyManager.getDeviceId());
            customAttributeArray.put(uniqueID_Obj);
        }

        String appVersion = "";

        try {
            String packageName = ctx.getPackageName();
            PackageManager packageManager = ctx.getPackageManager();
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            // version stays empty when the package info is unavailable
        }


        JSONObject appVersion_Obj = CustomAttributeInfo.createCustomAttributeJSONObject("appVersion", appVersion);
        customAttributeArray.put(appVersion_Obj);

        return customAttributeArray;
    }

    /**
     * Every overload builds the same shape, with name set to keyName and value set to keyValue.
     * Overload resolution on the value's type picks which one runs.
     */
    private static JSONObject createCustomAttributeJSONObject(String keyName,String keyValue) throws JSONException
    {
        JSONObject advJsonObj = new JSONObject();
        advJsonObj.put("name", keyName);
        advJsonObj.put("value", keyValue);
        return advJsonObj;
    }
    /**
     * Used for MCC and MNC, so those values go into the JSON as numbers rather than strings.
     */
    private static JSONObject createCustomAttributeJSONObject(String keyName,int keyValue) throws JSONException
    {
        JSONObject advJsonObj = new JSONObject();
        advJsonObj.put("name", keyName);
        advJsonObj.put("value", keyValue);
        return advJsonObj;
    }
    private JSONObject createCustomAttributeJSONObject(String keyName,float keyValue) throws JSONException
    {
        JSONObject advJsonObj = new JSONObject();
        advJsonObj.put("name", keyName);
        advJsonObj.put("value", keyValue);
        return advJsonObj;
    }
}
