/*
 * An activity that parses the template JSON, works out which values to show, builds the form
 * through FormActivity and fills it. Values from a stored form take precedence over the
 * templateData extra. The stored form's uuid and positive server id go to generateForm together
 * with the raw readonly extra. The options menu offers paging when there is more than one page and
 * Save unless the form is read-only. sendActivityResult handles the outcome of a save.
 */
package com.welvavex.templatelibrary.formcontrols;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.welvavex.templatelibrary.DelegateTemplateAPI;
import com.welvavex.templatelibrary.R;
import com.welvavex.templatelibrary.templatebeans.Template;
import com.welvavex.templatelibrary.to.TemplateDataInfo;

import java.io.StringReader;

/**
 * Shows a form built from the template JSON of the "template" extra. Its values come from the
 * stored form "templateDataId" when there is one, else from the "templateData" JSON. With
 * "readonly" "yes" nothing can be changed or saved. Save stores the form and finishes with result
 * code 2 and the form's "uuid".
 */
public class FormGenerator extends FormActivity {

    /**
     * Ids counted from Menu.FIRST keep these items apart from the home item handled in
     * onOptionsItemSelected.
     */
    private static final int MENU_PREVIOUS = Menu.FIRST;
    private static final int MENU_NEXT = Menu.FIRST + 1;
    private static final int MENU_SAVE = Menu.FIRST + 2;

    private boolean readonly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String pushId = intent.getStringExtra("readonly");
        // Only "yes", in any letter case, makes the form read-only. The raw extra is still passed
        // on to generateForm.
        readonly = "yes".equalsIgnoreCase(pushId);
        String templateJson = intent.getStringExtra("template");
        Template template = null;
        if (templateJson != null) {
            JsonReader reader = new JsonReader(new StringReader(templateJson));
            // Lenient mode lets Gson accept JSON with small deviations from the standard, such as
            // unquoted names.
            reader.setLenient(true);
            template = new Gson().fromJson(reader, Template.class);
        }
        // A missing template extra, or JSON that parses to null, closes the activity at once.
        if (template == null) {
            finish();
            return;
        }

        String values = intent.getStringExtra("templateData");
        String formIdToServer = null;
        String uuid = intent.getStringExtra("templateDataId");
        TemplateDataInfo templateDataInfo = uuid != null ? DelegateTemplateAPI.getInstance().getTemplateDataInfo(uuid) : null;
        if (templateDataInfo != null) {
            // A stored form without data keeps the templateData extra as its values.
            if (templateDataInfo.getTemplateData() != null) {
                values = templateDataInfo.getTemplateData();
            }
            // Only a positive server id is passed on; 0 or less leaves formIdToServer null.
            if (templateDataInfo.getFormIdToServer() > 0) {
                formIdToServer = String.valueOf(templateDataInfo.getFormIdToServer());
            }
        } else {
            // A uuid that matches no stored form is dropped, so generateForm receives null for it.
            uuid = null;
        }

        isMandatoryCheckRequired = true;
        generateForm(template, formIdToServer, uuid, pushId);
        if (intent.getStringExtra("title") != null) {
            getSupportActionBar().setSubtitle(intent.getStringExtra("title"));
        }
        if (values != null) {
            // populate runs after generateForm, once the form it fills has been built.
            populate(values);
        }
        // Every widget gets the same toggle handler, and initToggles runs only after the values
        // are in place.
        if (_widget != null) {
            FormWidgetToggleHandler handler = new FormWidgetToggleHandler();
            for (FormWidget widget : _map.values()) {
                if (widget != null) {
                    widget.setToggleHandler(handler);
                }
            }
            initToggles();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Previous and Next appear only when there are two or more pages.
        if (pagerAdapter != null && pagerAdapter.getCount() > 1) {
            menu.add(Menu.NONE, MENU_PREVIOUS, Menu.NONE, R.string.form_previous).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, MENU_NEXT, Menu.NONE, R.string.form_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (!readonly && _widget != null) {
            menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.form_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_PREVIOUS:
                // ViewPager clamps the target page, so Previous on the first page stays where it
                // is.
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                return true;
            case MENU_NEXT:
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                return true;
            case MENU_SAVE:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** A saved form finishes with result code 2 and its "uuid"; a failed save stays open. */
    @Override
    protected void sendActivityResult(String formIdToServer, boolean flag) {
        if (flag) {
            Intent data = new Intent();
            // The string passed in goes out under the "uuid" key.
            data.putExtra("uuid", formIdToServer);
            setResult(2, data);
            finish();
        } else {
            Toast.makeText(this, R.string.form_save_failed, Toast.LENGTH_LONG).show();
        }
    }
}
