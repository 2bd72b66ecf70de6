package com.welvavex.fsm.fieldmaster.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.android.indus.locus.common.LocalBroadcastHelper;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.asynchtask.IncompleteReasonsStaleHelper;
import com.welvavex.fsm.fieldmaster.asynchtask.SLAReasonsStaleHelper;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskSubTypeStaleHelper;
import com.welvavex.fsm.fieldmaster.common.AuthHandler;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.PermissionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.fragment.LoneWorkerFragment;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.auth.DelegateAuthAPI;
import com.welvavex.fsm.fieldmaster.service.common.FMAccountManager;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.DelegateEmployeeAPI;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.landmark.DelegateLandmarkAPI;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity implements AuthHandler {

    /**
     * Preference key that postLogin sets to true in the obscured default preferences once a login
     * has succeeded.
     */
    public static final String IS_LOGGED_IN = "IS_LOGGED_IN";
    /**
     * Broadcast action handed to DelegateAuthAPI and DelegateEmployeeAPI so that their replies
     * match mFilter and reach mBroadcastReceiver; changing it on one side alone stops the login
     * chain.
     */
    private final static String RETURN_ACTION = "com.welvavex.authentication.ActionResult";
    public static final String AUTH_TKT = "AUTH_TKT";
    public static final String DRIVER_PIN = "DRIVER_PIN";
    /**
     * Key under which the employee's device id is stored as a long, in both the employee-details
     * and the session-validation branches of the receiver.
     */
    public static final String DEVICE_ID = "DEVICE_ID";
    /**
     * Created anew on each successful authentication reply; onStop calls unRegister on it when one
     * exists, so it stays null until the first authentication succeeds.
     */
    TechAuthorizationUtil authorizationUtil;
    Toolbar toolBar;
    /**
     * Base URLs for the server regions; the region dialogs copy some of them into the HOSTNAME
     * preference, which decides where the other screens send their requests.
     */
    private String nagm_production="https://www.fsm-host.example";
    private String eugm_production="https://eugm.fsm-host.example";
    private String eugm_release_host="https://eugmrel.fsm-host.example";
    private String nagm_release_host="https://release.fsm-host.example";
    private String vg2_external_host="https://203.0.113.20";
    private String vg2_external_tomee="https://fmt-vg2.fsm-cloud.example";
    private String vg4_external_host="https://203.0.113.92";
    private String nagm_production2="https://www2.fsm-host.example";
    private String nagm_release_host2="https://na-rel-www2.fsm-host.example";
    private String staging="https://eu-staging.fsm-host.example";
    private String gq3="https://gq3.fsm-host.example";
    private String gq1="https://gq1.fsm-host.example";
    private String gd1 ="https://gd1.fsm-host.example";
    private String gd2="https://gd2.fsm-host.example";
    /**
     * These four values are written as TID_HOSTNAME next to HOSTNAME by the region dialogs: the
     * production one for every standard region, the release and QA ones for the test regions.
     */
    private String nagm_production_tid ="https://api.fsm-api.example/t/fsm-api.example/gm";
    private String eugm_production_tid ="https://api.fsm-api.example/t/fsm-api.example/gm/eu";
    private String nagm_release_tid="https://api-stg.fsm-api.example/t/fsm-api.example/gm";
    private String nagm_qa_tid="https://api-stg.fsm-api.example/t/fsm-api.example/gm/qa";
    private TextInputLayout usernameWrapper, passwordWrapper;
    private TextView versionLabel;
    private ImageView logoImageView = null;
    private ImageView iv_welvavex_logo = null;
    /**
     * Holds whichever region dialog, standard or QA, was created last; each new dialog replaces
     * the reference.
     */
    AlertDialog regionDialog = null;
    /**
     * Counts taps on the app logo; the seventh tap opens the QA region dialog and sets it back to
     * zero.
     */
    int logoImageClick = 0;
    /**
     * Counts taps on the company logo; the seventh tap opens the custom host dialog and sets it
     * back to zero.
     */
    int customLogoImageClick = 0;

    // UI references.
    private EditText mUsernameView;
    private TextInputEditText mPasswordView;
    private View mProgressFormView;
    /**
     * Holds the extra value at first, then the value that handleLogin was last called with;
     * clearPrevEmployeeData and the employee branch store it as the logged-in user.
     */
    private String mUsername;
    private String mPassword;
    /**
     * Set from the RESOURCE_ID extra of a successful authentication reply and sent by handleAuth
     * in the employee-details request; it stays 0 until such a reply carries the extra, and keeps
     * its previous value when the extra is missing.
     */
    private long resourceId;
    private TextView region_text,change_regionview,reset_passwordview;

    private ImageView helpImageView;

    /**
     * Matches only RETURN_ACTION, so the receiver sees nothing but replies from the delegates that
     * were given that action.
     */
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    /**
     * Flipped each time the icon at the end of the password field is tapped; the touch handler
     * picks the transformation method and the icon from its current value.
     */
    boolean passwordVisible = false;
    private View mRegionLayout;
    /**
     * Intent extras that let a caller pass credentials; when both are present onCreate fills the
     * form and starts a login without validating the fields.
     */
    public static final String EXTRA_USERNAME = "com.welvavex.fsm.techapp.extra.USERNAME";
    public static final String EXTRA_PASSWORD = "com.welvavex.fsm.techapp.extra.PASSWORD";
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Static, so it outlives a recreated instance; onRestoreInstanceState uses it to show the
     * spinner again when a login was running before recreation. handleLogin sets it and postLogin
     * clears it.
     */
    private static boolean isProgressBarShowing = false;
    /* True from the start of a login until postLogin or onStop, while its answer can arrive. */
    private boolean isLoginRunning = false;
    /**
     * Receives the delegates' replies on the main thread; METHOD_EXTRA picks the branch, and every
     * branch except the successful authentication ends the login through postLogin.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // getExtras is used without a null check, so every reply on this action must carry a
            // bundle; a method code that no case matches is ignored and leaves the spinner
            // showing.
            int method = intent.getExtras().getInt(
                    "METHOD_EXTRA");
            // Three known server messages are swapped for localized strings, compared without
            // regard to case; any other message passes through unchanged, and null means the call
            // succeeded.
            String errorString = (String) intent.getExtras().get("EXCEPTION_RESULT_EXTRA");
            if (errorString != null) {
                if (errorString.equalsIgnoreCase("invalid username/password")) {
                errorString = getString(R.string.invalid_usename_password);
            } else if (errorString.equalsIgnoreCase("System error. Try again later")) {
                errorString = getString(R.string.systemerror_trylater);
            } else if (errorString.equalsIgnoreCase("The username or password provided is incorrect")) {
                errorString = getString(R.string.ERR_INVALID_USER_CREDENTIALS);
            }
        }

            // Read for every reply but used only by case 1, which parses it as JSON.
            String loginStatus = intent.getExtras().getString("LOG_IN_STATUS");
            // One obscured editor on the default preferences is shared by both employee branches;
            // their writes become visible only at their commit calls.
            SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            SharedPreferences.Editor editor = prefs.edit();
            switch (method) {
                // settings file created date
                case 72:
                    // The date is stored only when present, so a reply without it keeps the date
                    // saved before; the login then ends with whatever error came with the reply.
                    String createdDate = (String) intent.getExtras().get("FILE_CREATED_DATE");
                    System.out.println("Login Activity :: createdDate after file download from server - " + createdDate);
                    if (createdDate != null)
                        new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("settingsFilePref", Context.MODE_PRIVATE)).edit().putString("SETTINGS_FILE_CREATED_DATE", createdDate).commit();
                    if (errorString != null) {
                        System.out.println("Login Activity :: error string after file download - " + errorString);
                    }
                    // Reads the date back only for the log line; the stored value does not change
                    // the outcome.
                    SharedPreferences pref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("settingsFilePref", Context.MODE_PRIVATE));
                    System.out.println("created date get string - " + pref.getString("SETTINGS_FILE_CREATED_DATE", null));
                    postLogin(errorString);
                    break;
                // user authentication
                case DelegateAuthAPI.BackgroundMethods.AUTHENTICATE_USER:
                    // A success reply moves to the authorization step instead of ending the login;
                    // postLogin is not called here, so the spinner stays until handleAuth or a
                    // later reply ends it.
                    if (errorString == null) {
                        Object obj = intent.getExtras().get("RESOURCE_ID");
                        if (obj != null) {
                            // The extra must be a Long; any other type would throw a
                            // ClassCastException here inside the receiver.
                            resourceId = (Long) obj;
                        }
                        System.out.println("broadcast auth Let us check resource id here:" + resourceId);
                        // A fresh util replaces any earlier one, which is then no longer reachable
                        // by onStop for unRegister.
                        authorizationUtil = new TechAuthorizationUtil(LoginActivity.this);
                        authorizationUtil.requestAuthorisation();
                    } else {
                        postLogin(errorString);
                    }
                    break;
                // employee details
                case DelegateEmployeeAPI.BackgroundMethods.GET_EMPLOYEE_DETAILS:
                    // A null or empty list ends the login with the no-employee code, or with the
                    // reported error when there is one.
                    ArrayList employees = (ArrayList) intent.getExtras().get("EMPLOYEE_LIST");
                    if (employees != null && employees.size() > 0) {
                        // Only the first employee in the list is used; a null first element ends
                        // the login with the no-employee code.
                        Employee employee = (Employee) employees.get(0);
                        if (employee != null) {
                            // The location label is set to the localized "my location" text before
                            // the employee is serialized, so the stored JSON carries that text.
                            employee.setLocationAddress(getString(R.string.myLocation));
                            // The employee is stored as JSON under "Employee", and its resource id
                            // under both "resourceId" and "RESOURCE_ID"; postLogin later reads
                            // "RESOURCE_ID" and "DEVICE_LABEL" from these same preferences.
                            Gson gson = new Gson();
                            editor.putString("Employee", gson.toJson(employee));
                            editor.putLong("resourceId", employee.getResourceId());
                            Log.d("INDUS", "LoginActivity.onReceive::employee.getDeviceId() = [" + employee.getDeviceId() + "]");
                            Log.i("INDUS", "LoginActivity.onReceive::employee.getDeviceLabel() = [" + employee.getDeviceLabel() + "]");
                            editor.putLong(DEVICE_ID, employee.getDeviceId());
                            editor.putString("DEVICE_LABEL", employee.getDeviceLabel());
                            editor.putLong("RESOURCE_ID", employee.getResourceId());
                            editor.putFloat("DEVICE_MILEAGE", employee.getMileage());
                            editor.putString("USERNAME", mUsername);
                            // commit writes synchronously, so the values are on disk before
                            // clearPrevEmployeeData and postLogin read from the preferences.
                            editor.commit();
                            Log.d("INDUS", "LoginActivity.onReceive::employee.getMileage() = [" + employee.getMileage() + "]");
                            // Runs after the new employee is saved; it compares the new resource
                            // id with the one kept from the previous login and clears local data
                            // only when they differ.
                            clearPrevEmployeeData(employee);
                            // These three resets happen only in this branch; the
                            // session-validation branch below stores the same employee fields
                            // without them and without saving USERNAME.
                            TaskSubTypeStaleHelper.resetAllServerCallTime();
                            IncompleteReasonsStaleHelper.resetAllServerCallTime();
                            SLAReasonsStaleHelper.resetAllServerCallTime();
                        } else {
                            errorString = "ERR_NO_EMPLOYEE_ASSIGNED";
                        }
                        // errorString may still hold a message from the reply here, in which case
                        // the employee is stored but postLogin shows the error instead of opening
                        // the main menu.
                        postLogin(errorString);
                    } else {
                        postLogin(errorString != null ? errorString : "ERR_NO_EMPLOYEE_ASSIGNED");
                    }

                    break;
                // user session validation
                case 1:
                    // The status is expected to be a JSON object whose "employeeHandler" member
                    // holds the employee; a missing member or malformed JSON throws and lands in
                    // the catch below.
                    if (loginStatus != null) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            JSONObject logInStatus=new JSONObject(loginStatus);
                            // Gson builds the employee from that member's text; a JSON null member
                            // yields a null employee, which ends the login with the no-employee
                            // code.
                            Employee employee = gson.fromJson(logInStatus.getJSONObject("employeeHandler").toString(), Employee.class);
                            if (employee != null) {
                                employee.setLocationAddress(getString(R.string.myLocation));
                                editor.putString("Employee", gson.toJson(employee));
                                editor.putLong("resourceId", employee.getResourceId());
                                System.out.println("***************LOgon Act ResourceId:**:" + employee.getResourceId());
                                Log.d("INDUS", "LoginActivity.onReceive::employee.getDeviceId() = [" + employee.getDeviceId() + "]");
                                Log.i("INDUS", "LoginActivity.onReceive::employee.getDeviceLabel() = [" + employee.getDeviceLabel() + "]");
                                editor.putLong(DEVICE_ID, employee.getDeviceId());
                                editor.putString("DEVICE_LABEL", employee.getDeviceLabel());
                                editor.putLong("RESOURCE_ID", employee.getResourceId());
                                editor.putFloat("DEVICE_MILEAGE", employee.getMileage());
                                editor.commit();
                                Log.d("INDUS", "LoginActivity.onReceive::employee.getMileage() = [" + employee.getMileage() + "]");
                                clearPrevEmployeeData(employee);
                            } else {
                                errorString = "ERR_NO_EMPLOYEE_ASSIGNED";
                            }
                            postLogin(errorString);
                        } catch (Exception e) {
                            System.out.println("***********INSIDE LOGINACTIVITY BROADCAST RECEIVER**********EXCEPTION****" + e.toString());
                            // Any failure while parsing or storing ends the login with the reply's
                            // own error when there is one, otherwise with the no-employee code.
                            postLogin(errorString != null ? errorString : "ERR_NO_EMPLOYEE_ASSIGNED");
                        }
                    }else{
                        // No status in the reply: the login ends with the reply's error, or
                        // succeeds when there is none.
                        postLogin(errorString);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Read here only to prefill the field when no user was stored; it is read again, together
        // with the password, near the end of this method.
        mUsername = getIntent().getStringExtra(EXTRA_USERNAME);

        mUsernameView = findViewById(R.id.username);
        SharedPreferences sharedPreferences = ApplicationContextProvider.getContext().getSharedPreferences("LoggedInDetails", Context.MODE_PRIVATE);
        SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), sharedPreferences);
        // A user remembered by clearPrevEmployeeData wins over the intent extra; credentials
        // passed in the intent still overwrite the field further down.
        if (prefs.getString("loggedInUser", null) != null) {
            mUsernameView.setText(prefs.getString("loggedInUser", null));
        } else {
            mUsernameView.setText(mUsername);
        }
        logoImageView = (ImageView) findViewById(R.id.iv_welvavex_app_logo);
        iv_welvavex_logo = (ImageView) findViewById(R.id.iv_welvavex_logo);

        mPasswordView = (TextInputEditText) findViewById(R.id.password);
        mProgressFormView = findViewById(R.id.login_status);
        region_text =  findViewById(R.id.region_text);
        helpImageView = findViewById(R.id.help_icon);
        change_regionview =  findViewById(R.id.change_regionview);
        reset_passwordview =  findViewById(R.id.reset_passwordview);
        versionLabel =  findViewById(R.id.versionLabel);
        change_regionview.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        usernameWrapper =  findViewById(R.id.usernameWrapper);
        passwordWrapper =  findViewById(R.id.passwordWrapper);
        // getAppVersion gives the versionName, so a version of 4.1 shows as "v4.1", or just "v"
        // when the package lookup fails.
        versionLabel.setText("v" + getAppVersion());
        usernameWrapper.setHint(getString(R.string.username));
        passwordWrapper.setHint(getString(R.string.password));
        // Both fields get white underlines and white hints, drawn with SRC_ATOP over their
        // background drawables.
        mUsernameView.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        mPasswordView.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        mUsernameView.setHintTextColor(getResources().getColor(R.color.white));
        mPasswordView.setHintTextColor(getResources().getColor(R.color.white));
        // The watcher is attached to the username field, so its errors update while the user types
        // there.
        mUsernameView.addTextChangedListener(new LoginActivity.MyTextWatcher(mUsernameView));
        SharedPreferences region_pref= ApplicationContextProvider.getContext().getSharedPreferences("region_pref", Context.MODE_PRIVATE);
        SharedPreferences region_at_startup= new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), region_pref);
        String region_text_string=region_at_startup.getString("region",null);

        // No stored region means a first start; showRegionAlertDialog then saves Europe at once,
        // so a region exists even if the user only presses OK.
        if(region_text_string==null){
            showRegionAlertDialog();
        }else if(region_text_string.equalsIgnoreCase("Custom")) {
            region_text.setText(getString(R.string.region) + ": " + region_text_string+"(" +
                    region_at_startup.getString("HOSTNAME",null).split("//")[1] + ")");
        }
        else {
            region_text.setText(getString(R.string.region) + ": " + region_text_string);
        }
        // Seven taps on the app logo open the QA region chooser.
        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps one to six do nothing, the seventh opens the dialog and resets the count,
                // so the fourteenth opens it again.
                logoImageClick++;
                if (logoImageClick == 7){
                    showQARegionAlertDialog();
                    logoImageClick = 0;
                }

            }
        });
        // Seven taps on the company logo open the custom host dialog.
        iv_welvavex_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customLogoImageClick++;
                if (customLogoImageClick == 7){
                    showCustomIPDialog();
                    customLogoImageClick = 0;
                }

            }
        });

        // Opens the login help screen; no extras are passed.
        helpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, LoginHelpActivity.class);
                System.out.println("helpimageView clicked - " + intent);
                startActivity(intent);
            }
        });


        mRegionLayout = findViewById(R.id.change_region_layout);
        // Logs an analytics button event and then opens the standard region dialog again, so the
        // user can change a region chosen earlier.
        mRegionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("category", "Login");
                bundle.putString("action", "Button Pressed");
                bundle.putString("label", "Change Region");
                mFirebaseAnalytics.logEvent("button_pressed", bundle);

                showRegionAlertDialog();
            }
        });

        // Opens the password recovery page in a browser, under the host that
        // ServiceHelper.getHostName returns for "json".
        reset_passwordview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(ServiceHelper.getHostName("json")+"/wsclientadmin/authentication/recover"));
                startActivity(intent);
            }
        });


        // Logs an analytics event, validates and starts the login through attemptLogin, then hides
        // the keyboard for both fields.
        Button mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putString("category", "Login");
                bundle.putString("action", "Button Pressed");
                bundle.putString("label", "Login");
                mFirebaseAnalytics.logEvent("button_pressed", bundle);

                attemptLogin(view);
                InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
            }
        });


        // When both fields already hold text, the keyboard is hidden and the fields stop taking
        // focus.
        if (mUsernameView.getText().length() > 0 && mPasswordView.getText().length() > 0) {
            hideSmartKeyboard();
            mUsernameView.setFocusable(false);
            mPasswordView.setFocusable(false);
        }
        // Installs the touch handler that shows or hides the password.
        showPasswordImpl();
        // Both extras are read again here; only when both are non-null does the form get filled
        // and locked and the login start.
        mUsername = getIntent().getStringExtra(EXTRA_USERNAME);
        mPassword = getIntent().getStringExtra(EXTRA_PASSWORD);
        System.out.println("mUsername - " + mUsername);
        // A username and password passed in the intent start a login at once, with no validation.
        // onResume starts no second one for a stored active account while it is running.
        if (mPassword != null && mUsername != null) {
            mUsernameView.setText(mUsername);
            mPasswordView.setText(mPassword);
            mUsernameView.setFocusable(false);
            mPasswordView.setFocusable(false);
            handleLogin(mUsername, mPassword);
        }
    }

    /**
     * Returns the installed versionName, or an empty string when the package manager cannot find
     * this package.
     */
    private String getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo != null ? pInfo.versionName : "";
    }

    private void showPasswordImpl() {
        if (mPasswordView != null && mPasswordView.getText().length() >= 0) {
            // Toggles password visibility when the trailing drawable is tapped.
            mPasswordView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A release counts as a tap on the end icon when its raw X lies within one
                        // icon width of the field's right edge; with the right edge at 1000 and a
                        // 48-wide icon, X of 952 or more toggles. There must be an end drawable,
                        // since index 2 of the compound drawables is read.
                        if (event.getRawX() >= (mPasswordView.getRight() - mPasswordView.getCompoundDrawables()[2].getBounds().width())) {
                            Drawable visible = getResources().getDrawable(R.drawable.visible);
                            Drawable inVisible = getResources().getDrawable(R.drawable.invisible);
                            if (passwordVisible) {
                                mPasswordView.setCompoundDrawablesWithIntrinsicBounds(null, null, visible, null);
                                mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                passwordVisible = false;
                            } else {
                                mPasswordView.setCompoundDrawablesWithIntrinsicBounds(null, null, inVisible, null);
                                mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                passwordVisible = true;
                            }
                            // After swapping the transformation the cursor is put back at the end
                            // of the text and focus returned to the field; returning true consumes
                            // the release so it does not also move the cursor.
                            mPasswordView.setLongClickable(false);
                            int pos = mPasswordView.getText().length();
                            Editable etext = mPasswordView.getText();
                            mPasswordView.requestFocus();
                            Selection.setSelection(etext, pos);
                            return true;
                        }
                    }
                    return false;
                }
            });

        }

    }

    private void showCustomIPDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.WelvavexDialog));
        builder.setTitle("Enter Custom IP/Domain name");

        builder.setCancelable(false);
        SharedPreferences region_pref = ApplicationContextProvider.getContext().getSharedPreferences("region_pref", Context.MODE_PRIVATE);
        SharedPreferences region_at_startup = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), region_pref);
        final EditText input = new EditText(LoginActivity.this);
        input.setBackgroundResource(android.R.drawable.editbox_background);
        // Converts 20 density-independent pixels to pixels, rounding half up; at density 2.0 that
        // is 40.5, cut to 40, so the box is 80 pixels high with 40 pixels of side padding.
        int margin = (int) (20 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
        input.setHeight(2 * margin);
        input.setPadding(margin, 0, margin, 0);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.leftMargin = margin;
        lParams.rightMargin = margin;
        input.setLayoutParams(lParams);
        String region=region_at_startup.getString("region",null);
        // The stored region is read without a null check, so this dialog relies on a region having
        // been saved already; for a custom one it shows the saved host without the scheme.
        if(region.equalsIgnoreCase("Custom")){
            input.setText(region_at_startup.getString("HOSTNAME",null).split("//")[1]);
        }
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String text=input.getEditableText().toString();
                if(text!=null && text.length()>0){
                    SharedPreferences.Editor editor=region_at_startup.edit();
                    editor.putString("region","Custom");
                    editor.putString("HOSTNAME","https://"+text.trim());
                    editor.commit();
                    region_text.setText(getString(R.string.region) + ": " + region_at_startup.getString("region",null)+"(" +
                            text +")");

                }

            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (isProgressBarShowing) {
            showProgress(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the keyboard from whichever view holds focus; getCurrentFocus must return a view when
     * this is called.
     */
    private void hideSmartKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Offers the five localized regions; each choice is saved the moment it is tapped and sets the
     * same production HOSTNAME and TID_HOSTNAME, changing only the stored label.
     */
    private void showRegionAlertDialog() {

        final Resources resources = getResources();
        SharedPreferences region_pref = ApplicationContextProvider.getContext().getSharedPreferences("region_pref", Context.MODE_PRIVATE);
        final SharedPreferences region_at_startup = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), region_pref);
        final String europe = resources.getString(R.string.europe);
        final String middle_east = resources.getString(R.string.middle_east);
        final String africa = resources.getString(R.string.africa);
        final String australia = resources.getString(R.string.australia);
        final String asia_pacific = resources.getString(R.string.asia_pacific);
        final SharedPreferences.Editor editor = region_at_startup.edit();
        final CharSequence[] singleChoiceItems = {europe, middle_east, africa, australia, asia_pacific};
        int itemSelected = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.WelvavexDialog));
        builder.setTitle(resources.getText(R.string.choose_region));
        builder.setCancelable(false);
        // The stored region is compared with the localized labels, so a QA or custom region, or a
        // label stored under another language, matches none of them and leaves the first item
        // preselected.
        String region = region_at_startup.getString("region",null);
            if (region != null) {
                if ((region.equals(europe))) {
                    itemSelected = 0;
                } else if ((region.equals(middle_east))) {
                    itemSelected = 1;
                } else if ((region.equals(africa))) {
                    itemSelected = 2;
                } else if ((region.equals(australia))) {
                    itemSelected = 3;
                } else if ((region.equals(asia_pacific))) {
                    itemSelected = 4;
                }
            } else {
                // No region chosen yet: default to Europe.
                itemSelected = 0;
                editor.putString("region", europe);
                editor.putString("HOSTNAME",eugm_production);
                editor.putString("TID_HOSTNAME",eugm_production_tid);
                editor.commit();
                region_text.setText(getString(R.string.region) + ": " + europe);
            }
            // OK only closes the dialog; the choice was already committed by the single-choice
            // listener, and the dialog cannot be cancelled any other way.
            builder.setPositiveButton(resources.getText(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.setSingleChoiceItems(singleChoiceItems, itemSelected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selectedIndex) {
                    switch (selectedIndex) {
                        case 0:
                            System.out.println("region is ======>>>>>>>" + region);
                            editor.putString("region", europe);
                            editor.putString("HOSTNAME", eugm_production);
                            editor.putString("TID_HOSTNAME", eugm_production_tid);
                            editor.commit();
                            region_text.setText(getString(R.string.region) + ": " + europe);
                            break;
                        case 1:
                            System.out.println("region is ======>>>>>>>" + region);
                            editor.putString("region", middle_east);
                            editor.putString("HOSTNAME", eugm_production);
                            editor.putString("TID_HOSTNAME", eugm_production_tid);
                            editor.commit();
                            region_text.setText(getString(R.string.region) + ": " + middle_east);
                            break;
                        case 2:
                            System.out.println("region is ======>>>>>>>" + region);
                            editor.putString("region", africa);
                            editor.putString("HOSTNAME",eugm_production);
                            editor.putString("TID_HOSTNAME",eugm_production_tid);
                            editor.commit();
                            region_text.setText(getString(R.string.region) + ": " + africa);
                            break;
                        case 3:
                            System.out.println("region is ======>>>>>>>" + region);
                            editor.putString("region", australia);
                            editor.putString("HOSTNAME",eugm_production);
                            editor.putString("TID_HOSTNAME",eugm_production_tid);
                            editor.commit();
                            region_text.setText(getString(R.string.region) + ": " + australia);
                            break;
                        case 4:
                            System.out.println("region is ======>>>>>>>" + region);
                            editor.putString("region", asia_pacific);
                            editor.putString("HOSTNAME",eugm_production);
                            editor.putString("TID_HOSTNAME",eugm_production_tid);
                            editor.commit();
                            region_text.setText(getString(R.string.region) + ": " + asia_pacific);
                            break;
                    }
                }
            });
            regionDialog = builder.create();
            regionDialog.show();
        }


    /**
     * Hidden chooser for three test environments: Staging uses the staging host with the release
     * TID host, GD1 and GQ1 use their own hosts with the QA TID host. The labels written here are
     * fixed English text, not resources.
     */
    private void showQARegionAlertDialog(){
        final Resources resources = getResources();
        SharedPreferences region_pref = ApplicationContextProvider.getContext().getSharedPreferences("region_pref", Context.MODE_PRIVATE);
        final SharedPreferences region_at_startup = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), region_pref);
        final String europe = resources.getString(R.string.europe);
        final SharedPreferences.Editor editor = region_at_startup.edit();

        final CharSequence[] singleChoiceItems = {"Staging", "GD1", "GQ1"};
        int itemSelected = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.WelvavexDialog));
        builder.setTitle(resources.getText(R.string.choose_region));
        builder.setCancelable(false);
        // A stored standard or custom region matches none of the three names and leaves Staging
        // preselected; with no region at all, Europe is saved at once, as in the standard dialog.
        String region = region_at_startup.getString("region",null);
        if (region != null) {
            if ((region.equals("Staging"))) {
                itemSelected = 0;
            }else if((region.equals("GD1"))){
                itemSelected = 1;
            }else if((region.equals("GQ1"))){
                itemSelected = 2;
            }
        } else {
            itemSelected = 0;
            editor.putString("region", europe);
            editor.putString("HOSTNAME",eugm_production);
            editor.putString("TID_HOSTNAME",eugm_production_tid);
            editor.commit();
            region_text.setText(getString(R.string.region) + ": " + europe);
        }
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setSingleChoiceItems(singleChoiceItems, itemSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedIndex) {
                switch (selectedIndex) {
                    case 0:
                        editor.putString("region", "Staging");
                        editor.putString("HOSTNAME",staging);
                        editor.putString("TID_HOSTNAME",nagm_release_tid);
                        editor.commit();
                        region_text.setText("Region: Staging");
                        break;
                    case 1:
                        editor.putString("region", "GD1");
                        editor.putString("HOSTNAME", gd1);
                        editor.putString("TID_HOSTNAME",nagm_qa_tid);
                        editor.commit();
                        region_text.setText("Region: GD1");
                        break;
                    case 2:
                        editor.putString("region", "GQ1");
                        editor.putString("HOSTNAME", gq1);
                        editor.putString("TID_HOSTNAME",nagm_qa_tid);
                        editor.commit();
                        region_text.setText("Region: GQ1");
                        break;

                }
            }
        });
        regionDialog = builder.create();
        regionDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later media-image, media-video and notification permissions replace
            // the storage ones; if any one is missing, the whole list is requested again, on every
            // start until all are granted.
            if (!PermissionUtil.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    !PermissionUtil.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !PermissionUtil.checkPermission(Manifest.permission.CAMERA) ||
                    !PermissionUtil.checkPermission(Manifest.permission.READ_MEDIA_IMAGES) ||
                    !PermissionUtil.checkPermission(Manifest.permission.READ_MEDIA_VIDEO) ||
                    !PermissionUtil.checkPermission(Manifest.permission.READ_PHONE_STATE) ||
                    !PermissionUtil.checkPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.POST_NOTIFICATIONS,
                });
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30 to 32 and older levels ask for the same six permissions, including read and
            // write external storage.
            if (!PermissionUtil.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    !PermissionUtil.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !PermissionUtil.checkPermission(Manifest.permission.CAMERA) ||
                    !PermissionUtil.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    !PermissionUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    !PermissionUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                });
            }
        } else {
            if (!PermissionUtil.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    !PermissionUtil.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    !PermissionUtil.checkPermission(Manifest.permission.CAMERA) ||
                    !PermissionUtil.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    !PermissionUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    !PermissionUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                });
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authorizationUtil != null) {
            authorizationUtil.unRegister();
        }
        unregisterReceiver(mBroadcastReceiver);
        // A running login's answer is dropped with the receiver, so onResume may start one again.
        isLoginRunning = false;
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid password, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin(View view) {

        // Reset errors.
        usernameWrapper.setError(null);
        passwordWrapper.setError(null);
        // Store values at the time of the login attempt.

        mUsername = mUsernameView.getText().toString();
        // Both values are kept in fields, and handleLogin receives the same values.
        mPassword = mPasswordView.getText().toString();

        // The password is checked before the username, so when both fail the focus ends on the
        // username field; an empty username with "abc" as password shows both errors and focuses
        // the username.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            passwordWrapper.setError(getString(R.string.error_password_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            passwordWrapper.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        } else {
            passwordWrapper.setErrorEnabled(false);
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(mUsername)) {
            usernameWrapper.setError(getString(R.string.error_user_field_required));
            focusView = mUsernameView;
            cancel = true;
        } else {
            usernameWrapper.setErrorEnabled(false);
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            handleLogin(mUsername, mPassword);
        }
    }

    /**
     * Starts one authentication request; the answer arrives later as a broadcast, so this method
     * returns before the login ends. Without a connection it ends the login at once through
     * postLogin with the no-network code.
     */
    private void handleLogin(String username, String password) {
        if (ServiceHelper.isInternetConnectionAvailable()) {
            mUsername = username;
            mPassword = password;
            // Settings are cleared before every attempt, including the automatic login from
            // onResume and logins started from intent extras.
            Utils.clearSettings();
            // Show a progress spinner and start the authentication request.
            showProgress(true);
            isProgressBarShowing = true;
            // Marks a login as waiting for its answer, so onResume does not start another from the
            // stored account; postLogin and onStop clear it.
            isLoginRunning = true;
            DelegateAuthAPI authAPI = DelegateAuthAPI.getInstance((RETURN_ACTION));
            authAPI.authenticateUser(username, password);

        } else {
            postLogin("NO_NETWORK_CONNECTION");
        }
    }

    /**
     * Always uses request code 35; onRequestPermissionsResult handles results without reading the
     * code.
     */
    private void requestPermission(String[] permissions) {
        ActivityCompat.requestPermissions(LoginActivity.this, permissions,
                35);
    }

    private void showMessageOKCancel() {
        new AlertDialog.Builder(LoginActivity.this)
                .setMessage("You need to allow All the requested permissions to make Technician app work all the functionalities")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (permissions.length == 0) {
            return;
        }
        boolean allPermissionsGranted = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }

        if (!allPermissionsGranted) {
            boolean somePermissionsForeverDenied = false;
            for (String permission : permissions) {
                // A rationale flag of true means the user refused but may be asked again; false
                // with no grant is taken as a permanent refusal, and false with a grant as
                // allowed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    //denied
                    Log.e("denied", permission);


                } else {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        //allowed
                        Log.e("allowed", permission);
                    } else {
                        //set to never ask again
                        Log.e("set to never ask again", permission);
                        somePermissionsForeverDenied = true;
                    }
                }
            }

            if (somePermissionsForeverDenied) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.permissions_required)
                        .setMessage(R.string.permission_request_msg)
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", LoginActivity.this.getPackageName(), null));
                                // The settings screen is started in a new task; Cancel only closes
                                // the dialog, which cannot be dismissed otherwise.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                LoginActivity.this.startActivity(intent);

                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setCancelable(false)
                        .create()
                        .show();

            }
        }
    }

    /**
     * Ends every login attempt: hides the spinner and clears both flags, then on a null error
     * records the login and moves to the main menu, or shows an alert with a mapped message.
     */
    public void postLogin(String errorString) {
        showProgress(false);
        isProgressBarShowing = false;
        isLoginRunning = false;
        if (errorString == null) {
            SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(IS_LOGGED_IN, true);
            editor.commit();
            System.out.println("getsync " + prefs.getString("userName", null));
            // Passes the values stored under "userName" and "password" in the same obscured
            // preferences to the account manager and marks that account active; loginActiveUser
            // reads that active account on later resumes.
            FMAccountManager.getSyncAccount(prefs.getString("userName", null), prefs.getString("password", null), null);
            FMAccountManager.updateAccountAsActive(prefs.getString("userName", null));

            // These values were committed by the employee branch of the receiver; -1 and null
            // stand for values never stored.
            long resourceId = prefs.getLong("RESOURCE_ID", -1);
            String DEVICE_LABEL= prefs.getString("DEVICE_LABEL", null);
            Log.d("INDUS", "LoginActivity.postLogin::resourceId = [" + resourceId + "]");
            Log.d("INDUS", "LoginActivity.postLogin::deviceLabel = [" + DEVICE_LABEL + "]");

            // The vehicle tracker id is requested only when the user has the location tracking
            // capability and the LOW_BATTERY flag is not set.
            if (TechAuthorizationUtil.hasCapability("locationtracking")) {
                if (!prefs.getBoolean("LOW_BATTERY", false)) {
                    CallGetTrackerID(LoginActivity.this, DEVICE_LABEL, resourceId);

                }
            }

            SharedPreferences.Editor editor1 = prefs.edit();
            editor1.putBoolean("vehiclehistorycheck", true);
            editor1.commit();

            SharedPreferences eventDefinitions;
            SharedPreferences.Editor editor2;
            // Any cached event definitions are cleared; apply writes them in the background,
            // unlike the commit calls around it.
            eventDefinitions = ApplicationContextProvider.getContext().getSharedPreferences("eventDefinitions", Context.MODE_PRIVATE);
            editor2 = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), eventDefinitions).edit();
            editor2.remove("eventDefinition");
            editor2.clear();
            editor2.apply();

            FMAccountManager.updateUserData(prefs.getString("userName", null), "TECH_LOGIN", "TRUE");
            Intent intent = new Intent(LoginActivity.this, MainMenuActivity.class);
            intent.putExtra("fromLogin", true);
            // The main menu is started with CLEAR_TOP and this activity finishes, so going back
            // does not return to the login screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        } else {
            com.welvavex.fsm.fieldmaster.common.Log.printLog(com.welvavex.fsm.fieldmaster.common.Log.LOG_TYPE_DEBUG, "showErrorInfo", "Try to include errorlayout inside your layout");
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.WelvavexDialog));
            // Text containing "Please try again" is shown as it is, and the no-network code is
            // mapped to its message; every other error, such as "ERR_NO_EMPLOYEE_ASSIGNED", is
            // replaced by the mapped system-error message.
            if ((errorString.contains("Please try again")) || (errorString.contains("NO_NETWORK_CONNECTION"))) {
                if (errorString.contains("NO_NETWORK_CONNECTION")) {
                    errorString = ExceptionUtil.getMappedErrorstring(LoginActivity.this, "NO_NETWORK_CONNECTION");
                }

            } else {
                errorString = ExceptionUtil.getMappedErrorstring(LoginActivity.this, getString(R.string.systemerror_trylater));
            }
            builder.setMessage(errorString)
                    .setTitle(getString(R.string.alert));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Sends a local broadcast with action ACTION_SERVICE_CORE whose WATCHDOG_ACTION extra names
     * the tracker id service, with the device label and resource id from postLogin.
     */
    private void CallGetTrackerID(Context context,String DEVICE_LABEL, long resourceId) {
        Intent gTIntent = new Intent();
        gTIntent.setAction("ACTION_SERVICE_CORE");
        Bundle bundle = new Bundle();
        bundle.putString("WATCHDOG_ACTION", ".locus.service.GetVehicleTID");
        bundle.putString("DEVICE_LABEL", DEVICE_LABEL);
        bundle.putLong("RESOURCE_ID", resourceId);
        gTIntent.putExtras(bundle);
        LocalBroadcastHelper.sendBroadcast(context, gTIntent);

    }

    /**
     * INVISIBLE, not GONE, so the layout keeps the spinner's space and the form does not shift
     * when it appears.
     */
    public void showProgress(final boolean show) {
        if (show) {
            mProgressFormView.setVisibility(View.VISIBLE);
        } else {
            mProgressFormView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saves the username as the user to prefill next time and, when the resource id differs from
     * the one kept by the last login, clears that employee's data before keeping the new id.
     */
    private void clearPrevEmployeeData(Employee employee) {
        SharedPreferences sharedPreferences = ApplicationContextProvider.getContext().getSharedPreferences("LoggedInDetails", Context.MODE_PRIVATE);
        SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), sharedPreferences);
        prefs.edit().putString("loggedInUser", mUsername).commit();

        // 0 is the default when no earlier login stored an id; with prev 0 and new 42 the
        // deletions are skipped but the caches below are cleared, with prev 42 and new 42 nothing
        // is cleared, and with prev 42 and new 57 both are done.
        long prevResourceId = prefs.getLong("prevResourceId", 0);
        System.out.println("login activity prevResourceId - " + prevResourceId);
        System.out.println("login activity employee.getResourceId() - " + employee.getResourceId());
        // A different employee logged in: drop the previous employee's data.
        if (prevResourceId != employee.getResourceId()) {
            if (prevResourceId != 0) {
                // Deletes the previous employee's time sheets, tasks, uploaded files, parts
                // catalogs, settings file, technician folders, task master files and driver safety
                // scores.
                DelegateTimeSheetAPI.getInstance().deleteAllTimeSheetDetails();
                DelegateTaskAPI.getInstance().deleteAllTasks();
                DelegateFileUploadAPI.getInstance().deleteAllFiles();
                DelegatePartsCatalogAPI.getInstance().deletePartsCatalog();
                DelegatePartsCatalogAPI.getInstance().deletePartsTaskCatalog();
                deleteFeatureSettingsFile();
                deleteTechnicianFolder();
                deleteTechnicianFolderFromExternalLocation();
                deleteTaskMasterFilesFolder();
                DelegateEmployeeAPI.getInstance().deleteDriverSafetyScoreFromDB(null, null, null);
            }
            // The settings file date is reset so that the settings file counts as not yet
            // downloaded for the new employee; the caches that follow are cleared the same way.
            new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("settingsFilePref", Context.MODE_PRIVATE)).edit().putString("SETTINGS_FILE_CREATED_DATE", null).commit();
            new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("taskTimeSubType", Context.MODE_PRIVATE)).edit().clear().commit();
            new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("slaReasons", Context.MODE_PRIVATE)).edit().clear().commit();
            new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences(TimesheetSummaryActivity.getTaskTimesByResourcePrefString, Context.MODE_PRIVATE)).edit().clear().commit();
            new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("eventDefinitions", Context.MODE_PRIVATE)).edit().clear().commit();
            new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE)).edit().clear().commit();
            // The static alarm setting is reset with its preference file, so a stale value held in
            // memory is not reused.
            LoneWorkerFragment.audibleAlertAlarmSettingJson = null;
            new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("customTimesheetReasons", Context.MODE_PRIVATE)).edit().clear().commit();

        }
        SharedPreferences.Editor editor = prefs.edit();
        // Runs whether or not data was cleared, so the next login compares against this employee.
        editor.putLong("prevResourceId", employee.getResourceId());
        editor.commit();
    }

    /**
     * Clears the settings-file preferences and deletes TechnicianSettings.json from the private
     * directory that getDir returns for "Technician".
     */
    private void deleteFeatureSettingsFile() {
        new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("settingsFilePref", Context.MODE_PRIVATE)).edit().clear().commit();
        //technicianDirectory/TechnicianSettings.json
        File file = null;
        ContextWrapper cw = new ContextWrapper(ApplicationContextProvider.getContext());
        File directory = cw.getDir("Technician", Context.MODE_PRIVATE);
        file = new File(directory, "TechnicianSettings.json");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes the "Technician" folder under the app's files directory with all its contents, when
     * it exists.
     */
    private void deleteTechnicianFolderFromExternalLocation() {
        File technicianFolder = new File(ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator + "Technician");
        if (technicianFolder.exists()) {
            deleteDirectory(technicianFolder);
        }
    }

    /**
     * Deletes the taskmasterfiles folder inside that same files-directory Technician folder, when
     * it exists.
     */
    private void deleteTaskMasterFilesFolder() {
        File tasksFolder = new File(ApplicationContextProvider.getContext().getFilesDir().getPath() + File.separator + "Technician" + File.separator + "taskmasterfiles");
        if (tasksFolder.exists()) {
            deleteDirectory(tasksFolder);
        }
    }

    /**
     * Deletes a directory tree depth first; child results are ignored and only the deletion of the
     * path itself is returned, which fails while any child remains. When listFiles gives null it
     * returns true at once.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Deletes the getDir "Technician" directory tree and then clears the taskCloseNotes
     * preferences; getDir creates the directory when it is missing, so the existence check
     * normally passes.
     */
    private void deleteTechnicianFolder() {
        SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("taskCloseNotes", Context.MODE_PRIVATE));
        ContextWrapper cw = new ContextWrapper(ApplicationContextProvider.getContext());
        File directory = cw.getDir("Technician", Context.MODE_PRIVATE);
        if (directory.exists()) {
            deleteDirectory(directory);
        }
        prefs.edit().clear().commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        GPSTracker.getInstance().startTracking();
        DelegateLandmarkAPI.initializeLandmarkDb();

        // This runs on every resume, including straight after onCreate. An active account starts
        // a new login only when no login is already in progress.
        if (!isLoginRunning) {
            loginActiveUser();
        }
    }

    /**
     * Signs in with the active account when there is one: its password is read from the system
     * AccountManager, decrypted, shown in the form and passed to handleLogin. With no active
     * account nothing happens.
     */
    private void loginActiveUser() {
        AccountManager am = AccountManager.get(ApplicationContextProvider.getContext());
        Account activeAccount = FMAccountManager.getActiveAccount();
        System.out.println("Login active user - activeAccount - " + activeAccount);
        if (activeAccount != null) {
            System.out.println("Autologin active user");
            String userName = activeAccount.name;
            String pwd = am.getPassword(activeAccount);
            mUsernameView.setText(userName);
            mPasswordView.setText(ObscuredSharedPreferences.decrypt(pwd));
            handleLogin(userName, ObscuredSharedPreferences.decrypt(pwd));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GPSTracker.getInstance().scheduleStopGPSTracking();
    }

    @Override
    public void handleAuth(HashMap<String, Boolean> authHash) {
        try {
            if (authHash != null) {
                if (authHash.containsKey("technician")) {
                    Boolean handleShift = authHash.get("technician");
                    Boolean techShift = false;
                    if (handleShift) {

                        if (authHash.containsKey("technicianAccess")) {
                            techShift = authHash.get("technicianAccess");
                            if (techShift) {
                                System.out.println("handle auth resource id is wrong here I think:" + resourceId);
                                // The id sent is the one taken from the authentication reply; the
                                // answer returns through the receiver's employee-details branch.
                                DelegateEmployeeAPI.getInstance(RETURN_ACTION).getEmployeeDetails(new long[]{resourceId});
                            } else {
                                postLogin(getString(R.string.invalid_login));

                            }

                        } else {
                            postLogin(getString(R.string.invalid_login));

                        }

                    } else {
                        postLogin(getString(R.string.invalid_login));

                    }

                } else {
                    postLogin(getString(R.string.invalid_login));

                }

            } else {
                postLogin(getString(R.string.invalid_login));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Validates one field as it changes, choosing the rules by the view's id; the rules match
     * attemptLogin: required username, password required and at least 4 characters.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable view_str) {
            switch (view.getId()) {
                case R.id.username:
                    if (TextUtils.isEmpty(mUsernameView.getText().toString())) {
                        usernameWrapper.setError(getString(R.string.error_user_field_required));
                    } else {
                        usernameWrapper.setErrorEnabled(false);
                    }
                    break;
                case R.id.password:
                    // The password branch also refreshes mPassword, so the field's current text is
                    // kept in that field.
                    mPassword = mPasswordView.getText().toString();
                    if (TextUtils.isEmpty(mPassword)) {
                        passwordWrapper.setError(getString(R.string.error_password_field_required));
                    } else if (mPassword.length() < 4) {
                        passwordWrapper.setError(getString(R.string.error_invalid_password));
                    } else {
                        passwordWrapper.setErrorEnabled(false);
                    }
                    break;
            }
        }
    }

}
