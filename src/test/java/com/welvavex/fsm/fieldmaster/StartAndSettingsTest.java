/*
 * Robolectric tests walk the app's start path and settings screens against a stub server started
 * before and stopped after each test. The start path covers EULA accept and cancel, sign-in checks
 * and refusals, the region choice, menu tiles by capability, logout, a rejected session and the
 * help, legal and terms pages. The settings tests cover problem reports, feedback, the country
 * choice and the about screen. Robolectric only records activity starts, so each test takes the
 * intent a click recorded and builds the next screen from it by hand. Results are read where the
 * app keeps them: the obscured default preferences for the signed-in flag, the server snapshot for
 * posted feedback, and the splash screen's next activity as the combined effect of the EULA and
 * sign-in state.
 */
package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvavex.fsm.fieldmaster.activity.AboutActivity;
import com.welvavex.fsm.fieldmaster.activity.CountrySelectionActivity;
import com.welvavex.fsm.fieldmaster.activity.EulaActivity;
import com.welvavex.fsm.fieldmaster.activity.LegalActivity;
import com.welvavex.fsm.fieldmaster.activity.LoginActivity;
import com.welvavex.fsm.fieldmaster.activity.LoginHelpActivity;
import com.welvavex.fsm.fieldmaster.activity.LogoutScreenActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.SettingsComponentsActivity;
import com.welvavex.fsm.fieldmaster.activity.SettingsFeedbackActivity;
import com.welvavex.fsm.fieldmaster.activity.SettingsMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.SettingsReportProblemFormActivity;
import com.welvavex.fsm.fieldmaster.activity.SplashActivity;
import com.welvavex.fsm.fieldmaster.activity.TermsActivity;
import com.welvavex.fsm.fieldmaster.common.SettingsManager;
import com.welvavex.fsm.fieldmaster.service.common.FMAccountManager;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/** The start path (splash, EULA, sign-in, main menu, logout, forced re-login) and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {

    /**
     * Reassigned by rejectedSessionForcesReLogin, so the tear-down stops whichever server is
     * current.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        TestSupport.stop(server);
    }

    // ---- helpers

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the lifecycle up to resume; visible attaches the window so list rows are laid
        // out and views can be clicked.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits until an activity of the given class is started (by any screen or the app) and returns its intent. */
    private static Intent started(Class<?> type) {
        // A one-element array carries the match out of the lambda passed to waitFor.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent next;
            // Reads the application-wide queue, so starts from any screen are seen. Non-matching
            // entries are consumed and lost to later calls.
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next screen of this app started, permission requests aside. */
    private static Intent nextScreen() {
        // Intents without a component, such as the implicit permission-request intent, are
        // skipped. The result is null once the queue is empty, which the short-field test relies
        // on to prove no screen was opened.
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private static Class<?> splashTarget() {
        // A new splash is built on each call, so it reads the EULA and sign-in state as they are
        // now; 2 seconds of idling let its delayed navigation run.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // A re-login that a late rejected call still asks for restarts the splash; that is not its target.
        while (next != null && next.getComponent().getClassName().equals(SplashActivity.class.getName())) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        try {
            // Returns the class itself, so tests can compare it to a class literal.
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The flag is read through the obscured wrapper because its raw value is stored encoded.
     */
    private static boolean signedIn() {
        return new ObscuredSharedPreferences(app(), PreferenceManager.getDefaultSharedPreferences(app()))
                .getBoolean(LoginActivity.IS_LOGGED_IN, false);
    }

    private static LoginActivity loginWith(String user, String password) {
        // Each call builds a fresh login screen, so field errors and dialogs belong to that
        // attempt only.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    private static void clickRow(ListView list, String text) {
        // The adapter may be set after setup, so the helper waits for it before counting rows.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching is by substring on the joined row text, so a partial label is enough, and
            // the first matching row wins.
            if (rowText(list, i).contains(text)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String rowText(ListView list, int i) {
        // Passing null as the convert view inflates a fresh row, so rows that are off screen can
        // be read too.
        View row = list.getAdapter().getView(i, null, list);
        StringBuilder text = new StringBuilder();
        collect(row, text);
        return text.toString();
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by a separator. A
     * row with "My Tasks" and an empty subtitle gives "My Tasks||". Buttons and edit fields count
     * as TextViews too.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static String rows(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(rowText(list, i));
        }
        return all.toString();
    }

    /**
     * Idling after the click runs work the dialog listener posted. The dialog is returned so the
     * caller can still read its message.
     */
    private static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private SettingsMenuActivity settingsMenu() {
        // The settings menu is reached from the main menu as tech1, which is how a signed-in user
        // gets there.
        MainMenuActivity menu = open(MainMenuActivity.class, TestSupport.signIn("tech1", "tech1-pass"));
        menu.findViewById(R.id.settingsTableRow).performClick();
        return open(SettingsMenuActivity.class, started(SettingsMenuActivity.class));
    }

    private JsonArray feedback() {
        // Before anything is posted the snapshot has no feedback key; an empty array keeps the
        // size polls working.
        JsonObject store = server.snapshot();
        return store.has("feedback") ? store.getAsJsonArray("feedback") : new JsonArray();
    }

    // ---- start path

    @Test
    public void eulaAcceptThenSignInDecideWhereTheSplashGoes() {
        // Accepting finishes the EULA screen, opens login and stores acceptance, so the splash
        // moves on to login.
        EulaActivity eula = open(EulaActivity.class, new Intent());
        eula.findViewById(R.id.disclaim_accept).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        assertTrue(eula.isFinishing());
        assertTrue(SettingsManager.isEUlaAccepted(app()));
        assertEquals(LoginActivity.class, splashTarget());

        // Only the stored sign-in matters here; with it in place the splash skips login and goes
        // to the main menu.
        TestSupport.signIn("tech1", "tech1-pass");
        assertEquals(MainMenuActivity.class, splashTarget());
    }

    @Test
    public void eulaCancelStoresNothing() {
        EulaActivity eula = open(EulaActivity.class, new Intent());
        eula.findViewById(R.id.disclaim_cancel).performClick();
        assertTrue(eula.isFinishing());
        // Cancelling starts nothing and stores nothing, so the splash still sends the user to the
        // EULA.
        assertNull(shadowOf(eula).getNextStartedActivity());
        assertFalse(SettingsManager.isEUlaAccepted(app()));
        assertEquals(EulaActivity.class, splashTarget());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = loginWith("tech1", "not-the-password");
        // The server answer arrives asynchronously, so the test waits for the dialog before
        // reading its message.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.invalid_usename_password),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        assertFalse(signedIn());
    }

    @Test
    public void emptyOrShortFieldsAreRefusedWithoutAServerCall() {
        // An empty user name is flagged on its wrapper layout before any request is made.
        LoginActivity login = loginWith("", "tech1-pass");
        assertEquals(login.getString(R.string.error_user_field_required),
                ((TextInputLayout) login.findViewById(R.id.usernameWrapper)).getError().toString());
        // A three-character password is refused as invalid.
        login = loginWith("tech1", "abc");
        assertEquals(login.getString(R.string.error_invalid_password),
                ((TextInputLayout) login.findViewById(R.id.passwordWrapper)).getError().toString());
        // Three seconds of idling give any delayed request time to surface; neither a dialog nor a
        // screen may appear, and the flag stays unset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextScreen());
        assertFalse(signedIn());
    }

    @Test
    public void regionChoiceIsStoredAndShown() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.change_region_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the region list is expected to be Australia; the label is compared through
        // resources.
        shadowOf(dialog).clickOnItem(3);
        String australia = login.getString(R.string.australia);
        assertEquals(login.getString(R.string.region) + ": " + australia,
                ((TextView) login.findViewById(R.id.region_text)).getText().toString());
        // The region is kept in its own preference file, and that file is read through the
        // obscured wrapper too.
        assertEquals(australia, new ObscuredSharedPreferences(app(),
                app().getSharedPreferences("region_pref", Context.MODE_PRIVATE)).getString("region", null));
    }

    @Test
    public void userWithoutTechnicianAccessIsRefused() {
        // super1's request gets a different message than a wrong password, and sign-in stays
        // incomplete.
        LoginActivity login = loginWith("super1", "super1-pass");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.invalid_login),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        assertFalse(signedIn());
    }

    @Test
    public void mainMenuTilesFollowTheUsersCapabilities() {
        // tech2 holds tasks, contacts and timesheet but not reports, find nearby or lone worker
        int[] tiles = {R.id.todaysTaskTableRow, R.id.contactsTableView, R.id.timesheetTableRow,
                R.id.reportTableRow, R.id.nearbyTableRow, R.id.loneWorkerRow};
        // Entries line up with tiles by index; the first three tiles are expected shown and the
        // rest hidden.
        boolean[] shown = {true, true, true, false, false, false};
        MainMenuActivity menu = open(MainMenuActivity.class, TestSupport.signIn("tech2", "tech2-pass"));
        // Waiting for the report tile to disappear makes sure the capabilities have been applied
        // before every tile is checked.
        TestSupport.waitFor(() -> menu.findViewById(R.id.reportTableRow).getVisibility() == View.GONE);
        for (int i = 0; i < tiles.length; i++) {
            assertEquals("tile " + i, shown[i], menu.findViewById(tiles[i]).getVisibility() == View.VISIBLE);
        }
        assertEquals(menu.getString(R.string.my_timesheet_activities), ((TextView) menu.findViewById(R.id.timesheet_view)).getText().toString());
    }

    @Test
    public void logoutReturnsToLogin() {
        // Acceptance is stored so that after logout the splash goes to login rather than the EULA.
        SettingsManager.storeEUlaAccepted(true, app());
        MainMenuActivity menu = open(MainMenuActivity.class, TestSupport.signIn("tech1", "tech1-pass"));
        menu.findViewById(R.id.logoutRow).performClick();
        assertEquals(menu.getString(R.string.logout_confirmation), shadowOf(confirm()).getMessage().toString());
        Intent logout = started(LogoutScreenActivity.class);
        ActivityController<LogoutScreenActivity> screen = Robolectric.buildActivity(LogoutScreenActivity.class, logout);
        // The calling activity is set before setup so the logout screen's result is addressed to
        // the menu.
        shadowOf(screen.get()).setCallingActivity(menu.getComponentName());
        screen.setup();
        // The logout screen finishes on its own once logout completes.
        TestSupport.waitFor(() -> screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertFalse(signedIn());
        assertNull(FMAccountManager.getActiveAccount());

        // Feeding the result back to the menu by hand is what makes the menu open login.
        shadowOf(menu).receiveResult(logout, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(LoginActivity.class, splashTarget());
    }

    @Test
    public void signedOutScreensGoToLoginExceptTheExemptOnes() {
        // With no sign-in, the settings menu finishes at once and redirects to login.
        SettingsMenuActivity settings = open(SettingsMenuActivity.class, new Intent());
        assertTrue(settings.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        LoginHelpActivity help = open(LoginHelpActivity.class, new Intent());
        // Login help is exempt from the redirect.
        assertFalse(help.isFinishing());
    }

    @Test
    public void rejectedSessionForcesReLogin() throws Exception {
        SettingsManager.storeEUlaAccepted(true, app());
        TestSupport.signIn("tech1", "tech1-pass");
        // The sign-in was made against the first server; the replacement is expected to reject
        // that session, which triggers the re-login below.
        server.stop();
        server = TestSupport.startServer();
        open(MainMenuActivity.class, new Intent(app(), MainMenuActivity.class).putExtra("fromLogin", true));
        // The re-login restarts the splash, shows a toast and clears the signed-in flag.
        started(SplashActivity.class);
        assertEquals(app().getString(R.string.relogin_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(signedIn());
        assertEquals(LoginActivity.class, splashTarget());
    }

    // ---- help, legal, terms

    private static void assertShowsPage(WebView web, String asset) throws Exception {
        // The page must load from the English asset folder. Opening the asset also proves the file
        // exists and is not empty.
        assertEquals("file:///android_asset/en/" + asset, shadowOf(web).getLastLoadedUrl());
        assertTrue(app().getAssets().open("en/" + asset).available() > 0);
    }

    @Test
    public void loginHelpShowsItsPage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.help_icon).performClick();
        LoginHelpActivity help = open(LoginHelpActivity.class, started(LoginHelpActivity.class));
        assertShowsPage(help.findViewById(R.id.loginHelpWebView), "LoginHelp.html");
    }

    @Test
    public void settingsLegalShowsItsPage() throws Exception {
        SettingsMenuActivity settings = settingsMenu();
        clickRow(settings.findViewById(R.id.genericlist), settings.getString(R.string.action_legal));
        LegalActivity legal = open(LegalActivity.class, started(LegalActivity.class));
        assertShowsPage(legal.findViewById(R.id.webView1), "Legal.html");
    }

    @Test
    public void termsShowsTheEula() throws Exception {
        TestSupport.signIn("tech1", "tech1-pass");
        TermsActivity terms = open(TermsActivity.class, new Intent());
        assertShowsPage(terms.findViewById(R.id.termsWebView), "eula.html");
    }

    // ---- settings

    @Test
    public void reportedProblemReachesTheServer() {
        SettingsMenuActivity settings = settingsMenu();
        clickRow(settings.findViewById(R.id.genericlist), settings.getString(R.string.report_issue));
        SettingsComponentsActivity components = open(SettingsComponentsActivity.class, started(SettingsComponentsActivity.class));
        ListView list = components.findViewById(R.id.genericlist);
        // Two levels are chosen, a module and then a component inside it; the sent label joins
        // them as "[My Tasks] Photos".
        clickRow(list, "My Tasks");
        clickRow(list, "Photos");
        SettingsReportProblemFormActivity form = open(SettingsReportProblemFormActivity.class,
                started(SettingsReportProblemFormActivity.class));
        ((EditText) form.findViewById(R.id.problemnotes)).setText("Camera does not open");
        form.findViewById(R.id.problem_send).performClick();
        // A confirmation dialog is shown before anything is sent.
        confirm();
        // The post is asynchronous, so the server store is polled until exactly one entry arrives.
        TestSupport.waitFor(() -> feedback().size() == 1);
        JsonObject sent = feedback().get(0).getAsJsonObject();
        assertEquals("Problem", sent.get("type").getAsString());
        assertEquals(form.getString(R.string.appid), sent.get("appId").getAsString());
        assertEquals("Camera does not open", sent.get("issueDescription").getAsString());
        assertEquals("[My Tasks] Photos", sent.getAsJsonArray("components").get(0).getAsString());
        assertEquals("tech1", sent.get("username").getAsString());
    }

    @Test
    public void reportIssueListsOnlyComponentsTheUserMayUse() {
        // Idling lets work left over from sign-in finish before the screen reads tech2's
        // capabilities.
        TestSupport.signIn("tech2", "tech2-pass");
        shadowOf(Looper.getMainLooper()).idle();
        // Built from an empty intent, so the list reflects only the stored capabilities.
        SettingsComponentsActivity components = open(SettingsComponentsActivity.class, new Intent());
        String shown = rows(components.findViewById(R.id.genericlist));
        assertTrue(shown, shown.contains("My Tasks") && shown.contains("Timesheet") && shown.contains("Other"));
        assertFalse(shown, shown.contains("Reports") || shown.contains("Lone Worker") || shown.contains("Vehicle"));
    }

    @Test
    public void feedbackReachesTheServerOnlyWithAComment() {
        SettingsMenuActivity settings = settingsMenu();
        clickRow(settings.findViewById(R.id.genericlist), settings.getString(R.string.feedback));
        SettingsFeedbackActivity form = open(SettingsFeedbackActivity.class, started(SettingsFeedbackActivity.class));
        // Sending with no comment raises a dialog with the not-provided message; confirming it
        // leaves the form open and sends nothing.
        form.findViewById(R.id.feedback_send).performClick();
        assertEquals(form.getString(R.string.description_not_provided),
                shadowOf(confirm()).getMessage().toString());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.feedbacknotes)).setText("Works well");
        form.findViewById(R.id.feedback_send).performClick();
        confirm();
        assertTrue(form.isFinishing());
        TestSupport.waitFor(() -> feedback().size() == 1);
        JsonObject sent = feedback().get(0).getAsJsonObject();
        assertEquals("Feedback", sent.get("type").getAsString());
        assertEquals(form.getString(R.string.appid), sent.get("appId").getAsString());
        assertEquals("Works well", sent.get("issueDescription").getAsString());
        ListView questions = form.findViewById(R.id.list);
        // Components hold one entry per question plus one more ahead of them, at index 0.
        assertEquals(questions.getAdapter().getCount() + 1, sent.getAsJsonArray("components").size());
    }

    @Test
    public void feedbackSendsTheAnswerOfAQuestionScrolledIntoView() {
        // In landscape the last question is off screen until the list scrolls.
        RuntimeEnvironment.setQualifiers("+land"); // the questions no longer all fit on screen
        SettingsMenuActivity settings = settingsMenu();
        clickRow(settings.findViewById(R.id.genericlist), settings.getString(R.string.feedback));
        SettingsFeedbackActivity form = open(SettingsFeedbackActivity.class, started(SettingsFeedbackActivity.class));
        ListView questions = form.findViewById(R.id.list);
        int last = questions.getAdapter().getCount() - 1;
        // Idling after the selection lets the list lay out the rows that are now visible.
        questions.setSelection(last);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts visible rows only, so the adapter position is shifted by the first
        // visible position.
        questions.getChildAt(last - questions.getFirstVisiblePosition()).findViewById(R.id.feedback_answer_no).performClick();
        ((EditText) form.findViewById(R.id.feedbacknotes)).setText("Works well");
        form.findViewById(R.id.feedback_send).performClick();
        confirm();
        TestSupport.waitFor(() -> feedback().size() == 1);
        JsonArray components = feedback().get(0).getAsJsonObject().getAsJsonArray("components");
        // Question i is sent at index i + 1 and numbered i + 2. With five questions, last is 4 and
        // index 5 holds "6=No".
        assertEquals((last + 2) + "=" + form.getString(R.string.No), components.get(last + 1).getAsString());
        // The first question was never touched, so its answer is expected to be the default Yes.
        assertEquals("2=" + form.getString(R.string.Yes), components.get(1).getAsString());
    }

    @Test
    public void chosenCountryIsRemembered() {
        TestSupport.signIn("tech1", "tech1-pass");
        CountrySelectionActivity countries = open(CountrySelectionActivity.class, new Intent());
        ListView list = countries.findViewById(R.id.cataloglist);
        // The row text is read before the click so the reopened screen can be compared against it.
        String chosen = rowText(list, 1);
        shadowOf(list).performItemClick(1);
        // The choice takes effect only after the confirmation dialog's positive button.
        confirm();
        assertTrue(countries.isFinishing());

        CountrySelectionActivity again = open(CountrySelectionActivity.class, new Intent());
        ListView shown = again.findViewById(R.id.cataloglist);
        // A freshly inflated row is used to check its radio button, independent of which rows are
        // on screen.
        View row = shown.getAdapter().getView(1, null, shown);
        assertEquals(chosen, rowText(shown, 1));
        assertTrue(((RadioButton) row.findViewById(R.id.catalogRadioButton)).isChecked());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        SettingsMenuActivity settings = settingsMenu();
        clickRow(settings.findViewById(R.id.genericlist), settings.getString(R.string.action_about));
        AboutActivity about = open(AboutActivity.class, started(AboutActivity.class));
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        // The version text is expected to match exactly.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());
    }
}
