/*
 * Backs an ExpandableListView with an ordered list of group titles and a map from each title to
 * its child strings. The group position picks a title, the title looks up the children, and the
 * child position indexes that list. Every title must therefore be a key of the map, or counting
 * and lookup fail on a null entry. Rows reuse recycled views and only replace their text.
 */
package com.solvimex.android.e_pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Payslip folders as groups, each with the display texts of its files as children.
 */
public class PaySlipExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> expandableListTitle;
    /**
     * The map is keyed by group title, so two groups with the same title share one child list.
     */
    private HashMap<String, List<String>> expandableListDetail;

    public PaySlipExpandableAdapter(Context context, List<String> expandableListTitle,
                                    HashMap<String, List<String>> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
    }

    @Override
    public int getGroupCount() {
        return expandableListTitle.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty list yields a group with no children, while a title that is absent from the map
        // throws here.
        return expandableListDetail.get(expandableListTitle.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return expandableListTitle.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are bare positions and child ids repeat across groups, which is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Groups use the platform's single-line expandable item, whose text1 view holds the
            // title.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Children reuse the tax-document row layout, which provides the TV_file_name view.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_tax_document, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.TV_file_name)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for child clicks to reach the list's listener.
        return true;
    }
}
