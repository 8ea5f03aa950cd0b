/*
 * Adapts a list of Item rows for a ListView and hands both the view type and the view creation to
 * each item, passing one inflater made from the constructor's context.
 */
package com.solvimex.android.e_pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists Item rows; each row gives its own view type and view.
 */
public class PaySlipAdapter extends ArrayAdapter<Item> {
    private LayoutInflater mInflater;

    /**
     * The size of this enum is the adapter's view-type count, so every getViewType value an Item
     * returns must be below it; with only HEADER_ITEM that value must be 0.
     */
    public enum RowType {
        HEADER_ITEM
    }

    public PaySlipAdapter(Context context, List<Item> items) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed through so that an item can reuse a recycled row of its own type.
        return getItem(position).getView(mInflater, convertView);
    }
}
