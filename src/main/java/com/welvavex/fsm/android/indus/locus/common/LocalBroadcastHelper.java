package com.welvavex.fsm.android.indus.locus.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.HashSet;

/***************
 *    This class will register the broadcast receiver with the context
 * passed
 *
 * */
public class LocalBroadcastHelper {
  private final String RETURN_ACTION;
  private final IntentFilter intentFilter;
  private BroadcastReceiver broadcastReceiver;
  /**
   * Receivers match on these exact action strings.
   */
  public static final String ACTION_SERVICE_CORE = "ACTION_SERVICE_CORE";
  public  static final String CANCEL_DELAYED_STOP_SERVICE = "CANCEL_DELAYED_STOP_SERVICE";
  public  static final String DELAYED_STOP_SERVICE = "DELAYED_STOP_SERVICE";
  public static final String WORK_SHIFT_SERVICE = "ACTION_ALARM_WORKSHIFT";
  public  static final String START_SERVICE_CORE = "START_SERVICE_CORE";
  public  static final String STOP_SERVICE_CORE = "STOP_SERVICE_CORE";
  public static final String REFRESH_SERVICE_CORE  = "REFRESH_SERVICE_CORE";
  public static final String SERVICE_CORE_STARTED = "SERVICE_CORE_STARTED";

  public static final String SERVICE_CORE_STOPPED = "SERVICE_CORE_STOPPED";
  /************
   * Create intent filter for given action.
   * @param action
   */
  public LocalBroadcastHelper(final String action){
    RETURN_ACTION = action;
    intentFilter = new IntentFilter(action);
  }
  /*****
   * Contexts registered for each action.
   */
  final static HashMap<String, HashSet<Context>> registeredActions = new HashMap<String, HashSet<Context>>();
  /*****
   * Registered contexts.
   */
  final static HashSet<Context> registeredContexts = new HashSet<Context>();
  /**********
   * This will register the receiver with the context, once per action
   * @param context
   */
  public void registerReceiver(final Context context){
    //First of all see if we have the action registered.
    HashSet<Context> tmp = null;
    // The map is static and shared by every helper with the same action. It is separate from the
    // map in BroadcastHelper.
    if(registeredActions.get(RETURN_ACTION) == null) {
      tmp = new HashSet<Context>();
      registeredActions.put(RETURN_ACTION, tmp);
    }
    // Now see if we have this context added to this action
    tmp = registeredActions.get(RETURN_ACTION);
    // If we found the context here, it is already registered.
    HashSet<Context> newSet = tmp;
    // A context already in the set is skipped, so each context is registered at most once per
    // action, whichever helper asks. Local broadcasts never leave this process.
    if(newSet.contains(context)==false) {
      /**************************
       * There is no previous register receiver present. Register this
       * here.
       */
      LocalBroadcastManager.getInstance(context).
              registerReceiver(this.broadcastReceiver, this.intentFilter);
      //Register this receiver now.
      tmp.add(context);
    }
  }
  /****
   *  This will unregister the context to the action already registered.
   * @param context
   */
  public void unregisterReceiver(final Context context){
    //First check if we have any registered action present there,
    if(registeredActions.containsKey(RETURN_ACTION)) {
      // A context not registered for this action is ignored, so a second call for the same context
      // has no effect.
      HashSet<Context> newSet = (registeredActions.get(RETURN_ACTION));
      if (newSet.contains(context) == true) {
        //unregister the receiver for this action.

        LocalBroadcastManager.getInstance(context).
                unregisterReceiver(this.broadcastReceiver);
        //Also remove the context here.
        newSet.remove(context);
      }
    }
  }
  /****
   * Register the broadcast receiver
   * @param broadcastReceiver
   * @return
   */
  public LocalBroadcastHelper setReceiverHandler(final BroadcastReceiver broadcastReceiver){
    // Must be set before registerReceiver. Returning this lets the two calls be chained.
    this.broadcastReceiver = broadcastReceiver;
    return this;
  }
  /**
   * Delivered only to receivers registered through LocalBroadcastManager in this process, not to
   * receivers registered with the context.
   */
  public static void sendBroadcast(Context context, Intent intent){
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
  /**
   * The intent carries only the action and no extras, so receivers get no data from it.
   */
  public static void sendBroadcast(Context context, String action){
    Intent intent = new Intent();
    intent.setAction(action);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

  }
  /****
   * Clear this helper's action here
   */

  public void clear(){
    // Unregisters this helper's receiver from its action's contexts and removes that action from
    // the shared map.
    for(final String action: registeredActions.keySet()){
      HashSet<Context> contexts = registeredActions.get(action);
      if(contexts == null || !action.equals(RETURN_ACTION))
        continue;
      //All the context should have receiver registered now. Call the unregister to all of them here.
      for(final Context context :contexts){
        if(context == null){
          continue;
        }
        LocalBroadcastManager.getInstance(context).
                unregisterReceiver(this.broadcastReceiver);
      }
      contexts.clear();
    }
    //Now remove this action
    registeredActions.remove(RETURN_ACTION);
  }
}
