/*
 * Turns a Template's node tree into Android input widgets and lays them out either as one stacked
 * list or as pages in a NonSwipeableViewPager. It then gathers their values into JSON that is
 * stored through DelegateTemplateAPI. generateForm must run first: it fills _map (field id to
 * widget) and _widget (the root GroupView), and populate, save, initToggles and updateToggles all
 * read these. populate writes stored values back into widgets by field id. save validates the
 * widgets, builds a values object, inserts or updates a TemplateDataInfo record and reports
 * through the subclass's sendActivityResult. onActivityResult routes signature and barcode results
 * back to the screen, and the page helpers add, remove and select pager views.
 */
package com.welvavex.templatelibrary.formcontrols;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.welvavex.templatelibrary.DelegateTemplateAPI;
import com.welvavex.templatelibrary.R;
import com.welvavex.templatelibrary.templatebeans.Field;
import com.welvavex.templatelibrary.templatebeans.Node;
import com.welvavex.templatelibrary.templatebeans.Rule;
import com.welvavex.templatelibrary.templatebeans.RuleAction;
import com.welvavex.templatelibrary.templatebeans.Template;
import com.welvavex.templatelibrary.to.TemplateDataInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply sendActivityResult, which save calls with the record uuid and true on success,
 * or with "0" and false when building the JSON fails.
 */
public abstract class FormActivity extends AppCompatActivity {

    /**
     * Field id to leaf widget, filled by buildTemplate for FIELD nodes only; a field whose input
     * type matches nothing is stored with a null widget, and a repeated id keeps the last widget
     * built.
     */
    protected Map<String, FormWidget> _map;
    /**
     * Root widget from buildTemplate, normally a GroupView wrapping the template; generateForm
     * leaves it unchanged when the template has no nodes, and save and initToggles dereference it.
     */
    protected FormWidget _widget;
    /**
     * Outer vertical layout holding the toolbar, the pager (in paged mode) and _layout, in that
     * order.
     */
    protected LinearLayout _container;
    /**
     * Reassigned for every new page in paged mode, so after generateForm it refers to the last
     * page's ScrollView.
     */
    protected ScrollView _viewport;
    protected LinearLayout _layout;
    public Template template = null;
    public String uuid = null;
    /**
     * Set true only in paged mode when there is no root widget, leaving the pager with no pages.
     */
    public boolean isTemplateEmmpty = false;

    /**
     * Set true whenever the paged layout is chosen, even if no page ends up being added.
     */
    public boolean isWMView = false;
    /**
     * Gates validation only for top-level widgets that are not groups in save; children of groups
     * are always validated.
     */
    public boolean isMandatoryCheckRequired = false;
    /**
     * When true, top-level widgets are stacked straight into _layout instead of being split into
     * pager pages.
     */
    protected boolean multiple = false;
    GroupPagerAdapter pagerAdapter = null;
    NonSwipeableViewPager pager = null;
    /**
     * onActivityResult looks up the scanner stored under currentBarcodeScannerId; -1 means no scan
     * is awaited.
     */
    public Map<Integer, FormBarcodeScanner> barcodeScannerMap = new HashMap<>();
    public int currentBarcodeScannerId = -1;

    /**
     * Orders widgets by ascending getPriority; it returns only 1 or -1, with -1 for equal
     * priorities.
     */
    class PriorityComparison implements Comparator<FormWidget> {

        @Override
        public int compare(FormWidget formWidget, FormWidget t1) {
            if (formWidget.getPriority() > t1.getPriority()) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * One shared instance used for the viewport, _layout and pages: full width, height wrapping
     * content.
     */
    public static final LinearLayout.LayoutParams defaultLayoutParams =
            new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * Keys read from a JSON UI schema by processToggles, hasToggles and getDefault.
     */
    public static String SCHEMA_KEY_TOGGLES = "toggles";
    public static String SCHEMA_KEY_DEFAULT = "defaultValue";
    public static String FIELD = "FIELD";
    public static String TEMPLATE = "TEMPLATE";
    /**
     * A rule whose evaluation has type "EVALUATION" and taskRef "barcode" makes getWidget build a
     * FormBarcodeScanner and makes populate expect a "_title" key.
     */
    public static String EVALUATION_TYPE = "EVALUATION";
    public static String EVALUATION_TASKREF_EXISTS = "exists";
    public static String EVALUATION_TASKREF_PAST = "past";
    public static String EVALUATION_TASKREF_DEFAULT = "default";
    public static String EVALUATION_TASKREF_MULTIPLE = "multiple";
    public static String EVALUATION_TASKREF_GREATERTHAN_EQUAL = "gte";
    public static String MAXLENGTH = "maxlength";
    public static String EVALUATION_TASKREF_RANGE = "range";
    public static String THRESHOLD = "threshold";
    public static String EVALUATION_TASKREF_MULTILINE = "multiline";
    public static String EVALUATION_TASKREF_BARCODE = "barcode";
    public static String MIN = "min";
    public static String MAX = "max";

    public static String VALUETYPE_STRING = "STRING";
    public static String VALUETYPE_INTEGER = "INTEGER";
    public static String VALUETYPE_FLOAT = "FLOAT";
    public static String VALUETYPE_SELECT = "SELECT";
    public static String VALUETYPE_MULTISELECT = "MULTISELECT";
    public static String VALUETYPE_DATE = "DATE";
    public static String VALUETYPE_DATETIME = "DATETIME";

    /**
     * Field input types matched case-insensitively in getWidget; text and number share one widget,
     * as do signature and picture.
     */
    public static String TEXT = "text";
    public static String NUMBER = "number";
    public static String LIST = "list";
    public static String CHECKBOX = "checkbox";
    public static String DATE = "date";
    public static String SIGNATURE = "signature";
    public static String PICTURE = "picture";

    /**
     * Sizes the buffer from available() and fills it with a single read, then decodes it with the
     * platform default charset; an IOException is logged and null is returned.
     */
    public static String parseFileToString(Context context, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            return new String(buffer);

        } catch (IOException e) {
            Log.i("FormActivity", "IOException: " + e.getMessage());
            return null;
        }
    }

    public void generateForm(Template template, String formIdToServer, String uuid, String pushId) {
        // A fresh map on each call, so widgets from an earlier form are no longer reachable by id.
        _map = new HashMap<String, FormWidget>();
        this.template = template;
        this.uuid = uuid;
        // The template is wrapped in a synthetic TEMPLATE node so the root always becomes a
        // GroupView holding the top-level widgets.
        if (template.getNodes() != null && template.getNodes().size() > 0) {
            Node node = new Node();
            node.setType(TEMPLATE);
            node.setTemplate(template);
            _widget = buildTemplate(node, pushId);
        }
        System.out.println("_map - " + _map);

        _container = new LinearLayout(FormActivity.this);
        _container.setOrientation(LinearLayout.VERTICAL);
        _container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _container.setBackgroundColor(Color.parseColor("#2d2d2d"));

        _viewport = new ScrollView(FormActivity.this);
        _viewport.setLayoutParams(defaultLayoutParams);

        _layout = new LinearLayout(FormActivity.this);
        _layout.setOrientation(LinearLayout.VERTICAL);
        _layout.setLayoutParams(defaultLayoutParams);

        LayoutInflater inflater = getLayoutInflater();
        // The toolbar is added to the container first, so it stays above the pager and _layout.
        View headView = inflater.inflate(R.layout.toolbarlayout1, null);
        _container.addView(headView);

        // A root with no children is added on its own; a null root falls through to the else
        // branch, where paged mode marks the template empty.
        if (_widget != null && (_widget.formWidgetList == null || (_widget.formWidgetList != null && _widget.formWidgetList.size() == 0))) {
            _layout.addView(_widget.getView());
        } else {
            if (multiple) {
                List<FormWidget> formWidgetList = _widget != null ? _widget.formWidgetList : new ArrayList<FormWidget>();
                for (FormWidget w : formWidgetList) {
                    _layout.addView(w.getView());
                }
            } else {
                // Paged mode: top-level plain fields share one page, and groups either join the
                // current page or open their own.
                LinearLayout view1 = new LinearLayout(FormActivity.this);
                view1.setOrientation(LinearLayout.VERTICAL);
                view1.setLayoutParams(defaultLayoutParams);

                View groupView = inflater.inflate(R.layout.group_pager, null);
                _container.addView(groupView);

                // Looked up after group_pager is added to _container, so the id resolves inside
                // this form's views.
                pager = (NonSwipeableViewPager) _container.findViewById(R.id.group_view_pager);
                pagerAdapter = new GroupPagerAdapter();
                pager.setAdapter(pagerAdapter);

                isWMView = true;

                // childWidgetSize counts plain fields seen so far, setViewPort stays true until
                // the first page is opened, and index is the next pager position for a group page.
                int childWidgetSize = 0;
                boolean setViewPort = true;
                int index = 0;
                if (_widget != null) {
                    List<FormWidget> formWidgetList = _widget.getFormWidgetList();
                    for (FormWidget w : formWidgetList) {
                        if (w instanceof GroupView) {
                            String groupType = ((GroupView) w).getGroupType();
                            // If plain fields came before the first group, their pending page is
                            // added as page 0 before the group is placed. For example, with nodes
                            // [fieldA, groupB], fieldA opens a page and groupB pushes it in at
                            // index 0.
                            if (index == 0 && childWidgetSize > 0) {
                                _viewport.addView(view1);
                                pagerAdapter.addView(_viewport, index++);
                                pagerAdapter.notifyDataSetChanged();
                            }
                            // A new page is opened for the very first widget and for each group of
                            // type "page"; other groups are appended to the current page.
                            if (setViewPort == true || "page".equalsIgnoreCase(groupType)) {
                                view1 = new LinearLayout(FormActivity.this);
                                _viewport = new ScrollView(FormActivity.this);
                                _viewport.setLayoutParams(defaultLayoutParams);
                            }
                            view1.setOrientation(LinearLayout.VERTICAL);
                            view1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            view1.setBackgroundColor(Color.parseColor("#2d2d2d"));
                            view1.addView(w.getView());
                            // A group of type "multiple" shows only its own view; any other group
                            // also lists each child's view under it.
                            if (!"multiple".equalsIgnoreCase(groupType)) {
                                List<FormWidget> formWidgetList1 = w.getFormWidgetList();
                                for (FormWidget w1 : formWidgetList1) {
                                    view1.addView(w1.getView());
                                }
                            }
                            // Only a freshly opened page is added to the pager, at the next index;
                            // appended groups are already inside an added page.
                            if (setViewPort == true || "page".equalsIgnoreCase(groupType)) {
                                _viewport.addView(view1);
                                pagerAdapter.addView(_viewport, index++);
                                pagerAdapter.notifyDataSetChanged();
                            }
                            if (setViewPort == true) {
                                setViewPort = false;
                            }
                        } else {
                            // The first plain field opens a page, and later plain fields are
                            // appended to it.
                            if (setViewPort == true) {
                                view1 = new LinearLayout(FormActivity.this);
                                _viewport = new ScrollView(FormActivity.this);
                                _viewport.setLayoutParams(defaultLayoutParams);
                                view1.setOrientation(LinearLayout.VERTICAL);
                                view1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                view1.setBackgroundColor(Color.parseColor("#2d2d2d"));
                                setViewPort = false;
                            }
                            view1.addView(w.getView());
                            childWidgetSize++;
                            // The count reaches the top-level size only when every top-level
                            // widget is a plain field, and then the single page goes in at
                            // position 0. For example, three fields trigger it on the third one,
                            // while any group keeps the count below the size.
                            if (childWidgetSize >= _widget.getFormWidgetList().size()) {
                                _viewport.addView(view1);
                                pagerAdapter.addView(_viewport, 0);
                                pagerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    isTemplateEmmpty = true;
                }
            }
        }

        // In paged mode nothing was put into _layout, so it is added empty beneath the pager.
        _container.addView(_layout);

        setContentView(_container);
        // Looked up after setContentView, because the toolbar only exists once the container is
        // attached. With label "Inspection" and formIdToServer "42", the title reads "Inspection
        // (42)".
        Toolbar myToolbar = (Toolbar) findViewById(R.id.trimbletoolbar1);
        if (formIdToServer != null) {
            myToolbar.setTitle(template.getLabel() + " (" + formIdToServer + ")");
        } else {
            myToolbar.setTitle(template.getLabel());
        }
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back1);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Lets a widget ask the activity to reapply its toggles; it shares _map through updateToggles.
     */
    class FormWidgetToggleHandler {

        public void toggle(FormWidget formWidget) {
            updateToggles(formWidget);
        }
    }

    /**
     * Recursive: a FIELD node with a field becomes a leaf widget registered in _map, and a
     * TEMPLATE node with child nodes becomes a GroupView whose non-null children are built depth
     * first. Any other node, or a FIELD without a field, yields null.
     */
    private FormWidget buildTemplate(Node node, String pushId) {
        FormWidget widget = null;
        if (node == null)
            return null;

        if (node.getType().equalsIgnoreCase(FIELD) && node.getField() != null) {
            widget = getWidget(node, pushId);
            System.out.println("widget - " + widget);

            _map.put(node.getField().getId(), widget);
            return widget;
        } else if (node.getType().equalsIgnoreCase(TEMPLATE) && node.getTemplate().getNodes() != null) {
            // The group is created before its children, and a list is supplied if GroupView did
            // not create one.
            widget = new GroupView(FormActivity.this, node);
            if (widget.formWidgetList == null) {
                widget.formWidgetList = new ArrayList<FormWidget>();
            }
            if (node.getTemplate().getNodes().size() > 0) {
                for (Node individialNode : node.getTemplate().getNodes()) {
                    FormWidget widget1 = buildTemplate(individialNode, pushId);
                    if (widget1 != null) {
                        widget.formWidgetList.add(widget1);
                    }
                }
            }
        }
        return widget;
    }

    /**
     * Expects JSON with a "values" object mapping each key to an object with a "value" entry, and
     * sets that value on the widget with the matching id. Keys with no widget are ignored.
     */
    protected void populate(String companyIdandSettings) {
        try {
            JSONObject updatedJson = new JSONObject(companyIdandSettings);
            JSONObject settingsJSON = updatedJson.getJSONObject("values");
            Gson gson = new Gson();
            // Gson reads the inner objects as maps of Object, so a stored number comes back as a
            // Double; for example, 5 is set on the widget as "5.0".
            java.lang.reflect.Type type = new TypeToken<HashMap<String, HashMap>>() {
            }.getType();
            HashMap<String, HashMap<String, Object>> innerMapValues = gson.fromJson(settingsJSON.toString(), type);

            // Barcode fields store their value under "<fieldId>_title"
            Set<String> barcodeScanners = new HashSet<String>();
            // Only the template's top-level nodes are scanned, so barcode fields nested in groups
            // are looked up under their raw key.
            if (template != null && template.getNodes() != null) {
                for (Node node : template.getNodes()) {
                    Field field = node.getField();
                    if (field != null) {
                        List<Rule> rules = field.getRules();
                        if (rules != null && !rules.isEmpty()) {
                            for (Rule rule : rules) {
                                RuleAction evaluation = rule.getEvaluation();
                                if (evaluation != null && EVALUATION_TYPE.equals(evaluation.getType())
                                        && EVALUATION_TASKREF_BARCODE.equals(evaluation.getTaskRef())) {
                                    barcodeScanners.add(field.getId() + "_title");
                                }
                            }
                        }
                    }
                }
            }

            for (String key : innerMapValues.keySet()) {
                String mapKey = key;
                if(barcodeScanners.contains(key)) {
                    // For example, "12_title" becomes "12". Every "_title" in the key is removed,
                    // not just a trailing one.
                    mapKey =  mapKey.replace("_title", "");
                }
                if (_map.containsKey(mapKey)) {
                    FormWidget formWidget = _map.get(mapKey);
                    HashMap<String, Object> values = innerMapValues.get(key);
                    if (formWidget != null) {
                        // A value entry that is absent is turned into the text "null" by this
                        // concatenation.
                        formWidget.setValue("" + values.get("value"));
                    }
                }
            }
        } catch (JSONException e) {
            // A parse error stops the loop, and widgets already set keep their new values.
            e.printStackTrace();
        }

    }

    protected abstract void sendActivityResult(String formIdToServer, boolean flag);

    /**
     * Returns the last serialized entry (one field or one group) on success, or null when
     * validation fails, nothing was gathered or JSON building throws. Errors are shown as toasts.
     */
    protected JSONObject save() {
        boolean isValid = true;
        JSONObject vals = new JSONObject();
        JSONObject result = new JSONObject();
        DelegateTemplateAPI dbmgr = DelegateTemplateAPI.getInstance();
        JSONObject res = null;
        TemplateDataInfo templateDataInfo = null;
        try {
            String errorMessage = null;
            // A root with children is walked widget by widget; a root that is a single field is
            // handled in the else branch below.
            if (_widget.formWidgetList != null) {
                FormWidget tempFormWidget = null;
                for (FormWidget rootWidget : _widget.getFormWidgetList()) {
                    // Each group becomes one entry keyed by its property name, holding its
                    // children keyed by theirs. The first failing child toasts, focuses the group
                    // and stops that group, and the outer loop then moves on to the next top-level
                    // widget.
                    if (rootWidget instanceof GroupView) {
                        tempFormWidget = rootWidget;
                        res = new JSONObject();
                        res.put("valueType", tempFormWidget.getValueType());
                        res.put("label", tempFormWidget.getLabel());
                        JSONObject innerValues = new JSONObject();
                        JSONObject tempInnerValues = new JSONObject();
                        List<FormWidget> rootFormWidgetList = tempFormWidget.getFormWidgetList();
                        for (FormWidget w : rootFormWidgetList) {
                            errorMessage = w.validate();
                            if (errorMessage != null) {
                                Toast.makeText(FormActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                tempFormWidget.focus();
                                isValid = false;
                                break;
                            }
                            JSONObject innerNode = new JSONObject();
                            innerNode.put("valueType", w.getValueType());
                            innerNode.put("label", w.getLabel());
                            innerNode.put("value", w.getValue());
                            innerValues.put(w.getPropertyName(), innerNode);
                        }
                        res.put("value", innerValues);
                        vals.put(tempFormWidget.getPropertyName(), res);
                    } else {
                        // A top-level widget that is not a group serializes the whole top-level
                        // list as flat entries. The break after the loop then leaves the outer
                        // loop, so no widget is visited twice.
                        List<FormWidget> formWidgetList = _widget.getFormWidgetList();
                        for (FormWidget w : formWidgetList) {
                            // Without the mandatory check, errorMessage keeps whatever an earlier
                            // group left, so a leftover message also stops this loop.
                            if (isMandatoryCheckRequired) {
                                errorMessage = w.validate();
                            }
                            if (errorMessage != null) {
                                Toast.makeText(FormActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                rootWidget.focus();
                                isValid = false;
                                break;
                            }
                            res = new JSONObject();
                            res.put("valueType", w.getValueType());
                            res.put("label", w.getLabel());
                            // The spinner's placeholder text is stored as "", and a checkbox is
                            // stored as "true" only when its value equals "true" ignoring case,
                            // else "false".
                            if ((w instanceof FormSpinner) && w.getValue().equalsIgnoreCase(getString(R.string.select_value))) {
                                res.put("value", "");
                            } else if (w instanceof FormCheckBox) {
                                if (w.getValue().equalsIgnoreCase("true")) {
                                    res.put("value", "true");
                                } else {
                                    res.put("value", "false");
                                }
                            } else {
                                res.put("value", w.getValue());
                            }
                            vals.put(w.getPropertyName(), res);
                        }
                        break;
                    }
                }

            } else {
                // A lone root field is always validated, and it is still serialized after a
                // failure; the isValid check below then keeps it from being stored.
                errorMessage = _widget.validate();
                if (errorMessage != null) {
                    Toast.makeText(FormActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    _widget.focus();
                    isValid = false;
                }
                res = new JSONObject();
                res.put("valueType", _widget.getValueType());
                res.put("label", _widget.getLabel());
                if ((_widget instanceof FormSpinner) && _widget.getValue().equalsIgnoreCase(getString(R.string.select_value))) {
                    res.put("value", "");
                } else if (_widget instanceof FormCheckBox) {
                    if (_widget.getValue().equalsIgnoreCase("true")) {
                        res.put("value", "true");
                    } else {
                        res.put("value", "false");
                    }
                } else {
                    res.put("value", _widget.getValue());
                }
                vals.put(_widget.getPropertyName(), res);
            }
            // Nothing is persisted when validation failed, an error message is left or no values
            // were gathered.
            if (!isValid || errorMessage != null || vals.length() <= 0) {
                templateDataInfo = null;
            } else {
                result.put("templateId", this.template.getId());
                result.put("values", vals);
                System.out.println("result json is ===>>>>> " + result);

                // An existing record is looked up by uuid and overwritten, with its sync state
                // reset to 0 so it is treated as unsynced.
                if (uuid != null) {
                    templateDataInfo = dbmgr.getTemplateDataInfo(uuid);
                    result.put("id", uuid);
                    result.put("templateLabel", this.template.getLabel());
                    templateDataInfo.setTemplateData(result.toString());
                    templateDataInfo.setSyncStatus(0);
                    templateDataInfo.setFormIdToServer(0);
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    long vUtcTime = calendar.getTimeInMillis();
                    // Epoch milliseconds do not depend on the UTC calendar's zone; dividing by
                    // 1000 gives seconds, so 1700000000123 becomes 1700000000.
                    long createdTime = vUtcTime/1000;
                    templateDataInfo.setSyncTime(createdTime);
                    dbmgr.updateTemplateDataInfo(templateDataInfo);
                } else {
                    // This new id is local and this.uuid is left unchanged. The same id is written
                    // into the JSON and the record.
                    String uuid = UUID.randomUUID().toString();
                    templateDataInfo = new TemplateDataInfo();
                    result.put("id", uuid);
                    result.put("templateLabel", this.template.getLabel());
                    templateDataInfo.setUuid(uuid);
                    templateDataInfo.setTemplateId(this.template.getId());
                    templateDataInfo.setTemplateData(result.toString());
                    templateDataInfo.setSyncStatus(0);
                    templateDataInfo.setFormIdToServer(0);
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    long vUtcTime = calendar.getTimeInMillis();
                    long createdTime = vUtcTime/1000;
                    templateDataInfo.setSyncTime(createdTime);
                    templateDataInfo.setSyncStatusForFormId(0);
                    dbmgr.insertTemplateDataInfo(templateDataInfo);
                }
            }
        } catch (JSONException e) {
            Log.i("FormActivity", "Save error - " + e.getMessage());
            // A JSON failure is reported as a failed save with id "0", and nothing further is
            // returned.
            sendActivityResult("0", false);
            return null;
        }
        // templateDataInfo is non-null only when a record was inserted or updated above.
        if (isValid && templateDataInfo != null) {
            Log.i("FormActivity", "Save success " + res.toString());

            Intent i = new Intent();
            i.putExtra("uuid", templateDataInfo.getUuid());
            sendActivityResult(templateDataInfo.getUuid(), true);
            return res;
        } else
            return null;

    }

    /**
     * Validates each child of formWidget in order. On the first error it shows a toast, focuses
     * that child and stops.
     */
    void getFormWidgetValue(FormWidget formWidget) throws JSONException {
        String errorMessage = null;
        JSONObject res = new JSONObject();
        JSONObject innerValues = new JSONObject();
        List<FormWidget> realFormWidgetList = formWidget.getFormWidgetList();
        for (FormWidget w : realFormWidgetList) {
            errorMessage = w.validate();
            if (errorMessage != null) {
                Toast.makeText(FormActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                w.focus();
                break;
            }
            JSONObject innerNode = new JSONObject();
            innerNode.put("valueType", w.getValueType());
            innerNode.put("label", w.getLabel());
            innerNode.put("value", w.getValue());
            innerValues.put(w.getPropertyName(), innerNode);
        }
    }

    /**
     * Copies the schema's "toggles" object into a map from each key to its list of strings. For
     * example, {"toggles":{"a":["b","c"]}} gives a -> [b, c]. It returns null if "toggles" is
     * missing or any entry is not an array of strings.
     */
    protected HashMap<String, ArrayList<String>> processToggles(JSONObject uiSchema) {
        try {
            HashMap<String, ArrayList<String>> toggles = new HashMap<String, ArrayList<String>>();
            JSONObject t = uiSchema.getJSONObject(SCHEMA_KEY_TOGGLES);
            JSONArray names = t.names();
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                JSONArray accessories = t.getJSONArray(name);
                ArrayList<String> accessoryList = new ArrayList<String>();
                toggles.put(name, accessoryList);
                for (int j = 0; j < accessories.length(); j++) {
                    String accessory = accessories.getString(j);
                    accessoryList.add(accessory);
                }
            }
            return toggles;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * True exactly when the schema has a "toggles" entry that parses as a JSON object.
     */
    protected boolean hasToggles(JSONObject uiSchema) {
        try {
            JSONObject t = uiSchema.getJSONObject(SCHEMA_KEY_TOGGLES);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Needs generateForm first. It applies the toggles of the root alone, or of each top-level
     * widget; widgets nested in groups are not visited.
     */
    protected void initToggles() {
        if (_widget.formWidgetList == null) {
            updateToggles(_widget);
        } else {
            List<FormWidget> realFormWidgetList = _widget.getFormWidgetList();

            for (FormWidget formWidget : realFormWidgetList) {
                updateToggles(formWidget);
            }
        }
    }

    /**
     * Shows every widget named in the toggled-on list and hides those in the toggled-off list
     * unless this call just showed them. For example, on=[a] and off=[a,b] leaves a visible and b
     * gone. Ids with no widget in _map are skipped.
     */
    protected void updateToggles(FormWidget formWidget) {

        ArrayList<FormWidget> toggled = new ArrayList<FormWidget>();
        ArrayList<String> on = formWidget.getToggledOn();
        for (int i = 0; i < on.size(); i++) {
            String s = on.get(i);
            if (_map.get(s) != null) {
                FormWidget w = _map.get(s);
                toggled.add(w);
                w.setVisibility(View.VISIBLE);
            }
        }

        ArrayList<String> off = formWidget.getToggledOff();
        for (int i = 0; i < off.size(); i++) {
            String s = off.get(i);
            if (_map.get(s) != null) {
                FormWidget w = _map.get(s);
                if (!toggled.contains(w)) {
                    w.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Returns the field's "defaultValue" as a string, or null when the key is missing.
     */
    protected String getDefault(JSONObject field) {
        try {
            String defaultValue = field.getString(SCHEMA_KEY_DEFAULT);
            return defaultValue;
        } catch (JSONException e) {
            return null;
        }
    }

    protected FormWidget getWidget(Node node, String pushId) {
        FormWidget widget = null;
        Field field = node.getField();
        List<Rule> rules = field.getRules();
        if (rules != null && rules.size() > 0) {
            for (Rule rule : rules) {
                RuleAction evaluation = rule.getEvaluation();
                // A barcode rule wins over the field's input type, and the first matching rule
                // returns at once. A rule with no evaluation is skipped, as in populate.
                if (evaluation != null && evaluation.getType().equals(EVALUATION_TYPE) && evaluation.getTaskRef().equals(EVALUATION_TASKREF_BARCODE)) {
                    widget = new FormBarcodeScanner(FormActivity.this, node, this, pushId);
                    return widget;
                }
            }
        }
        // An input type that matches none of these leaves the widget null, and buildTemplate then
        // registers null under the field id.
        if (field.getInputType().equalsIgnoreCase(TEXT) || field.getInputType().equalsIgnoreCase(NUMBER)) {
            widget = new FormEditText(FormActivity.this, node, pushId);
        } else if (field.getInputType().equalsIgnoreCase(LIST)) {
            widget = new FormSpinner(FormActivity.this, node, pushId);
        } else if (field.getInputType().equalsIgnoreCase(CHECKBOX)) {
            widget = new FormCheckBox(FormActivity.this, node, pushId);
        } else if (field.getInputType().equalsIgnoreCase(DATE)) {
            widget = new FormDatePicker(FormActivity.this, node, pushId);
        } else if (field.getInputType().equalsIgnoreCase(SIGNATURE)) {
            widget = new FormSignature(FormActivity.this, node, this);
        } else if (field.getInputType().equalsIgnoreCase(PICTURE)) {
            widget = new FormSignature(FormActivity.this, node, this);
        }
        return widget;
    }

    /**
     * A result code of 1 loads the signature image from its fixed path into img_signature. The
     * result is then offered to the barcode scan parser as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1) {
            File file = new File("/sdcard/Technician/Signature/signature.png");
            if (file.exists()) {
                // Decode the filepath with BitmapFactory followed by the creation of a Bitmap
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ImageView imageView = (ImageView) findViewById(R.id.img_signature);

                // Set the decoded bitmap into ImageView
                imageView.setImageBitmap(myBitmap);
            }
        }
        // The scan parser returns null for request codes that are not its own, so other results
        // skip this block.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,
                resultCode, data);
        // The scan goes to the scanner awaiting it, and the id is reset to -1 so a later result is
        // not delivered to it again.
        if (scanResult != null && currentBarcodeScannerId != -1) {
            FormBarcodeScanner activeScanner = barcodeScannerMap.get(currentBarcodeScannerId);
            if (activeScanner != null) {
                activeScanner.handleScanResult(scanResult);
            }
            currentBarcodeScannerId = -1;
            return;
        }
    }

    /**
     * Paged mode only, since pager and pagerAdapter are set only there. It moves to the new page's
     * position with animation.
     */
    public void addView(View type) {
        int pos = pagerAdapter.addView(type);
        pager.setCurrentItem(pos, true);
    }

    /**
     * When the returned position equals the new page count, it points past the end, so the pager
     * steps back one. For example, with 3 pages where the third is removed, position 2 becomes 1.
     */
    public void removeView(View type) {
        int pos = pagerAdapter.removeView(pager, type);
        if (pos == pagerAdapter.getCount()) {
            --pos;
        }
        pager.setCurrentItem(pos);
    }

    /**
     * Returns the adapter's view at the pager's current index.
     */
    public View getCurrentPage() {
        return pagerAdapter.getView(pager.getCurrentItem());
    }

    /**
     * Moves, with animation, to whatever position the adapter reports for this view.
     */
    public void setCurrentPage(View view) {
        int position = pagerAdapter.getItemPosition(view);
        pager.setCurrentItem(position, true);
    }
}
