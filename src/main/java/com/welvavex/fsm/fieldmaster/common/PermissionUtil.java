/*
 * Reports whether the app currently holds a given runtime permission, checked against the
 * application context; any result other than granted gives false.
 */
package com.welvavex.fsm.fieldmaster.common;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

public class PermissionUtil {

    public static boolean checkPermission(String strPermission) {
        int result = ContextCompat.checkSelfPermission(ApplicationContextProvider.getContext(), strPermission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
