package com.apps.ips.rubricscorer2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Edits what the PDF reports of GradeReport and Statistics put at their top: the header lines in
 * UserDB "pdfHeaderText" ("#!" between lines, "*!" for a comma) and the logo image, which they
 * read from Logo.png in the app's external files folder.
 */
public class SettingsPDFHeader extends SettingsScreen {

    static final int REQUEST_LOGO_IMAGE = 1;

    TextView headerSummary, logoSummary;
    ImageView logoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout cardLayout = buildPage(getString(R.string.settings_pdf), getString(R.string.pdf_header_info));
        headerSummary = addRow(cardLayout, getString(R.string.pdf_header_text), "", v -> editHeaderText());
        logoSummary = addRow(cardLayout, getString(R.string.pdf_logo), "", v -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_LOGO_IMAGE);
        });
        logoView = new ImageView(this);
        logoView.setAdjustViewBounds(true);
        logoView.setMaxHeight((int) (50 * density));
        logoView.setPadding(spacingUnit * 5, 0, 0, spacingUnit * 2);
        cardLayout.addView(logoView);
        addRow(cardLayout, getString(R.string.pdf_logo_remove), getString(R.string.pdf_logo_remove_summary), v -> {
            logoFile().delete();
            showHeader();
        });
        showHeader();
    }

    File logoFile() {
        return new File(getExternalFilesDir(null) + "/Logo.png");
    }

    String headerText() {
        return prefs.getString("pdfHeaderText", "").replace("#!", "\n").replace("*!", ",");
    }

    void showHeader() {
        headerSummary.setText(headerText().equals("") ? getString(R.string.pdf_header_none) : headerText());
        boolean hasLogo = logoFile().exists();
        logoSummary.setText(getString(hasLogo ? R.string.pdf_logo_set : R.string.pdf_logo_none));
        logoView.setImageBitmap(hasLogo ? BitmapFactory.decodeFile(logoFile().getPath()) : null);
        logoView.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
    }

    void editHeaderText() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(getString(R.string.pdf_header_hint));
        input.setText(headerText());
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pdf_header_text))
                .setView(input)
                .setPositiveButton(getString(R.string.save), (dialog, which) -> {
                    String text = input.getText().toString().trim().replace("\r", "");
                    prefsEditor.putString("pdfHeaderText", text.replace(",", "*!").replace("\n", "#!"));
                    prefsEditor.commit();
                    showHeader();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /** Stores the picked image as Logo.png, the file the PDF reports embed. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOGO_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap logo = BitmapFactory.decodeStream(in);
            if (logo == null) {
                throw new IOException("not an image");
            }
            try (FileOutputStream out = new FileOutputStream(logoFile())) {
                logo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException | SecurityException e) {
            Toast.makeText(this, getString(R.string.pdf_logo_failed), Toast.LENGTH_LONG).show();
        }
        showHeader();
    }
}
