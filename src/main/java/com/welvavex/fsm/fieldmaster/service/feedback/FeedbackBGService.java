package com.welvavex.fsm.fieldmaster.service.feedback;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.feedback.to.Feedback;

import org.json.JSONObject;

/**
 * Background task of DelegateFeedbackAPI: posts the feedback to FeedbackJSONService
 * (sendFeedback, params = the Feedback's fields, occuredDate as epoch milliseconds). Returns the
 * failure message, or null when the server answered.
 */
public class FeedbackBGService implements IServiceProvider {

    private static final String SERVICE_NAME = "/FeedbackJSONService";
    private static final String URL_SEND_FEEDBACK = "/apps/uiservice" + SERVICE_NAME + "/sendFeedback";

    @Override
    public String RunTask(int taskId, Bundle extras) {
        if (taskId != DelegateFeedbackAPI.BackgroundMethods.SEND_FEEDBACK) {
            return null;
        }
        Feedback feedback = (Feedback) extras.getSerializable(DelegateFeedbackAPI.BackgroundMethods.FEEDBACK_PARAM);
        try {
            Gson gson = new Gson();
            JsonObject params = gson.toJsonTree(feedback).getAsJsonObject();
            params.remove("occuredDate");
            if (feedback.getOccuredDate() != null) {
                params.addProperty("occuredDate", feedback.getOccuredDate().getTime());
            }
            JSONObject requestObj = new JSONObject();
            requestObj.put("service", SERVICE_NAME);
            requestObj.put("method", "sendFeedback");
            requestObj.put("id", "1");
            requestObj.put("params", new JSONObject(gson.toJson(params)));
            String response = ServiceHelper.makeServerCall(ServiceHelper.getHostName("json") + URL_SEND_FEEDBACK,
                    requestObj.toString(), 5);
            Log.d("FeedbackBGService", "sendFeedback response - " + response);
            new JSONObject(response).get("result");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return "ERR_SYSTEM_RETRY";
        }
    }
}
