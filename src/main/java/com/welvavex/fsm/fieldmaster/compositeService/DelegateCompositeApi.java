/*
 * Client-side helper that packs a user name, a password and a permission list into a Bundle. It
 * then asks the base helper to run the COMPOSITE_LOGIN task on CompositeBGService.
 * BackgroundMethods holds the task id and bundle keys that both sides read, so the service and
 * this class must agree on them. Each getInstance call builds a new helper bound to the
 * application context and the given type string.
 */
package com.welvavex.fsm.fieldmaster.compositeService;

import android.os.Bundle;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;

import java.util.ArrayList;

/**
 * @ Description - Client side of CompositeBGService: packs the arguments of
 * 				   compositeAuthenticateUser(USERNAME,PASSWORD,Authorization list) into a bundle
 * 				   and runs the matching background task.
 *
 */
public class DelegateCompositeApi extends ServiceHelperBase
{

    /**
     * These constants are read by CompositeBGService too, so changing a key or the task id here
     * changes what the service looks up.
     */
    public static class BackgroundMethods {
        public static final int COMPOSITE_LOGIN = 1;
        public static final String USERNAME_PARAM = "USERNAME";
        public static final String PASSWORD_PARAM = "PASSWORD";
        public static final String LOG_IN_STATUS = "LOG_IN_STATUS";
        public static final String BULK_AUTORIZATION_LIST_PARAM="BULK_AUTORIZATION_LIST_PARAM";
    }
    

    public DelegateCompositeApi(String pintentosType)
    {
        super(ApplicationContextProvider.getContext()
            ,CompositeBGService.class.getName(), pintentosType);           
    }
    
    /**
     * The private no-argument constructor delegates with a null type string.
     */
    private   DelegateCompositeApi()
    {
        this(null);
    }
    
    public static DelegateCompositeApi getInstance(String pintentosType)
    {    
        return new DelegateCompositeApi(pintentosType);
    }
    
    
    /**
     * Returns null whatever the background task produces.
     */
    public   String compositeAuthenticateUser(String userName, String password,ArrayList<String> BulkPermissionList)
    {
        Log.d("library","DelegateAuthAPI authenticate user"+userName+" ,"+userName);
        Bundle arguments = new Bundle();
        arguments.putString(BackgroundMethods.USERNAME_PARAM, userName);
        arguments.putString(BackgroundMethods.PASSWORD_PARAM, password);
        arguments.putStringArrayList(BackgroundMethods.BULK_AUTORIZATION_LIST_PARAM, BulkPermissionList);
        
        // The task id selects the case in CompositeBGService.RunTask, and the bundle keys must
        // match the ones that service reads.
        RunMethod(BackgroundMethods.COMPOSITE_LOGIN, arguments);//task id & arguments
 
        return null;
    }

}
