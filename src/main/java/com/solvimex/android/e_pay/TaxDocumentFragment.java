/*
 * Lists tax documents and opens the password screen for the one tapped. newInstance stores the
 * file JSON array as a string argument. onCreateView inflates the layout and calls refreshContent,
 * which parses that string into four parallel lists of id, key, name and display text and binds
 * them through the inner TaxDocumentAdapter. A tap, after a 1000 ms repeat guard, reads the four
 * values at the tapped position from the adapter and passes them in an intent. A swipe re-runs
 * refreshContent on the same argument.
 */
package com.solvimex.android.e_pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxDocumentFragment extends Fragment {
    /**
     * Elapsed-realtime of the last accepted tap, kept for the fragment's lifetime; the starting
     * value 0 lets the first tap through.
     */
    private long mLastClickTime = 0;
    JSONArray filesObj;
    ExpandableListView expandableListView;
    ExpandableListAdapter expandableListAdapter;
    List<String> expandableListTitle;
    HashMap<String, List<String>> expandableListDetail;

    View rootView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    public static TaxDocumentFragment newInstance(JSONArray data) {
        TaxDocumentFragment f = new TaxDocumentFragment();
        Log.d("data in fragment",""+data);
        // Supply the files as an argument.
        Bundle args = new Bundle();
        // Stored as a string because a Bundle has no JSONArray type; a null data throws on
        // toString.
        args.putString("files", data.toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_tax_document, container, false);
        refreshContent();
        return rootView;
    }

    /**
     * A swipe rebuilds from the argument captured at creation, so it shows the same files again.
     */
    private void refreshContent(){
        try {
            // Get argument
            filesObj = new JSONArray(getArguments().getString("files"));
            Log.d("dataObjs", "refreshContent: "+filesObj);
            // Set data to Arr
            List<String> file_id = new ArrayList<String>();
            List<String> file_key = new ArrayList<String>();
            List<String> file_name = new ArrayList<String>();
            List<String> file_display = new ArrayList<String>();
            // Collect each file's fields
            for (int i=0; i<filesObj.length();i++) {
                // get throws JSONException for a missing key. The catch below then logs it, the
                // list is left unbound, and the swipe setup still runs.
                JSONObject fileObj = (JSONObject) filesObj.get(i);
                // Appending "" turns any JSON value into text; for example, a numeric id 17
                // becomes "17".
                file_id.add(fileObj.get("id")+"");
                file_key.add(fileObj.get("key")+"");
                file_name.add(fileObj.get("name")+"");
                file_display.add(fileObj.get("display")+"");
            }
            // Declared final so the click listener can read from it.
            final TaxDocumentAdapter adapter = new TaxDocumentAdapter(getActivity(),file_id,file_key,file_name,file_display);
            ListView lv= (ListView) rootView.findViewById(R.id.listViewTaxDocument);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Intent intent = new Intent(getActivity(), PdfPasswordActivity.class);
                    intent.putExtra("file_id",adapter.getFileId(position));
                    intent.putExtra("file_key",adapter.getFileKey(position));
                    intent.putExtra("file_name",adapter.getFileName(position));
                    intent.putExtra("file_display",adapter.getFileDisplay(position));
                    startActivity(intent);
                }
            });


        } catch (JSONException t) {
            Log.d("Error JSONException", t+"");
        }

        // Each call registers a fresh listener in place of the previous one.
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Set the OnRefreshListener on the SwipeRefreshLayout
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
                Snackbar.make(rootView, "Refresh", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // Stops the spinner once the synchronous rebuild has finished.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Reads from the four parallel lists by position; it keeps the lists passed in rather than
     * building its own.
     */
    private class TaxDocumentAdapter extends BaseAdapter {

        Context mContext;
        List<String> file_id;
        List<String> file_key;
        List<String> file_name;
        List<String> file_display;

        public TaxDocumentAdapter(Context mContext, List<String> file_id, List<String> file_key,List<String> file_name,List<String> file_display) {

            this.mContext = mContext;
            this.file_id = file_id;
            this.file_key = file_key;
            this.file_name = file_name;
            this.file_display = file_display;
        }

        @Override
        public int getCount() {
            // The count comes from the id list alone; all four lists are filled in the same loop,
            // so they share this length.
            return file_id.size();
        }

        @Override
        public Object getItem(int position) {
            // The item for a row is the file's id string.
            return file_id.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listener relies on position, not id.
            return 0;
        }

        public String getFileId(int position) {
            return file_id.get(position);
        }

        public String getFileKey(int position) {
            return file_key.get(position);
        }

        public String getFileName(int position) {
            return file_name.get(position);
        }

        public String getFileDisplay(int position) {
            return file_display.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates only when no recycled row is given; a reused row just gets its text
            // replaced.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_tax_document, parent, false);
            }

            TextView TV_file_name = (TextView)convertView.findViewById(R.id.TV_file_name);
            // Rows show the display text, not the file name.
            TV_file_name.setText(file_display.get(position));

            return convertView;
        }
    }

}
