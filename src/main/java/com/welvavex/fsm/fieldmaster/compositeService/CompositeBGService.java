/*
 * Runs the background side of the composite login. RunTask takes a task id and an argument bundle,
 * and for COMPOSITE_LOGIN it passes the bundle to compositeAuthenticateUser. That method reads the
 * user name and logs it, then writes SYSTEM_ERROR under EXCEPTION_RESULT_EXTRA into the same
 * bundle. Both methods return null.
 */
package com.welvavex.fsm.fieldmaster.compositeService;

import android.os.Bundle;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.IServiceProvider;

/**
 * @ Description - Background service provider for composite calls. RunTask dispatches the
 * 			 	   requested task id to the matching method.
 * @ Return Type - none
 */
public class CompositeBGService implements IServiceProvider {

    @Override      
    public String RunTask(int taskId, Bundle arguments) {
         // A task id other than COMPOSITE_LOGIN matches no case, so nothing runs and null is still
         // returned.
         switch(taskId)
         {
             case DelegateCompositeApi.BackgroundMethods.COMPOSITE_LOGIN:
             compositeAuthenticateUser(arguments);
         }
        return null;
       
    }
    public String compositeAuthenticateUser(Bundle arguments)
    {
        String userName;
        System.out.println("**************Inside BG authnew*******************");
       userName= arguments.getString(DelegateCompositeApi.BackgroundMethods.USERNAME_PARAM);
        arguments.getString(DelegateCompositeApi.BackgroundMethods.PASSWORD_PARAM);
       arguments.getStringArrayList(DelegateCompositeApi.BackgroundMethods.BULK_AUTORIZATION_LIST_PARAM);
       Log.d("Auth BG Service authenticate", "userName - " + userName);
       try{
       // The outcome goes into the caller's bundle, which serves as both input and output, since
       // the method itself returns null.
       arguments.putString("EXCEPTION_RESULT_EXTRA", "SYSTEM_ERROR");
       }catch(Exception e){
         System.out.println("****INSIDE AUTHBGSERVICE*****:EXCEPTION:"+e.toString());
       }
        return null;
  
    }
}
