/*
 * Shows pay-slip folders as an expandable list and opens the password screen for a chosen file.
 * newInstance stores the folder JSON array as a string argument. onCreateView inflates the layout
 * and calls refreshContent, which parses that string, gets a group-to-children map from
 * MatchingDataPaySlip and binds it through PaySlipExpandableAdapter. A child click uses the
 * child's text to look up the file's id, key and name in the same JSON array, and passes them in
 * an intent. A swipe re-runs refreshContent on the unchanged argument.
 */
package com.solvimex.android.e_pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PaySlipFragment extends Fragment {
    JSONArray foldersObj;

    ExpandableListView expandableListView;
    ExpandableListAdapter expandableListAdapter;
    List<String> expandableListTitle;
    HashMap<String, List<String>> expandableListDetail;

    View rootView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Serialises the array with toString so it fits in a Bundle, and refreshContent parses it
     * back; a null data throws here before any fragment is returned.
     */
    public static PaySlipFragment newInstance(JSONArray data) {
        PaySlipFragment f = new PaySlipFragment();
        Log.d("data in fragment",""+data);
        // Supply the folders as an argument.
        Bundle args = new Bundle();
        args.putString("folders", data.toString());
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_pay_slip, container, false);
        refreshContent();
        return rootView;
    }

    /**
     * Rebuilds the whole list from the argument, so a swipe shows the same data as at creation. A
     * JSONException skips the rest of the list setup, but the swipe setup after the catch still
     * runs.
     */
    private void refreshContent(){
        try {
            // Get argument
            foldersObj = new JSONArray(getArguments().getString("folders"));
            Log.d("dataObjs", "refreshContent: "+foldersObj);

            expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
            expandableListDetail = MatchingDataPaySlip.getData(foldersObj);
            // Group order follows the map's key-set iteration, and groupPosition later indexes
            // this same list, so titles and their children stay aligned.
            expandableListTitle = new ArrayList<String>(expandableListDetail.keySet());
            Log.d("11111111111111", "refreshContent: "+expandableListTitle);
            expandableListAdapter = new PaySlipExpandableAdapter(getActivity(), expandableListTitle, expandableListDetail);
            expandableListView.setAdapter(expandableListAdapter);
            // Guards expandGroup(0) against an empty map, where there is no group 0.
            if (!expandableListTitle.isEmpty()) {
                expandableListView.expandGroup(0);
            }
            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                }
            });
            expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                }
            });

            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    Intent intent = new Intent(getActivity(), PdfPasswordActivity.class);
                    // The child's string is the lookup key into foldersObj for all three values;
                    // the display text passed below is that same string.
                    intent.putExtra("file_id",MatchingDataPaySlip.getFileId(foldersObj,expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition)));
                    intent.putExtra("file_key",MatchingDataPaySlip.getFileKey(foldersObj,expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition)));
                    intent.putExtra("file_name",MatchingDataPaySlip.getFileName(foldersObj,expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition)));
                    intent.putExtra("file_display",expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition));
                    startActivity(intent);
                    // Returning false leaves the click unconsumed by this listener.
                    return false;
                }
            });
        } catch (JSONException t) {
            Log.d("Error JSONException", t+"");
        }

        // Each call sets a new listener, replacing the one from the previous call.
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Set the OnRefreshListener on the SwipeRefreshLayout
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //refreshing...
                refreshContent();
                Snackbar.make(rootView, "Refresh", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // The rebuild above is synchronous, so the spinner is stopped as soon as refreshContent
        // finishes, both on the first call from onCreateView and after a swipe.
        mSwipeRefreshLayout.setRefreshing(false);
    }
}
