package com.welvavex.fsm.fieldmaster.service.task.to;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

/**
 * The Gson used for the task store, for parcels and for the task server's JSON. Dates are epoch
 * milliseconds, so they keep their exact instant in every round trip.
 */
public final class TaskGson {

	public static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
			.create();

	private TaskGson() {
	}
}
