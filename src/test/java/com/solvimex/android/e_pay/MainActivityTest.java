/*
 * Exercises the home screen after a real login through the test server. The tests check the two
 * tabs and their titles, the menu entry for the PDF password, and the payslip folders with their
 * expansion state and pull-to-refresh. They also check the tax document list, that a tap on a file
 * starts PdfPasswordActivity with that file's fields, and that a refused token sends the user back
 * to the login screen.
 */
package com.solvimex.android.e_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends EPayTestBase {

    /**
     * The tax document list appears only after slip_list has answered and the pager has built both
     * pages.
     */
    private static MainActivity home() throws InterruptedException {
        logIn("ACME01", "alice", "alice-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.listViewTaxDocument) != null);
        return main;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The PdfPasswordActivity that the tap started must get that file's fields. */
    private static void assertOpens(MainActivity main, String id, String key, String name, String display) {
        // getNextStartedActivity consumes the intent, so each tap can be checked only once.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("file_id"));
        assertEquals(key, next.getStringExtra("file_key"));
        assertEquals(name, next.getStringExtra("file_name"));
        assertEquals(display, next.getStringExtra("file_display"));
    }

    @Test
    public void showsTheTwoTabsAndTheMenu() throws Exception {
        MainActivity main = home();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Pay Slip", tabs.getTabAt(0).getText());
        assertEquals("Tax Document", tabs.getTabAt(1).getText());
        // The pager opens on the payslip page.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        shadowOf(main).clickMenuItem(R.id.action_forget_pdf_password);
        assertEquals(ForgetPdfPasswordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsThePayslipFolders() throws Exception {
        MainActivity main = home();
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        ExpandableListAdapter folders = list.getExpandableListAdapter();
        assertEquals(2, folders.getGroupCount());
        assertEquals("2026", text(folders.getGroupView(0, true, null, list), android.R.id.text1));
        assertEquals("Payslip October 2026", text(folders.getChildView(0, 1, true, null, list), R.id.TV_file_name));
        // The first folder opens expanded on its own, while the second starts closed.
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));

        list.expandGroup(1);
        // Flat positions count visible rows. With both groups open and the first holding two
        // files, 0 is the first folder, 1 and 2 are its files, 3 is the second folder, and 4 is
        // that folder's first file.
        list.performItemClick(null, 4, 0);
        assertOpens(main, "103", "k-a-2025-12", "payslip_2025_12.pdf", "Payslip December 2025");

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // The refresh listener is read by reflection and called directly, as a swipe down would
        // do.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // A refresh installs a new adapter instance built from the reloaded folders.
        assertNotSame(folders, list.getExpandableListAdapter());
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void showsAnEmptyPayslipList() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Hosts the fragment alone with an empty folders array, to show that no data gives zero
        // groups instead of an error.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, PaySlipFragment.newInstance(new JSONArray())).commitNow();
        assertEquals(0, ((ExpandableListView) host.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void listsTheTaxDocuments() throws Exception {
        MainActivity main = home();
        ListView list = main.findViewById(R.id.listViewTaxDocument);
        // This user has exactly one tax document.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tax Certificate 2025", text(list.getAdapter().getView(0, null, list), R.id.TV_file_name));
        list.performItemClick(null, 0, 0);
        assertOpens(main, "201", "k-a-tax-2025", "tax_2025.pdf", "Tax Certificate 2025");
    }

    @Test
    public void aRefusedTokenBringsTheLoginBack() throws Exception {
        // A token the server rejects makes slip_list answer with a code other than 200 and a
        // display message.
        prefs().edit().putString("company_code", "ACME01").putString("token", "expired").putString("user_key", "uk-alice").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(main::isFinishing);
        // The toast shows the display text from data[0] of the refusal.
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast());
        assertEquals(UserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
