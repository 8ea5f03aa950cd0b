/*
 * Contract for list rows: report a view type number and build or reuse a view.
 */
package com.solvimex.android.e_pay;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {

    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);

}
