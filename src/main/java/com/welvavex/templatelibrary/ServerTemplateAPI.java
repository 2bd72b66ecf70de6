/*
 * Wraps the template server calls. Each public method builds a params object, and call wraps it in
 * the envelope, posts it, and either returns the parsed reply or throws the error it carries.
 * getTemplates turns the result array into TemplateInfo entries that keep each template's JSON as
 * text. saveFormData sends one stored form and returns the server's form id as a string. Instances
 * hold no state between calls.
 */
package com.welvavex.templatelibrary;

import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.templatelibrary.to.TemplateDataInfo;
import com.welvavex.templatelibrary.to.TemplateInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Template server calls: JSON-RPC envelopes {"service","method","id","params"} posted to the json
 * host at /apps/uiservice/TemplateManagementJSONService/<method>. The reply carries "result", or
 * "error" {"code","message"}, which is thrown.
 */
public class ServerTemplateAPI {

	private static final String TEMPLATE_MANAGEMENT_JSON_SERVICE = "/TemplateManagementJSONService";
	private static final String URL_UISERVICE = "/apps/uiservice";

	/**
	 * The same constant fills the envelope's service field and the URL path, so the URL for
	 * getTemplates ends in /apps/uiservice/TemplateManagementJSONService/getTemplates. When the
	 * reply has an error object, it is thrown even if a result is also present.
	 */
	private JSONObject call(String method, JSONObject params) throws Exception {
		JSONObject requestObj = new JSONObject();
		requestObj.put("service", TEMPLATE_MANAGEMENT_JSON_SERVICE);
		requestObj.put("method", method);
		requestObj.put("id", "1");
		requestObj.put("params", params);
		String serviceURL = ServiceHelper.getHostName("json") + URL_UISERVICE + TEMPLATE_MANAGEMENT_JSON_SERVICE + "/" + method;
		Log.d("ServerTemplateAPI", method + " - requestObj - " + requestObj);
		String serverResponse = ServiceHelper.makeServerCall(serviceURL, requestObj.toString(), 5);
		Log.d("ServerTemplateAPI", method + " - response - " + serverResponse);
		// A reply that is not a JSON object makes this constructor throw a JSONException, which
		// reaches the caller unchanged.
		JSONObject responseObj = new JSONObject(serverResponse);
		JSONObject error = responseObj.optJSONObject("error");
		if (error != null) {
			String code = error.optString("code", "");
			// The code is preferred over the message. For example, {"code":"","message":"Bad"}
			// throws "Bad", and an empty error {} throws "SYSTEM_ERROR".
			throw new Exception(code.length() > 0 ? code : error.optString("message", "SYSTEM_ERROR"));
		}
		return responseObj;
	}

	/** getTemplates {"templateIds":[id]} -> result [Template]: the definitions of these templates. */
	public List<TemplateInfo> getTemplates(Collection<String> templateIds) throws Exception {
		JSONObject params = new JSONObject();
		params.put("templateIds", new JSONArray(templateIds));
		// getJSONArray throws when "result" is missing or not an array. A reply with neither error
		// nor result therefore fails here instead of giving an empty list.
		JSONArray templates = call("getTemplates", params).getJSONArray("result");
		List<TemplateInfo> templateInfoList = new ArrayList<TemplateInfo>();
		for (int i = 0; i < templates.length(); i++) {
			JSONObject template = templates.getJSONObject(i);
			// Each template must carry a string "id". The whole object is kept as serialized JSON
			// so it can be stored as it came.
			templateInfoList.add(new TemplateInfo(template.getString("id"), template.toString()));
		}
		return templateInfoList;
	}

	/**
	 * saveFormData {"taskId","templateId","formData":{"templateId","values","id","templateLabel"}}
	 * -> result the server's id of the form (a number).
	 */
	public String saveFormData(TemplateDataInfo templateDataInfo, long taskId) throws Exception {
		JSONObject params = new JSONObject();
		params.put("taskId", taskId);
		params.put("templateId", templateDataInfo.getTemplateId());
		// getTemplateData must hold a JSON object string. It is embedded as an object, not sent as
		// a nested string.
		params.put("formData", new JSONObject(templateDataInfo.getTemplateData()));
		// toString turns a numeric result such as 42 into "42", so the caller always gets text.
		return call("saveFormData", params).get("result").toString();
	}
}
