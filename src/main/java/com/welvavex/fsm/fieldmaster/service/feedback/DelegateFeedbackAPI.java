package com.welvavex.fsm.fieldmaster.service.feedback;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;
import com.welvavex.fsm.fieldmaster.service.feedback.to.Feedback;

/**
 * Client side of FeedbackBGService: sends feedback and problem reports in the background.
 */
public class DelegateFeedbackAPI extends ServiceHelperBase {

    /** Task ids and bundle keys shared with FeedbackBGService. */
    public static class BackgroundMethods {
        public static final int SEND_FEEDBACK = 1;
        public static final String FEEDBACK_PARAM = "FEEDBACK";
    }

    public DelegateFeedbackAPI(String pintentosType) {
        super(ApplicationContextProvider.getContext(), FeedbackBGService.class.getName(), pintentosType);
    }

    public static DelegateFeedbackAPI getInstance(String pintentosType) {
        return new DelegateFeedbackAPI(pintentosType);
    }

    public void sendFeedback(Feedback feedback) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(BackgroundMethods.FEEDBACK_PARAM, feedback);
        RunMethod(BackgroundMethods.SEND_FEEDBACK, arguments);
    }
}
