/*
 * Tests the payslip flow that follows a tap in the list. PdfPasswordActivity gets the file's id,
 * key, name and display text, and the typed PDF password makes it start PaySlipDetailActivity. The
 * detail screen's result then decides whether the password screen closes as well. Other cases
 * cover a wrong password, a saved file that is not a PDF, and saving the payslip to the Download
 * folder once the storage permissions are granted.
 */
package com.solvimex.android.e_pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PdfPasswordActivityTest extends EPayTestBase {
    /**
     * The password screen and the intent it started are kept so that the detail screen's result
     * can be fed back to it.
     */
    private PdfPasswordActivity screen;
    private Intent detailIntent;

    /** Signs alice in and opens her November payslip, as a tap in the payslip list does. */
    private void openPayslip() throws InterruptedException {
        logIn("ACME01", "alice", "alice-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfPasswordActivity.class)
                .putExtra("file_id", "101").putExtra("file_key", "k-a-2026-11")
                .putExtra("file_name", "payslip_2026_11.pdf").putExtra("file_display", "Payslip November 2026");
        screen = Robolectric.buildActivity(PdfPasswordActivity.class, intent).setup().get();
    }

    /** Types the PDF password, presses Done and opens the screen that PdfPasswordActivity starts for it. */
    private PaySlipDetailActivity read(String password) throws InterruptedException {
        EditText field = screen.findViewById(R.id.pdf_password);
        field.setText(password);
        // Sends IME_ACTION_DONE as the keyboard would, which is how the password is submitted
        // here.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // peek leaves the intent in place, so getNextStartedActivity can still take it on the next
        // line.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        detailIntent = shadowOf(screen).getNextStartedActivity();
        // Robolectric does not launch started activities, so the detail screen is built by hand
        // from the captured intent.
        return Robolectric.buildActivity(PaySlipDetailActivity.class, detailIntent).setup().get();
    }

    @Test
    public void readsThePayslipWithItsPdfPassword() throws Exception {
        openPayslip();
        PaySlipDetailActivity detail = read("0101");
        assertEquals("Payslip November 2026", detail.getTitle().toString());
        LinearLayout pages = detail.findViewById(R.id.LL_pages);
        assertEquals(1, pages.getChildCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        // A pixel with red below 100 counts as dark, that is, ink on the white page.
        int dark = 0;
        for (int pixel : pixels) {
            dark += Color.red(pixel) < 100 ? 1 : 0;
        }
        assertEquals(Color.WHITE, pixels[0]);
        // More than 500 dark pixels shows that text was drawn, and fewer than a twentieth of all
        // pixels shows that the page is not mostly dark.
        assertTrue("the page's text is drawn", dark > 500 && dark < pixels.length / 20);

        shadowOf(detail).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The result is delivered by hand, because Robolectric does not pass it between the two
        // activities.
        shadowOf(screen).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        // RESULT_OK makes the password screen finish too.
        assertTrue(detail.isFinishing() && screen.isFinishing());
    }

    @Test
    public void aWrongPdfPasswordOrFileCancels() throws Exception {
        openPayslip();
        PaySlipDetailActivity detail = read("9999");
        assertEquals("PDF Password Incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        shadowOf(screen).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        assertTrue(detail.isFinishing());
        // A cancel leaves the password screen open for another try.
        assertFalse(screen.isFinishing());

        // Overwrites the saved payslip with bytes that are not a PDF, so reopening the same intent
        // takes the IOException path.
        Files.write(new File(screen.getFilesDir(), "PaySlipPdf_101.pdf").toPath(), "no pdf".getBytes());
        detail = Robolectric.buildActivity(PaySlipDetailActivity.class, detailIntent).setup().get();
        assertEquals("This file is not a readable PDF", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void downloadsThePayslip() throws Exception {
        openPayslip();
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        // below Android 13, where the storage permission can be granted
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        screen.findViewById(R.id.btn_downloadfile).performClick();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Pressing download first asks for both storage permissions.
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // the download waits for the user's answer
        assertEquals(View.GONE, screen.findViewById(R.id.RL_reload).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The grant is delivered with request code 1 and both permissions granted, as the user's
        // answer would be.
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitForToast("File saved");
        assertEquals(View.GONE, screen.findViewById(R.id.RL_reload).getVisibility());
        byte[] pdf = Files.readAllBytes(new File(download, "PaySlipPdf_101.pdf").toPath());
        // Every PDF starts with %PDF, so the first four bytes show that a PDF body was saved.
        assertEquals("%PDF", new String(pdf, 0, 4));
    }
}
