/*
 * Lists form templates in a RecyclerView, one row for each entry of a map from key to
 * TemplateInfo. Each bind takes the entry at the row's position in key order and parses its
 * template JSON into a Template. It shows the template's label and adds a red asterisk when any
 * field has a rule of the "exists" evaluation kind. The map must be a TreeMap, because binding
 * casts it to one to get a sorted order for positions.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.templatelibrary.formcontrols.FormActivity;
import com.welvavex.templatelibrary.templatebeans.Node;
import com.welvavex.templatelibrary.templatebeans.Rule;
import com.welvavex.templatelibrary.templatebeans.RuleAction;
import com.welvavex.templatelibrary.templatebeans.Template;
import com.welvavex.templatelibrary.to.TemplateInfo;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FormAttachmentArrayAdapter extends  RecyclerView.Adapter<FormAttachmentArrayAdapter.MyViewHolder> {

	public List<TemplateInfo> templateInfoList;
	TemplateInfo templateInfo;
	private Context context;
	int selectedIndex = -1;
	private Map<String, TemplateInfo> templateInfoMap;

	public FormAttachmentArrayAdapter(Map<String, TemplateInfo> objects) {
		// The map is kept by reference, and getItemCount and binding read it directly.
		this.templateInfoMap = objects;
	}

	@Override
	public FormAttachmentArrayAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.form_list_adapter, viewGroup, false);

		return new FormAttachmentArrayAdapter.MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(FormAttachmentArrayAdapter.MyViewHolder viewHolder, int position) {
		// Position maps to the key in sorted order: for keys "a", "b" and "c", position 1 gives
		// the entry for "b".
		TemplateInfo templateInfo = (TemplateInfo) getElementByIndex((TreeMap<String, TemplateInfo>) templateInfoMap, position);
		Gson gson = new Gson();
		JsonReader templateJsonReader = new JsonReader(new StringReader(templateInfo.getTemplate()));
		// Lenient mode lets Gson accept template text that is not strict JSON.
		templateJsonReader.setLenient(true);
		Template templateBean = gson.fromJson(templateJsonReader, Template.class);
		List<Node> nodes = templateBean.getNodes();
		String formName = templateBean.getLabel();
		// The plain label is set first, so a recycled holder never keeps an asterisk from the form
		// it showed before.
		viewHolder.catalogFileName.setText(templateBean.getLabel());
		// Marks the form as mandatory once the first matching rule is found
		boolean mandatoryFound = false;
		for (Node node : nodes) {
			List<Rule> rules = node.getField().getRules();
			if (rules != null && rules.size() > 0) {
				for (Rule rule : rules) {
					RuleAction evaluation = rule.getEvaluation();
					// Check for Non empty evaluation
					if (evaluation.getType().equals(FormActivity.EVALUATION_TYPE) && evaluation.getTaskRef().equals(FormActivity.EVALUATION_TASKREF_EXISTS)) {

						// For a label "Survey" this gives "Survey <font color='red'>*</font>",
						// which Html.fromHtml renders with a red star.
						formName = formName + " " + "<font color='red'>" + "*" + "</font>";

						viewHolder.catalogFileName.setText(Html.fromHtml(formName), TextView.BufferType.SPANNABLE);
						mandatoryFound = true;
						break;
					}
					
				}
				// Leaving the outer loop as well keeps each form to one asterisk, even when
				// several fields match.
				if (mandatoryFound) {
					break;
				}
			}

		}

        viewHolder.catalogIcon.setImageResource(R.drawable.closure_attributes);
	}

	@Override
	public int getItemCount() {
		// A null map gives an empty list.
		if (templateInfoMap != null) {
			return templateInfoMap.size();
		} else {
			return 0;
		}
	}

	public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView catalogFileName;
        TextView catalogDescription;
        ImageView catalogIcon;

		public MyViewHolder(View view) {
			super(view);
            catalogFileName = (TextView) view
                    .findViewById(R.id.catalogFileName);
            catalogDescription = (TextView) view
                    .findViewById(R.id.catalogDescription);
            catalogIcon = (ImageView) view.findViewById(R.id.catalogIcon);
			
		}
	}

	public Object getElementByIndex(TreeMap<String, TemplateInfo> targetTreeMap, int index) {
		// The key set is copied to an array on every call, so each lookup takes time linear in the
		// map size. An index outside 0 to size-1 throws.
		Object key = targetTreeMap.keySet().toArray()[index];
		return targetTreeMap.get(key);
	}

}
