package com.welvavex.fsm.fieldmaster.service;

import android.os.Bundle;

/**
 * A background provider run by ServiceHelperBase. RunTask may write its results into the bundle;
 * a non-null return value is the error message reported to the caller.
 */
public interface IServiceProvider {
    String RunTask(int taskId, Bundle extras);
}
