/*
 * Builds a two-level list that shows the sync state of a task's records: progressions, extensions,
 * attachments, parts, closure progressions, closure attributes and work hours. Each group is
 * chosen by comparing its header text with a localized string. Each child row then reads the
 * matching list at its child position. A row shows one of three indicators: a status view, a
 * synced image, or an unsynced image that shows an error alert when tapped. The choice depends on
 * the record's sync status, its error, network availability and the activity's retry menu state.
 * Two fields carry state across getChildView calls, so results depend on the order rows are drawn:
 * a sticky error flag, and the close-screen flag that ends the activity after the last synced
 * closure row.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskProgressionStatusActivity;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.templatelibrary.to.TemplateDataInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class TaskProgressionStatusArrayAdapter extends BaseExpandableListAdapter {

	/**
	 * Supplies strings, resources, the retry menu state and finish(), and serves as the context
	 * for inflation and dialogs.
	 */
	private TaskProgressionStatusActivity context;
	
	/**
	 * getChildView compares each title against localized strings, so a title must equal one of
	 * them exactly for its rows to get any sync indicator.
	 */
	private List<String> _listDataHeader; // header titles
	// child data in format of header title, child title
	HashMap<String, List<String>> _listDataChild;
	Task task;
	
	/**
	 * Parallel to the children of the task progressions group: child position n of that group
	 * shows entry n of this list.
	 */
	List<TaskProgression> taskProgressionList = null;
	List<TaskProgression> taskCloseProgressionList = null;
	/**
	 * Each of these lists backs one group by child position, except partsList, whose first entry
	 * sets the state of every parts row.
	 */
	List<FileUpload> fileUploadList = null;
	List<PartsTaskCatalog> partsList = null;
	List<TaskExtention> taskExtentionList = null;
	List<TemplateDataInfo> templateDataInfoList = null;
	/**
	 * An unsynced progression or closure row whose error is in this list sets
	 * taskProgressionError.
	 */
	List<String> taskProgressionResetErrorCodes = null;
	
	/**
	 * Set once an unsynced progression or closure row carries a reset error code. After that,
	 * unsynced progression, attachment, parts and closure rows drawn later show the unsynced image
	 * without checking network or retry state. Nothing in this class sets it back to false.
	 */
	boolean taskProgressionError = false;
	
	/**
	 * Cleared after the last synced closure row is drawn, so the activity is finished only once.
	 */
	boolean fromCloseScreen = false;
	
	/**
	 * Used only by the Date overload of gMTtoLocal, which resets its time zone on each call.
	 */
	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Locale-aware date and time formats taken from the device settings in the constructor; every
	 * timestamp in the rows is printed with them.
	 */
	DateFormat dateFormat = null;
	DateFormat timeFormat = null;
	
	/**
	 * Keeps references to the given lists rather than copies, so later changes the caller makes
	 * show up on the next redraw.
	 */
	public TaskProgressionStatusArrayAdapter(TaskProgressionStatusActivity context,
			List<String> listDataHeader, HashMap<String, List<String>> listChildData, 
			Task task,List<TaskProgression> taskProgressionList, List<TaskProgression> taskCloseProgressionList, List<FileUpload> fileUploadList,
			List<PartsTaskCatalog> partsList, List<String> taskProgressionResetErrorCodes, boolean fromCloseScreen, List<TaskExtention> taskExtentionList, List<TemplateDataInfo> templateDataInfoList) {
		this.context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		this.task = task;
		
		this.taskProgressionList = taskProgressionList;
		this.taskCloseProgressionList = taskCloseProgressionList;
		this.fileUploadList = fileUploadList;
		this.partsList = partsList;	
		this.taskExtentionList  = taskExtentionList;
		this.templateDataInfoList = templateDataInfoList;
		this.taskProgressionResetErrorCodes = taskProgressionResetErrorCodes;
		
        this.fromCloseScreen = fromCloseScreen;
        
    	dateFormat = android.text.format.DateFormat.getDateFormat(context);
    	timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Looks up the child titles by header title; a header with no list in the map leads to a
		// NullPointerException here.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain child positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// Only the label comes from this text; the record whose state is drawn comes from the
		// group's own list at the same position.
		final String childText = (String) getChild(groupPosition, childPosition);

		View rowView;
		
		// Rows are recycled, so any visibility, text or listener that a branch below does not set
		// keeps the value from the row drawn there before.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.task_progression_status_layout, parent,
					false);
		} else {
			rowView = convertView;
		}
		
		TextView txtListChild = (TextView) rowView.findViewById(R.id.taskProgressionTextView);		
		TextView date = (TextView) rowView.findViewById(R.id.taskProgressionDateTime);

		final View status = rowView.findViewById(R.id.taskProgressionStatus);
		final ImageView syncProgressionImage = (ImageView)rowView.findViewById(R.id.taskProgressionSyncImage);
		final ImageView unSyncProgressionImage = (ImageView)rowView.findViewById(R.id.taskProgressionUnSyncImage);
		// Clears a click handler left by a recycled row; only branches that have an error attach a
		// new one.
		unSyncProgressionImage.setOnClickListener(null);

		txtListChild.setText(childText);

		// Read once per row and shared by every branch below.
		boolean isConnected = ServiceHelper.isInternetConnectionAvailable();			
		
		// A header that matches none of these strings gets only its child title set.
		if ( context.getString(R.string.taskprogressions).equals(_listDataHeader.get(groupPosition))) {
			// A null or empty list leaves the recycled row's indicators as they were.
			if(taskProgressionList!=null && taskProgressionList.size()>0){
				final TaskProgression taskProgression  = taskProgressionList.get(childPosition);
				
				date.setVisibility(View.VISIBLE);
				
				date.setText(convertSecondsToDate(taskProgression.getProgressionTime()));
				
				// Status 0 is handled as unsynced and 1 as synced; any other value changes no
				// indicator.
				if(taskProgression.getSyncStatus() == 0){					
					if(!taskProgressionError){
						if(taskProgression.getError()!=null){
							
							// A matching code sets the sticky flag, so unsynced rows of the
							// flag-checking groups that are drawn later skip their own checks.
							if(taskProgressionResetErrorCodes.contains(taskProgression.getError())){
								taskProgressionError = true;
							}
							
							unSyncProgressionImage.setVisibility(View.VISIBLE);
							syncProgressionImage.setVisibility(View.GONE);
							status.setVisibility(View.GONE);
							System.out.println("taskProgression.getError() " + taskProgression.getError());
		                    try {
		                    	
		                    	// The error code is used as a string resource name. getIdentifier
		                    	// returns 0 when no such resource exists, and getString(0) throws.
		                    	// The catch then shows the raw error code instead.
		                    	int resID = context.getResources().getIdentifier(taskProgression.getError(), "string", context.getPackageName());
		                    	final String errorText = context.getString(resID);
		                    	if(errorText!=null)
		                    	{
			                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
			            			     public void onClick(View v) {
			            			    	 ExceptionUtil.showErrorAlert(context, errorText);
			            			     }
			            			});
		                    	}
		                    } catch (Exception e) {
		                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
		            			     public void onClick(View v) {
		            			    	 ExceptionUtil.showErrorAlert(context, taskProgression.getError());
		            			     }
		            			});
		                    }
						}
						else{
							// Without an error, being offline shows the unsynced image. Online,
							// the unsynced image shows only while the activity's retry menu item
							// is visible; otherwise the status view shows.
							if(!isConnected){								
								status.setVisibility(View.GONE);
								unSyncProgressionImage.setVisibility(View.VISIBLE);
								syncProgressionImage.setVisibility(View.GONE);
							}
							else{
								if(context.getRetryMenuItemVisibility()){
									status.setVisibility(View.GONE);
									unSyncProgressionImage.setVisibility(View.VISIBLE);
									syncProgressionImage.setVisibility(View.GONE);
								}
								else{
									status.setVisibility(View.VISIBLE);
									unSyncProgressionImage.setVisibility(View.GONE);
									syncProgressionImage.setVisibility(View.GONE);
								}								
							}
						}						
					}
					else{
						// Once the flag is set, the row shows the unsynced image and still
						// attaches an error alert, mapping the code to a string resource as above.
						status.setVisibility(View.GONE);
						unSyncProgressionImage.setVisibility(View.VISIBLE);
						syncProgressionImage.setVisibility(View.GONE);
						if(taskProgression.getError()!=null){
							
	                    	int resID;
							try {
								resID = context.getResources().getIdentifier(taskProgression.getError(), "string", context.getPackageName());
								final String errorText = context.getString(resID);
		                    	if(errorText!=null)
		                    	{
			                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
			            			     public void onClick(View v) {
			            			    	 ExceptionUtil.showErrorAlert(context, errorText);
			            			     }
			            			});
		                    	}
							} catch (Exception e) {
		                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
		            			     public void onClick(View v) {
		            			    	 ExceptionUtil.showErrorAlert(context, taskProgression.getError());
		            			     }
		            			});
							}	                    	
						}
					}
				}else if(taskProgression.getSyncStatus() == 1){
					syncProgressionImage.setVisibility(View.VISIBLE);
					status.setVisibility(View.GONE);
					unSyncProgressionImage.setVisibility(View.GONE);
				}				
			}			
		} else if (context.getString(R.string.taskextention_times).equals(_listDataHeader.get(groupPosition))) {
			if(taskExtentionList!=null && taskExtentionList.size()>0){
				final TaskExtention taskExtention  = taskExtentionList.get(childPosition);
				
				date.setVisibility(View.VISIBLE);
				
				try {
					// The data type chooses which JSON field holds the time. The ETA and
					// completion-time updates store UTC text under params; any other type stores
					// epoch seconds.
					if(taskExtention.getDataType().equalsIgnoreCase("updateTaskETA")){
						JSONObject extObj = new JSONObject(taskExtention.getData());
						JSONObject paramsObj = extObj.getJSONObject("params");
						String arrivalTime = (String)paramsObj.get("estimatedArrivalTime");
						// The text is parsed as UTC and printed in the device zone; for example,
						// 12:00:00 UTC shows one hour later in a zone one hour ahead of UTC.
						date.setText(dateFormat.format(gMTtoLocal(arrivalTime)) + " " + timeFormat.format(gMTtoLocal(arrivalTime)));	
					}else if(taskExtention.getDataType().equalsIgnoreCase("updateExecutingTaskECTAndPropagate")){
						JSONObject extObj = new JSONObject(taskExtention.getData());
						JSONObject paramsObj = extObj.getJSONObject("params");
						String arrivalTime = (String)paramsObj.get("expectedCompletionTime");
						date.setText(dateFormat.format(gMTtoLocal(arrivalTime)) + " " + timeFormat.format(gMTtoLocal(arrivalTime)));	
					}
					else{
						JSONObject extObj = new JSONObject(taskExtention.getData());
						JSONObject paramsObj = extObj.getJSONObject("params");
						// String.valueOf accepts the value whether the JSON holds it as a number
						// or as text; parseLong then needs plain digits.
						String serviceRestoreTimeInEpochSeconds = String.valueOf(paramsObj.get("serviceRestoreTimeInEpochSeconds"));
						// Converts epoch seconds to milliseconds: 90 becomes 90,000 ms after the
						// epoch. The operand is a long, so the product is computed in long.
						Date restorationDate = new Date(Long.parseLong(serviceRestoreTimeInEpochSeconds) * 1000);
						date.setText(dateFormat.format(restorationDate) + " " + timeFormat.format(restorationDate));		
					}
				
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
				
				// Extensions treat every nonzero status as synced. When unsynced, they show the
				// unsynced image regardless of network, retry state or the sticky flag.
				if(taskExtention.getSyncStatus() == 0){								
					unSyncProgressionImage.setVisibility(View.VISIBLE);
					syncProgressionImage.setVisibility(View.GONE);
					status.setVisibility(View.GONE);
				
					if(taskExtention.getError()!=null){
                    	// Shows the raw error text, with no resource lookup.
                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
            			     public void onClick(View v) {
            			    	 ExceptionUtil.showErrorAlert(context, taskExtention.getError());
            			     }
            			});                    	
					}
				}else {
					syncProgressionImage.setVisibility(View.VISIBLE);
					status.setVisibility(View.GONE);
					unSyncProgressionImage.setVisibility(View.GONE);
				}				
			}			
		}
		
		else if (context.getString(R.string.attachments_forms_photos).equals(_listDataHeader.get(groupPosition))) {
			if(fileUploadList!=null && fileUploadList.size()>0){
				final FileUpload fileUpload  = fileUploadList.get(childPosition);
				
				// The date view is hidden unless the file name lacks ".jpg", in which case it
				// shows the name: "notes.pdf" is shown, "site.jpg" is not.
				date.setVisibility(View.GONE);			
				
				if(!fileUpload.getFileName().contains(".jpg")){
					date.setVisibility(View.VISIBLE);	
					date.setText(fileUpload.getFileName());
				}	
				
				// Same decision as for progressions, except the stored error is shown as is and
				// never sets the sticky flag.
				if(fileUpload.getSyncStatus() == 0){
					if(!taskProgressionError){
						if(fileUpload.getError()!=null){
							unSyncProgressionImage.setVisibility(View.VISIBLE);
							syncProgressionImage.setVisibility(View.GONE);
							status.setVisibility(View.GONE);					
		                    	
		                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
		            			     public void onClick(View v) {
		            			    	 ExceptionUtil.showErrorAlert(context, fileUpload.getError() );
		            			     }
		            			});                    	
							
						}else{
							if(!isConnected){								
								status.setVisibility(View.GONE);
								unSyncProgressionImage.setVisibility(View.VISIBLE);
								syncProgressionImage.setVisibility(View.GONE);
							}
							else{
								if(context.getRetryMenuItemVisibility()){
									status.setVisibility(View.GONE);
									unSyncProgressionImage.setVisibility(View.VISIBLE);
									syncProgressionImage.setVisibility(View.GONE);
								}
								else{
									status.setVisibility(View.VISIBLE);
									unSyncProgressionImage.setVisibility(View.GONE);
									syncProgressionImage.setVisibility(View.GONE);
								}								
							}
						}						
					}
					else{
						status.setVisibility(View.GONE);
						unSyncProgressionImage.setVisibility(View.VISIBLE);
						syncProgressionImage.setVisibility(View.GONE);
					}
				}else if(fileUpload.getSyncStatus() == 1){
					syncProgressionImage.setVisibility(View.VISIBLE);
					status.setVisibility(View.GONE);
					unSyncProgressionImage.setVisibility(View.GONE);
				}				
			}		
			
		} else if (context.getString(R.string.parts).equals(_listDataHeader.get(groupPosition))) {
			
			if(partsList!=null && partsList.size()>0){
				
				date.setVisibility(View.VISIBLE);	
				
				date.setText("");
				// Every parts row takes its state from the first catalog entry, so all parts rows
				// show the same indicator under cleared date text.
				final PartsTaskCatalog partsCatalog  = partsList.get(0);
				
				// Same sync, error, network and retry decision as for attachments, read through
				// getSyncstatus.
				if(partsCatalog.getSyncstatus() == 0){
					if(!taskProgressionError){
						if(partsCatalog.getError()!=null){
																	
							unSyncProgressionImage.setVisibility(View.VISIBLE);							
							syncProgressionImage.setVisibility(View.GONE);
							status.setVisibility(View.GONE);
														
	                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
	            			     public void onClick(View v) {
	            			    	 ExceptionUtil.showErrorAlert(context, partsCatalog.getError());
	            			     }
	            			});                    	
							
						}else{
							if(!isConnected){								
								status.setVisibility(View.GONE);
								unSyncProgressionImage.setVisibility(View.VISIBLE);
								syncProgressionImage.setVisibility(View.GONE);
							}
							else{
								if(context.getRetryMenuItemVisibility()){
									status.setVisibility(View.GONE);
									unSyncProgressionImage.setVisibility(View.VISIBLE);
									syncProgressionImage.setVisibility(View.GONE);
								}
								else{
									status.setVisibility(View.VISIBLE);
									unSyncProgressionImage.setVisibility(View.GONE);
									syncProgressionImage.setVisibility(View.GONE);
								}								
							}
						}						
					}
					else{
						status.setVisibility(View.GONE);
						unSyncProgressionImage.setVisibility(View.VISIBLE);
						syncProgressionImage.setVisibility(View.GONE);
					}
				}else if(partsCatalog.getSyncstatus() == 1){
					syncProgressionImage.setVisibility(View.VISIBLE);
					status.setVisibility(View.GONE);
					unSyncProgressionImage.setVisibility(View.GONE);
				}		
				
			}			
		}
		
		else if (context.getString(R.string.closure).equals(_listDataHeader.get(groupPosition))) {
			if(taskCloseProgressionList!=null && taskCloseProgressionList.size()>0){
				// Closure progressions follow the same decision as task progressions, including
				// setting the sticky flag, but read their own list.
				final TaskProgression taskProgression  = taskCloseProgressionList.get(childPosition);
				
				date.setVisibility(View.VISIBLE);
				
				date.setText(convertSecondsToDate(taskProgression.getProgressionTime()));
				
				if(taskProgression.getSyncStatus() == 0){
					if(!taskProgressionError){
						if(taskProgression.getError()!=null){
							
							if(taskProgressionResetErrorCodes.contains(taskProgression.getError())){
								taskProgressionError = true;
							}
							
							unSyncProgressionImage.setVisibility(View.VISIBLE);
							syncProgressionImage.setVisibility(View.GONE);
							status.setVisibility(View.GONE);
							System.out.println("taskProgression.getError() " + taskProgression.getError());
		                    try {
		                    	
		                    	int resID = context.getResources().getIdentifier(taskProgression.getError(), "string", context.getPackageName());
		                    	final String errorText = context.getString(resID);
		                    	if(errorText!=null)
		                    	{
			                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
			            			     public void onClick(View v) {
			            			    	 ExceptionUtil.showErrorAlert(context, errorText);
			            			     }
			            			});
		                    	}
		                    } catch (Exception e) {
		                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
		            			     public void onClick(View v) {
		            			    	 ExceptionUtil.showErrorAlert(context, taskProgression.getError());
		            			     }
		            			});
		                    }
						}
						else{
							if(!isConnected){								
								status.setVisibility(View.GONE);
								unSyncProgressionImage.setVisibility(View.VISIBLE);
								syncProgressionImage.setVisibility(View.GONE);
							}
							else{
								if(context.getRetryMenuItemVisibility()){
									status.setVisibility(View.GONE);
									unSyncProgressionImage.setVisibility(View.VISIBLE);
									syncProgressionImage.setVisibility(View.GONE);
								}
								else{
									status.setVisibility(View.VISIBLE);
									unSyncProgressionImage.setVisibility(View.GONE);
									syncProgressionImage.setVisibility(View.GONE);
								}								
							}
						}						
					}
					else{
						status.setVisibility(View.GONE);
						unSyncProgressionImage.setVisibility(View.VISIBLE);
						syncProgressionImage.setVisibility(View.GONE);
						if(taskProgression.getError()!=null){
							
	                    	int resID;
							try {
								resID = context.getResources().getIdentifier(taskProgression.getError(), "string", context.getPackageName());
								final String errorText = context.getString(resID);
		                    	if(errorText!=null)
		                    	{
			                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
			            			     public void onClick(View v) {
			            			    	 ExceptionUtil.showErrorAlert(context, errorText);
			            			     }
			            			});
		                    	}
							} catch (Exception e) {
		                    	unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
		            			     public void onClick(View v) {
		            			    	 ExceptionUtil.showErrorAlert(context, taskProgression.getError());
		            			     }
		            			});
							}	                    	
						}
					}
				}else if(taskProgression.getSyncStatus() == 1){
					syncProgressionImage.setVisibility(View.VISIBLE);
					status.setVisibility(View.GONE);
					unSyncProgressionImage.setVisibility(View.GONE);	
					// Runs for synced closure rows drawn from the close screen, until the last row
					// ends the activity once: directly if the capability is present, otherwise
					// after the success dialog's OK.
					if(fromCloseScreen){
			        	// Set on every synced closure row drawn from the close screen, before the
			        	// last-row check.
			        	MyTasksActivity.afterClone = true;
			        	if (taskCloseProgressionList.size()-1 == childPosition) {//If last entry in the closure progressions
			        		// Cleared before finishing, so a redraw of the same row cannot show
			        		// the dialog or finish a second time.
			        		fromCloseScreen = false;
			        	
			        		if(!TechAuthorizationUtil.hasCapability("myTasksTaskClosureDisableConfirmationOfTaskClosure")){
					        	// Wraps the activity in the app's dialog style so this alert uses
					        	// that theme.
					        	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.WelvavexDialog));
					        	
					        	
			        			String message = context.getString(R.string.task_closed_successfully);
			        			
					        	builder.setMessage(message).setTitle(R.string.success);
	
					        	builder.setPositiveButton(context.getString(R.string.Ok),
					        			new DialogInterface.OnClickListener() {
					        		public void onClick(DialogInterface dialog, int which) {
					        			dialog.dismiss();
									    										    										    	
										context.finish();
					        		}
								}).show();
			        		}
			        		else{
			        			context.finish();
			        		}			        			        		
					     }
					}
				}				
			}			
		}		
		else if (context.getString(R.string.closureattributes).equals(_listDataHeader.get(groupPosition))) {
			if(templateDataInfoList!=null && templateDataInfoList.size()>0){
				// Closure attributes show their sync time from epoch seconds. Status 0 shows the
				// status view and any other value the synced image, with no error listener
				// attached.
				final TemplateDataInfo closureAttributes  = templateDataInfoList.get(childPosition);
				
				date.setVisibility(View.VISIBLE);				 
					
				date.setText(convertSecondsToDate(closureAttributes.getSyncTime()));
				
				if(closureAttributes.getSyncStatus() == 0){
					status.setVisibility(View.VISIBLE);
					syncProgressionImage.setVisibility(View.GONE);
					unSyncProgressionImage.setVisibility(View.GONE);					
				}else{
					syncProgressionImage.setVisibility(View.VISIBLE);
					status.setVisibility(View.GONE);
					unSyncProgressionImage.setVisibility(View.GONE);	
				}
						
				// Applied after the first choice, so being offline turns an unsynced row's status
				// view into the unsynced image.
				if(!isConnected && closureAttributes.getSyncStatus() == 0){
					status.setVisibility(View.GONE);
					unSyncProgressionImage.setVisibility(View.VISIBLE);
					syncProgressionImage.setVisibility(View.GONE);
					
				}			
			}			
		}
		
		else if (context.getString(R.string.work_hours).equals(_listDataHeader.get(groupPosition))) {
			// Work-hours state lives on the task's meta info rather than in a list, so every child
			// of this group shows the same state.
			if(task.getMetaInfo()!=null){
				
				// A status of -1 sets no indicator, so the row keeps whatever the recycled view
				// showed.
				if(task.getMetaInfo().getTaskHoursSyncStatus() != -1){
					
					// A sync date that contains a comma is not shown; otherwise it is read as UTC
					// text and shown in local date and time.
					if (task.getMetaInfo().getTaskHourSyncDate() != null
							&& task.getMetaInfo().getTaskHourSyncDate() != null
							&& !task.getMetaInfo().getTaskHourSyncDate().contains(",")) {
						
						date.setVisibility(View.VISIBLE);
						date.setText(dateFormat.format(gMTtoLocal(task.getMetaInfo().getTaskHourSyncDate())) + " " + timeFormat.format(gMTtoLocal(task.getMetaInfo().getTaskHourSyncDate())));
					}

					if (task.getMetaInfo().getTaskHoursSyncStatus() == 0) {
						status.setVisibility(View.VISIBLE);
						syncProgressionImage.setVisibility(View.GONE);
						unSyncProgressionImage.setVisibility(View.GONE);
					} else {
						syncProgressionImage.setVisibility(View.VISIBLE);
						status.setVisibility(View.GONE);
						unSyncProgressionImage.setVisibility(View.GONE);
					}
					
					
					
					// An error on an unsynced entry switches to the unsynced image, and tapping it
					// shows the message; the offline check below keeps that image.
					if(task.getMetaInfo().getTaskHoursSyncStatus() == 0 && task.getMetaInfo().getTaskHoursSyncErrorMessage() != null){		
						syncProgressionImage.setVisibility(View.GONE);
						status.setVisibility(View.GONE);
						unSyncProgressionImage.setVisibility(View.VISIBLE);
						
						unSyncProgressionImage.setOnClickListener(new View.OnClickListener() {
						     public void onClick(View v) {
						    	 // Reads the message at tap time, so it shows the value current at
						    	 // the tap rather than when the row was drawn.
						    	 ExceptionUtil.showErrorAlert(context, task.getMetaInfo().getTaskHoursSyncErrorMessage());
						     }
						});
					}
					
					if (!isConnected && task.getMetaInfo().getTaskHoursSyncStatus() == 0) {
						status.setVisibility(View.GONE);
						unSyncProgressionImage.setVisibility(View.VISIBLE);
						syncProgressionImage.setVisibility(View.GONE);

					}
					
				}
				
			}
		}
		
		return rowView;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" text as UTC and returns that instant, or null after printing
	 * the trace when the text does not match. It uses its own formatter so the UTC zone does not
	 * touch the shared one.
	 */
	private Date gMTtoLocal(String date) {	
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = null;
		try {
			d = simpleDateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	/**
	 * Prints an instant as "yyyy-MM-dd HH:mm:ss" in the device's current default zone, resetting
	 * the shared formatter's zone before each use.
	 */
	private String gMTtoLocal(Date date){
		dateFormatter.setTimeZone(TimeZone.getDefault());
		return dateFormatter.format(date);
	}
	
	/**
	 * Turns epoch seconds into the locale date and time joined by a space; 90 seconds becomes a
	 * Date 90,000 ms after the epoch.
	 */
	private String convertSecondsToDate(long seconds){
		
		Date restorationDate = new Date(seconds * 1000);			
		StringBuilder sb = new StringBuilder(dateFormat.format(restorationDate)).append(" ").append(timeFormat.format(restorationDate));
		
		return sb.toString();
	}
	

	@Override
	public int getChildrenCount(int groupPosition) {
		// Child counts come from the title map, so each list read by position in getChildView must
		// hold at least this many entries, or its get throws.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates with no parent, so the layout parameters on list_group's root are not
			// applied.
			convertView = infalInflater.inflate(R.layout.list_group, null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.partListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);

		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		// Expands the group every time its header is drawn, so a collapsed group opens again on
		// the next draw. The cast requires the parent to be an ExpandableListView.
		mExpandableListView.expandGroup(groupPosition);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report as selectable; taps on the unsynced image are handled by the listener
		// set on it in getChildView.
		return true;
	}
	

}
