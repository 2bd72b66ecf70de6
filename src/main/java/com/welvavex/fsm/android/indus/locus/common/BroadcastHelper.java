package com.welvavex.fsm.android.indus.locus.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.HashSet;

/***************
 *    This class will register the broadcast receiver with the context
 * passed
 *
 * */
public class BroadcastHelper {
  /**
   * Optional: skip
   */
  private final String RETURN_ACTION;
  private final IntentFilter intentFilter;
  private BroadcastReceiver broadcastReceiver;
  /**
   * Contexts this helper's own receiver is registered with.
   */
  private final HashSet<Context> registeredContexts = new HashSet<Context>();
  public static final String GLOBAL_ACTION_SERVICE_CORE = "com.locus.GLOBAL_ACTION_SERVICE_CORE";

  /************
   * Create intent filter for given action.
   * @param action
   */
  public BroadcastHelper(final String action){
    RETURN_ACTION = action;
    intentFilter = new IntentFilter(action);
  }
  /*****
   * Contexts registered for each action.
   */
  final static HashMap<String, HashSet<Context>> registeredActions = new HashMap<String, HashSet<Context>>();

  /**********
   * This will register the receiver with the context, once per action
   * @param context
   */
  public void registerReceiver(final Context context){
    //First of all see if we have the action registered.
    HashSet<Context> tmp = null;
    // The map is static and keyed only by action, so every helper built with the same action
    // shares one context set.
    if(registeredActions.get(RETURN_ACTION) == null) {
      tmp = new HashSet<Context>();
      registeredActions.put(RETURN_ACTION, tmp);
    }
    // Now see if we have this context added to this action
    tmp = registeredActions.get(RETURN_ACTION);
    // If we found the context here, it is already registered.
    HashSet<Context> newSet = tmp;
    // A context already in the set is skipped, so a second helper with the same action never
    // registers its own receiver there. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
    // out.
    if(newSet.contains(context)==false) {
      /**************************
       * There is no previous register receiver present. Register this
       * here.
       */
      context.registerReceiver(this.broadcastReceiver,
          this.intentFilter, Context.RECEIVER_NOT_EXPORTED);
      //Register this receiver now.
      tmp.add(context);
      registeredContexts.add(context);
    }
  }
  /****
   *  This will unregister the context to the action already registered.
   * @param context
   */
  public void unregisterReceiver(final Context context){
    //First check if we have any registered action present there,
    if(registeredActions.containsKey(RETURN_ACTION)) {
      HashSet<Context> newSet = (registeredActions.get(RETURN_ACTION));
      if (newSet.contains(context) == true && registeredContexts.remove(context)) {
        //unregister the receiver for this action.
        context.unregisterReceiver(this.broadcastReceiver);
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
  public BroadcastHelper setReceiverHandler(final BroadcastReceiver broadcastReceiver){
    // Must be called before registerReceiver and unregisterReceiver, since both pass this field to
    // the context.
    this.broadcastReceiver = broadcastReceiver;
    return this;
  }
  /****
   * Clear all the action here
   */

  public void clear(){
    // Unregisters this helper's receiver from the contexts it was registered with, then removes
    // its action from the shared map.
    for(final String action: registeredActions.keySet()){
      HashSet<Context> contexts = registeredActions.get(action);
      if(contexts == null || !action.equals(RETURN_ACTION))
        continue;
      //All the context should have receiver registered now. Call the unregister to all of them here.
      for(final Context context :contexts){
        if(context == null){
          continue;
        }
        if(registeredContexts.remove(context))
          context.unregisterReceiver(broadcastReceiver);
      }
      contexts.clear();
    }
    //Now remove this action
    registeredActions.remove(RETURN_ACTION);
  }
}
