package com.apps.ips.rubricscorer2;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * What SettingsBackup, SettingsPDFHeader, SettingsSecurity and SettingsCloudAccount share, in the
 * style of the other settings screens: built in code, a toolbar whose up arrow closes the screen,
 * one card of rows, and the UserDB preferences. All of them are started with the "scale" extra.
 */
abstract class SettingsScreen extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    float density;
    int spacingUnit, rowBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("UserDB", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        rowBackground = outValue.resourceId;
        density = getIntent().getExtras().getFloat("scale");
        spacingUnit = (int) (5 * density);
    }

    /**
     * The page of the settings screens: a toolbar with an up arrow, then a card that starts with
     * the info text. Returns the card, to which the rows are added.
     */
    LinearLayout buildPage(String title, String info) {
        LinearLayout pageLayout = new LinearLayout(this);
        pageLayout.setOrientation(LinearLayout.VERTICAL);
        pageLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray244));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gray244));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        pageLayout.addView(toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = systemBars.top;
            v.setLayoutParams(params);
            return WindowInsetsCompat.CONSUMED;
        });

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int dpWidth = (int) (size.x / density);
        LinearLayout padderLayout = new LinearLayout(this);
        padderLayout.setOrientation(LinearLayout.VERTICAL);
        int side = dpWidth > 900 ? size.x / 4 : dpWidth > 500 ? size.x / 6 : spacingUnit * 2;
        padderLayout.setPadding(side, spacingUnit * 2, side, spacingUnit * 2);
        padderLayout.setClipToPadding(false);

        LinearLayout cardLayout = new LinearLayout(this);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setPadding(spacingUnit, spacingUnit, spacingUnit, spacingUnit);
        cardLayout.setBackgroundResource(R.drawable.card_bkgrd);
        cardLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightFill), PorterDuff.Mode.MULTIPLY);
        cardLayout.setElevation(5);
        padderLayout.addView(cardLayout);

        TextView infoText = new TextView(this);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        infoText.setTextColor(ContextCompat.getColor(this, R.color.dark8b));
        infoText.setText(info);
        infoText.setPadding(spacingUnit * 2, spacingUnit * 4, spacingUnit, spacingUnit * 3);
        cardLayout.addView(infoText);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(padderLayout);
        pageLayout.addView(scrollView);
        setContentView(pageLayout);
        return cardLayout;
    }

    /** A clickable row with a title and a summary; returns the summary, which may show a state. */
    TextView addRow(LinearLayout cardLayout, String title, String summary, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(spacingUnit * 3, spacingUnit * 2, spacingUnit, spacingUnit * 2);
        row.setClickable(true);
        row.setBackgroundResource(rowBackground);
        row.setOnClickListener(listener);

        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleText.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        TextView summaryText = new TextView(this);
        summaryText.setText(summary);
        summaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        summaryText.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        summaryText.setPadding(spacingUnit * 2, 0, 0, 0);
        row.addView(titleText);
        row.addView(summaryText);
        cardLayout.addView(row);
        return summaryText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blank_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
