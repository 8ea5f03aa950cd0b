/*
 * Checks that PaySlipAdapter hands its work to its items. Two HeaderSlip rows give two list
 * entries and a single view type equal to HEADER_ITEM's ordinal, and a header row view is reused
 * with new text when it comes back as convertView.
 */
package com.solvimex.android.e_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PaySlipAdapterTest extends EPayTestBase {

    @Test
    public void listsHeaderRows() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        PaySlipAdapter adapter = new PaySlipAdapter(list.getContext(), Arrays.<Item>asList(new HeaderSlip("2026"), new HeaderSlip("2025")));
        list.setAdapter(adapter);
        assertEquals(2, list.getCount());
        assertEquals(1, adapter.getViewTypeCount());
        assertEquals(PaySlipAdapter.RowType.HEADER_ITEM.ordinal(), adapter.getItemViewType(1));
        TextView row = (TextView) adapter.getView(0, null, list);
        assertEquals("2026", row.getText().toString());
        // Passing the first row back as convertView must return that same view, now showing the
        // second title.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("2025", row.getText().toString());
    }
}
