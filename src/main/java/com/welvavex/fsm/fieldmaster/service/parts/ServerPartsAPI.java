/*
 * Exchanges task parts with the server's job-management REST endpoints, converting between
 * PartsTaskCatalog objects and JSON. getTaskParts puts one taskId query parameter per id in the
 * URL, sends an empty JSON body, and flattens each task's parts list into one list tagged with
 * that task's id. sendPartsToTask builds one request body for a list of parts, all under the task
 * id of the first part, and returns the task id found in the response. Host names and transport
 * come from ServiceHelper.
 */
package com.welvavex.fsm.fieldmaster.service.parts;

import android.util.AndroidRuntimeException;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerPartsAPI {

    /**
     * Paths appended to the host that ServiceHelper returns for "rest".
     */
    private static final String URL_SEND_TASK_PARTS = "/wm-rest/v1/jobmanagement/parts";
    private static final String URL_GET_TASK_PARTS = "/wm-rest/v1/jobmanagement/parts/multi";
    private static final String JOB_MANAGEMENT_JSON_SERVICE = "/JobManagementJSONService";

    // get Parts of Task.
    public ArrayList<PartsTaskCatalog> getTaskParts(List<Long> taskids) {
        String responseStr;
        // A null or empty id list returns an empty list without any server call.
        String requestparams = constructPartsURLString(taskids);
        if (requestparams == null) {
            return new ArrayList<>();
        }
        String restURL = ServiceHelper.getHostName("rest");
        // For ids [5, 9] the URL ends in parts/multi?taskId=5&taskId=9&, trailing '&' included.
        String postURL = restURL + URL_GET_TASK_PARTS + "?" + requestparams;
        JSONObject requestObj = new JSONObject();
        try {
            Log.d("ServerPartsAPI", "getTaskParts- requestObj - " + requestObj.toString());
            // The ids travel in the URL, so the body sent is an empty JSON object.
            responseStr = ServiceHelper.makeServerCall(postURL, requestObj.toString(), 1);
            // The response must be a JSON array with one object per task, each holding a parts
            // array and a taskId object with its own taskId field.
            JSONArray responseObj = new JSONArray(responseStr);
            Log.d("ServerPartsAPI", " responseObj - " + responseObj.toString());
            Log.d("ServerPartsAPI", " getTaskParts response - " + responseStr);

            ArrayList<PartsTaskCatalog> taskPartsListInfoArrayList = new ArrayList<>();
            for (int p = 0; p < responseObj.length(); p++) {
                JSONObject jsonObject = responseObj.getJSONObject(p);
                JSONArray partsinfo = jsonObject.getJSONArray("parts");
                JSONObject taskIdInfo = jsonObject.getJSONObject("taskId");

                if (partsinfo.length() > 0) {
                    for (int i = 0; i < partsinfo.length(); i++) {
                        PartsTaskCatalog taskInfo = new PartsTaskCatalog();
                        JSONObject partsTaskInfo = partsinfo.getJSONObject(i);
                        JSONObject partsprojectInfo = partsTaskInfo.getJSONObject("partInfo");
                        JSONObject projectsMap = partsprojectInfo.getJSONObject("map");

                        // Optional fields are copied only when present; description is read
                        // unconditionally, so a part without it throws a JSONException and fails
                        // the whole call.
                        if (projectsMap.has("guid")) {
                            taskInfo.setGuid(projectsMap.getString("guid"));
                        }
                        if (projectsMap.has("quantityUsed")) {
                            taskInfo.setQtyUsed(projectsMap.getString("quantityUsed"));
                        }
                        if (projectsMap.has("unplanned")) {
                            // unplanned and temporary may arrive as booleans, so String.valueOf
                            // turns them into text; cost is likewise turned into text with
                            // toString.
                            taskInfo.setUnplanned(String.valueOf(projectsMap.get("unplanned")));
                        }
                        if (projectsMap.has("temporary")) {
                            taskInfo.setTemporary(String.valueOf(projectsMap.get("temporary")));
                        }
                        taskInfo.setDescription(projectsMap.getString("description"));
                        if (projectsMap.has("quantityPlanned")) {
                            taskInfo.setQtyPlanned(projectsMap.getString("quantityPlanned"));
                        }
                        if (projectsMap.has("measurementType")) {
                            taskInfo.setMeasurementType(projectsMap.getString("measurementType"));
                        }
                        if (projectsMap.has("cost")) {
                            taskInfo.setCost(projectsMap.get("cost").toString());
                        }
                        taskInfo.setTaskid(taskIdInfo.getString("taskId"));
                        taskPartsListInfoArrayList.add(taskInfo);
                    }
                }
            }
            return taskPartsListInfoArrayList;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new AndroidRuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException(e);
        }
    }

    /**
     * Returns null for null or empty input, otherwise "taskId=<id>&" for each id in list order.
     */
    private String constructPartsURLString(List<Long> taskids) {
        StringBuffer urlParams = null;
        if ((taskids != null) && taskids.size() > 0) {
            urlParams = new StringBuffer();
            for (Object taskid : taskids) {
                urlParams.append("taskId=");
                urlParams.append(taskid);
                urlParams.append("&");
            }
            return urlParams.toString();
        } else {
            return null;
        }
    }

    /**
     * Expects a non-empty list, since the task id is read from parts.get(0) and getSource is
     * called on every part. Numeric strings go through Double.parseDouble, so a non-numeric
     * quantity or cost throws NumberFormatException.
     */
    public int sendPartsToTask(List<PartsTaskCatalog> parts) throws Exception {

        JSONObject postData = new JSONObject();
        JSONObject taskIdjson = new JSONObject();
        JSONArray partsDatajson = new JSONArray();
        String responseStr;
        String restURL = ServiceHelper.getHostName("rest");
        String postURL = restURL + URL_SEND_TASK_PARTS;
        for (PartsTaskCatalog part : parts) {
            JSONObject maptype = new JSONObject();
            JSONObject partInfo = new JSONObject();
            JSONObject partsdata = new JSONObject();


            maptype.put("description", part.getDescription());
            if (part.getMeasurementType() != null && part.getMeasurementType().length() > 0) {
                maptype.put("measurementType", part.getMeasurementType());
            }
            if (part.getQtyUsed() != null && part.getQtyUsed().length() > 0) {
                maptype.put("quantityUsed", Double.parseDouble(part.getQtyUsed()));
            }
            if (part.getCost() != null) {
                maptype.put("cost", Double.parseDouble(part.getCost()));
            }
            if (part.getTemporary() != null) {
                maptype.put("temporary", Boolean.parseBoolean(part.getTemporary()));
            }
            // Catalog and custom parts are sent with planned quantity 0 and unplanned true only
            // when the stored flag is "true"; custom parts get an empty guid. Any other source
            // keeps its guid and its planned quantity when set.
            if (part.getSource().equalsIgnoreCase("catalog") || part.getSource().equalsIgnoreCase(
                    "custom")) {
                if (part.getUnplanned().equalsIgnoreCase("true"))
                    maptype.put("unplanned", true);
                maptype.put("quantityPlanned", 0);
                if (part.getSource().equalsIgnoreCase("custom")) {
                    maptype.put("guid", "");
                } else {
                    maptype.put("guid", part.getGuid());
                }
            } else {
                maptype.put("guid", part.getGuid());
                if (part.getQtyPlanned() != null)
                    maptype.put("quantityPlanned", Double.parseDouble(part.getQtyPlanned()));
            }

            partInfo.put("map", maptype);
            partsdata.put("partInfo", partInfo);
            partsDatajson.put(partsdata);
        }
        // Resulting body: {"parts":[{"partInfo":{"map":{...}}}],"taskId":{"taskId":<first part's
        // task id>}}, the same shape getTaskParts reads back.
        taskIdjson.put("taskId", parts.get(0).getTaskid());
        postData.put("parts", partsDatajson);
        postData.put("taskId", taskIdjson);
        Log.d("ServerPartsAPI", "sendPartsToTask - requestObj - " + postData.toString());
        responseStr = ServiceHelper.makeServerCall(postURL, postData.toString(), 3);
        Log.d("ServerPartsAPI", " sendPartsToTask responseStr - " + responseStr);
        JSONObject responseObj = new JSONObject(responseStr);
        // The response's taskId is read as a string and parsed to int, so a non-numeric or
        // out-of-range value throws.
        int taskID = Integer.parseInt(responseObj.getString( "taskId" ));
        return taskID;
    }


}
