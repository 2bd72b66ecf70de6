/*
 * Technician-app authorization helper. requestAuthorisation first fills the inherited bulkParams
 * list with the capability names to request, then hands off to AuthorizationUtil. The static
 * hasCapability answers checks from the capability map stored as JSON under "authConfig".
 */
package com.welvavex.fsm.fieldmaster.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.util.HashMap;

public class TechAuthorizationUtil extends AuthorizationUtil {

	public TechAuthorizationUtil(AuthHandler authHandler) {
		// The context comes from TechAppContextProvider, so building this before
		// Application.onCreate leaves it null.
		context = TechAppContextProvider.getContext();
		this.authHandler = authHandler;
	}

	@Override
	protected void loadCapabilities() {
		// With a null list nothing is loaded. clear() stops repeated calls from adding duplicate
		// names.
		if (bulkParams != null) {
			bulkParams.clear();

			bulkParams.add("driverIdAccess");
			bulkParams.add("findNearbyAccess");
			bulkParams.add("findNearbyViewContactDetailAccess");
			bulkParams.add("findNearbyViewContactLocationAccess");
			bulkParams.add("locationtracking");
			bulkParams.add("loneWorkerAccess");
			bulkParams.add("myContactsAccess");
			bulkParams.add("myContactsViewContactDetailAccess");
			bulkParams.add("myContactsViewContactLocationAccess");

			bulkParams.add("myReportsAccess");
			bulkParams.add("myReportsDailyLogsAccess");
			bulkParams.add("myReportsSafetyScorecardAccess");
			bulkParams.add("myReportsSafetyScorecardFuelEconomyAccess");

			bulkParams.add("myTasksAccess");
			bulkParams.add("myTasksAllowTaskRejectionAccess");
			bulkParams.add("myTasksAttachFormsAccess");
			bulkParams.add("myTasksAttachPhotosAccess");
			bulkParams.add("myTasksCloneTaskAccess");
			bulkParams.add("myTasksCloneTaskSelfAssignmentAccess");
			bulkParams.add("myTasksCreateTaskAccess");
			bulkParams.add("myTasksCreateTaskSelfAssignmentAccess");

            bulkParams.add("myTasksEnterClosureAttributesAccess");
			bulkParams.add("myTasksEnterPartsAccess");

			// capabilities of the enter parts screen
			bulkParams.add("enterPartsAddPartFromCatalogueAccess");
			bulkParams.add("enterPartsAddPartFromNonCatalogueAccess");
			bulkParams.add("enterPartsEnterPlannedPartsUsedAccess");

			bulkParams.add("myTasksAdjustCompletionTime");
			bulkParams.add("myTasksWOTimesheetApproval");

			bulkParams.add("myTasksEnterServiceRestoredTimeAccess");
			bulkParams.add("myTasksEnterEstimatedArrivalTimeAccess");

			bulkParams.add("myTasksViewSiteHistoryAccess");

			bulkParams.add("myTimesheetAccess");
			bulkParams.add("myTimesheetEditAccess");
			bulkParams.add("myTimesheetAllowHistoricalStartWorkAccess");

			bulkParams.add("technicianAccess");
			bulkParams.add("technician");

			bulkParams.add("timesheetSummaryViewTimesheetSummary");
			bulkParams.add("timesheetSummaryCheckForGapsAndOverlapAtEndOfShift");

			bulkParams.add("myTasksTaskClosureDisableTaskHoursCheck");

			bulkParams.add("myTasksTaskClosureDisableConfirmationOfTaskClosure");

			bulkParams.add("showNearByTechLocation");

		}
	}

	@Override
	public void requestAuthorisation() {
		// Names must be loaded before the parent request runs, since that request uses bulkParams.
		loadCapabilities();
		super.requestAuthorisation();
	}

	/**
	 * Defaults to granted: only a stored map entry for the attribute set to false denies it.
	 * Example: a stored {"myTasksAccess":false} gives false for "myTasksAccess" and true for
	 * "myTasksEnterPartsAccess". When nothing is stored, Gson returns null and the answer is true.
	 */
	public static boolean hasCapability(String attribute) {
		boolean hasCapability = true;
		Gson gson;
		gson = new Gson();

		Context context = TechAppContextProvider.getContext();
		SharedPreferences preferences = (TechAppContextProvider
				.getContext()).getSharedPreferences(
				"authConfig",
				TechAppContextProvider.getContext().MODE_PRIVATE);
		ObscuredSharedPreferences securePreferences = new ObscuredSharedPreferences(context, preferences);
		String defaultSizePareLocalString = securePreferences.getString(
				"authConfig", null);

		HashMap<String, Boolean> surplusCapabilities = gson.fromJson(
				defaultSizePareLocalString, HashMap.class);

		if (surplusCapabilities != null) {
			if (surplusCapabilities.containsKey(attribute)) {
				hasCapability = surplusCapabilities.get(attribute);
			}
		}
		return hasCapability;
	}

}
