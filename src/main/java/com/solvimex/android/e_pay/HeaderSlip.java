/*
 * List row that shows a section title, reporting HEADER_ITEM's ordinal as its view type.
 */
package com.solvimex.android.e_pay;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class HeaderSlip implements Item {

    private final String name;

    public HeaderSlip(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        // The number follows RowType's declaration order.
        return PaySlipAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            // The view is inflated without a parent. A recycled convertView is reused.
            view = inflater.inflate(R.layout.row_slip_header, null);
        } else {
            view = convertView;
        }
        ((TextView) view).setText(name);

        return view;
    }
}
