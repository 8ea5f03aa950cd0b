/*
 * Renders a PDF from the app's files directory into a vertical stack of bitmaps, using the file
 * name and password carried in the intent extras. It reports the outcome to its caller only
 * through the activity result. All rendering runs on the main thread inside onCreate, so every
 * page is drawn before the screen first appears.
 */
package com.solvimex.android.e_pay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * Shows the payslip PDF that PdfPasswordActivity saved in the files dir, opened with the typed PDF
 * password, one image a page. A wrong password or a broken file cancels, so that the password can
 * be typed again; Done returns RESULT_OK.
 */
public class PaySlipDetailActivity extends AppCompatActivity {
    private static final String TAG = PaySlipDetailActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_slip_detail);

        Bundle bundle = getIntent().getExtras();
        // The intent must carry file_display, pdfPathName and pdf_password; if it has no extras at
        // all, getExtras returns null and this line throws.
        setTitle(bundle.getString("file_display"));
        // PDFBox's Android port needs its resources loaded from a Context before a document is
        // opened.
        PDFBoxResourceLoader.init(getApplicationContext());
        // pdfPathName is a file name relative to getFilesDir, such as PaySlipPdf_101.pdf in the
        // tests.
        File file = new File(getFilesDir(), bundle.getString("pdfPathName"));
        LinearLayout pages = (LinearLayout) findViewById(R.id.LL_pages);
        try {
            PDDocument document = PDDocument.load(file, bundle.getString("pdf_password"));
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                ImageView page = new ImageView(this);
                page.setAdjustViewBounds(true);
                // Scale 2 renders at twice the PDF's 72 dpi, so an A4 page of 595 by 842 points
                // becomes a bitmap of 1190 by 1684 pixels.
                page.setImageBitmap(renderer.renderImage(i, 2));
                pages.addView(page);
            }
            document.close();
        } catch (InvalidPasswordException e) {
            cancel(R.string.pdf_password_incorrect);
        } catch (IOException e) {
            Log.e(TAG, "onCreate: ", e);
            cancel(R.string.not_a_pdf);
        }
    }

    /**
     * Shows the given string resource and ends with RESULT_CANCELED, so the caller can ask for the
     * password again.
     */
    private void cancel(int message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.btn_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done is the only path in this class that returns RESULT_OK.
        if (item.getItemId() == R.id.action_done) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
