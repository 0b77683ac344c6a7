/*
 * Builds the settings hub screen entirely in code: a toolbar above a scroll view of tappable rows,
 * each with a round colored icon, a title and a one-line summary, that opens another settings
 * activity or an outside page. onCreate reads the device type and market from the launching intent
 * and measures the screen, builds every row first, and only then picks one of two arrangements by
 * screen width in dp: a single column of full-width rows, or titled cards holding pairs of rows
 * sized to a fixed column width. The density, deviceType and market fields stored there are what
 * the row click handlers later forward as extras. The storage permission dialog and
 * onRequestPermissionsResult form a loop: granting opens the backup screen, while refusing or
 * cancelling shows the explanation dialog again.
 */
package com.apps.ips.rubricscorer2;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SettingsMain extends AppCompatActivity {

    //GLOBALS
    float density;
    /**
     * Both are read from the launching intent's extras in onCreate and forwarded unchanged to most
     * child screens. deviceType "phone" or "stablet" locks the screen to portrait, and market
     * "Amazon" hides the security row, but only in the single-column layout.
     */
    String deviceType, market;
    /**
     * Passed to getSharedPreferences so the "UserDB" preferences file is opened in private mode,
     * readable only by this app.
     */
    int mode=MODE_PRIVATE;
    /**
     * Opened once in onCreate, before any view is built; prefsEditor is taken from the same
     * preferences object, so both refer to the "UserDB" file.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * screenWidth and screenHeight are raw pixels from the default display; screenWidthDp is
     * screenWidth divided by density and truncated, and it alone decides between the single-column
     * and card layouts.
     */
    int screenWidth, screenHeight, screenWidthDp;
    /**
     * Five dp converted to pixels and truncated, the base unit for every inset on this screen; at
     * density 2.0 it is 10 px, at density 1.5 it is 7 px.
     */
    int padding;
    Display display;

    /**
     * Returns true only when Google Play services reports SUCCESS; a user-recoverable error and
     * every other failure code both give false, and no resolution dialog is shown for the
     * recoverable case. onCreate uses the result to decide whether the Google Classroom and bulk
     * email rows appear.
     */
    private boolean checkPlayServices() {
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // The recoverable case is checked first, but it leads to the same false result as the
        // general non-success branch below.
        if(GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
            return false;
        } else if(statusCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }//end checkPlayServices

    /**
     * Declared final with a constant initializer, which makes it a compile-time constant and so
     * usable as a case label in onRequestPermissionsResult. The same value is handed to
     * requestPermissions, so the result callback can tell this request apart from others.
     */
    final int permissionRequestCode = 101;

    /**
     * Shows a cancelable dialog explaining why storage access is needed. Only the OK button starts
     * a permission request; cancel, back or a tap outside just closes the dialog, and then no
     * result callback follows. Within this class it is reached from onRequestPermissionsResult
     * when the permission was refused.
     */
    public void showStoragePermissionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.requestStoragePermission_title));
        // The fixed English sentence is joined with a localized string resource, so only the
        // second part of the message changes with the device language.
        String message = "The storage permission is needed to save and restore backup files.\n\n"+getString(R.string.requestStoragePermission_about);
        alertDialog
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.common_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The request runs asynchronously; the system later delivers the
                                // user's answer to onRequestPermissionsResult under
                                // permissionRequestCode, which is where the backup screen is
                                // finally opened.
                                ActivityCompat.requestPermissions(SettingsMain.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                        })
                .setNegativeButton(getString(R.string.common_cancel),
                        new DialogInterface.OnClickListener() {
                            // Left empty on purpose: cancelling makes no permission request, so
                            // the screen simply stays as it is.
                            public void onClick(DialogInterface dialog, int id) {
                                //do nothing
                            }
                        });
        // The dialog is built and shown on each call; no reference is kept, so a repeated refusal
        // creates a new dialog every time.
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Builds the whole screen in one pass. It reads the extras and display metrics into the
     * fields, creates the toolbar and all eleven rows with their click handlers, then places the
     * rows either into a single column or into five cards, and finally sets the root layout as the
     * content view. The rows must all exist before the layout branch, because both branches only
     * rearrange already-built views.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences are opened before the views are built; nothing later in onCreate depends
        // on their contents.
        prefs = getSharedPreferences("UserDB", mode);
        prefsEditor = prefs.edit();

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground once, following references, so
        // outValue.resourceId names a drawable. Every row reuses that id as its background, giving
        // all rows the theme's pressed-state feedback.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        Intent intent = getIntent();
        // The launching intent must carry extras: getExtras returns null without them, and the
        // following getString calls would then fail. deviceType must also be non-null because
        // equals is called on it below, and market is dereferenced the same way in the
        // single-column branch.
        Bundle data = intent.getExtras();

        deviceType = data.getString("deviceType");
        market = data.getString("market");
        float scale = getResources().getDisplayMetrics().density;
        // Stored in the field so the click handlers can forward it as the "scale" extra to the
        // child screens.
        density = scale;
        padding = (int)(5*scale);

        Point size = new Point();
        display = getWindowManager().getDefaultDisplay();
        // getSize fills the Point with the display's usable size in pixels, which becomes
        // screenWidth and screenHeight.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Example: a 1600 px wide screen at density 2.0 gives 800 dp, which selects the card
        // layout with side padding; 1080 px at density 3.0 gives 360 dp, which selects the single
        // column.
        screenWidthDp = (int)(screenWidth/scale);
        // Only the two named device types are locked to portrait, following the sensor between
        // normal and reverse portrait; any other value leaves orientation to the system.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
        // getSupportActionBar below returns the bar backed by this toolbar only after this call.
        // The title is set on the toolbar again after the action bar setup so the settings title
        // is what shows.
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Shows the up arrow; tapping it reaches onOptionsItemSelected as android.R.id.home, which
        // finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.action_settings));

        LinearLayout rootGroup = new LinearLayout(this);
        rootGroup.setOrientation(LinearLayout.VERTICAL);
        rootGroup.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
        // The toolbar is the first child of the vertical root, so it stays fixed above the scroll
        // view that is added last and holds all the rows.
        rootGroup.addView(toolbar);

        // Pushes the toolbar down by the system bar top inset so it is not drawn under the status
        // bar. The cast holds because the toolbar was already added to a LinearLayout, whose
        // layout params extend MarginLayoutParams.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = systemBars.top;
            v.setLayoutParams(params);
            // Returning CONSUMED stops the insets from being passed on to the toolbar's own
            // children, so the top margin is applied once, here.
            return WindowInsetsCompat.CONSUMED;
        });

        // Icon and row sizes in pixels from fixed dp values; at density 2.0 each icon bitmap is 70
        // x 70 px and each row is 140 px tall.
        int iconSize=(int)(35*scale);
        int rowSize=(int)(70*scale);

        LinearLayout subscriptionRow = new LinearLayout(this);
        subscriptionRow.setOrientation(LinearLayout.HORIZONTAL);
        subscriptionRow.setGravity(Gravity.CENTER_VERTICAL);
        subscriptionRow.setClickable(true);
        // Row rendering is the same for every row: horizontal, vertically centered, clickable,
        // with the theme's selectable background and a fixed height of rowSize.
        subscriptionRow.setBackgroundResource(outValue.resourceId);
        subscriptionRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));

        // Each row icon is drawn the same way: the vector or bitmap resource is drawn onto a
        // square bitmap filled with a solid color, and the bitmap is then cropped to a circle,
        // giving a colored disc with the symbol inside.
        Drawable drawable = getDrawable(R.drawable.creditcard);
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap mBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawColor(Color.rgb(30,128,240));
        // This icon is inset by one padding on each side, while all the other icons use an inset
        // of one and a half paddings. At density 2.0 the symbol here covers pixels 10 to 60 of the
        // 70 px bitmap.
        drawable.setBounds(padding,padding,(iconSize-padding),(iconSize-padding));
        drawable.draw(canvas);
        // setCircular crops the square bitmap to a circle, so the fill color only shows as a round
        // disc behind the symbol.
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), mBitmap);
        dr.setCircular(true);
        ImageView image = new ImageView(this);
        image.setImageDrawable(dr);
        // The left padding of six units pushes the icon in from the row edge, the right padding of
        // two separates it from the text; at density 2.0 that is 60 px and 20 px.
        image.setPadding((padding*6),padding,(padding*2),padding);

        LinearLayout llsubscription = new LinearLayout(this);
        llsubscription.setGravity(Gravity.CENTER_VERTICAL);
        llsubscription.setOrientation(LinearLayout.VERTICAL);
        // MATCH_PARENT on both axes lets the text column take the rest of the row beside the icon,
        // and its vertical centering keeps title and summary in the middle of the row height.
        llsubscription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // These values go to setTextSize(float), which takes scaled pixels, so the titles and
        // summaries follow the user's font size setting.
        float titleSize = 16;
        float summarySize = 14;

        TextView subscriptionTV = new TextView(this);
        subscriptionTV.setPadding(padding*2,0,padding,0);
        subscriptionTV.setTextSize(titleSize);
        subscriptionTV.setText(getString(R.string.title_subscription));

        TextView subscriptionSummaryTV = new TextView(this);
        subscriptionSummaryTV.setPadding(padding*2,0,padding,0);
        subscriptionSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        subscriptionSummaryTV.setTextSize(summarySize);
        subscriptionSummaryTV.setText(getString(R.string.title_subscription_summary));

        // Each row handler starts its target activity with a fresh intent; only the extras put on
        // that intent reach the target, and these vary from row to row.
        subscriptionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(SettingsMain.this, SettingsSubscription.class);
                // "scale" carries the density field, so the child screen gets the same density
                // value without measuring it again.
                myIntent.putExtra("scale",density);
                myIntent.putExtra("deviceType",deviceType);
                myIntent.putExtra("market",market);
                startActivity(myIntent);
            }
        });

        llsubscription.addView(subscriptionTV);
        llsubscription.addView(subscriptionSummaryTV);
        subscriptionRow.addView(image);
        subscriptionRow.addView(llsubscription);

        LinearLayout dataBackupRow = new LinearLayout(this);
        dataBackupRow.setOrientation(LinearLayout.HORIZONTAL);
        dataBackupRow.setGravity(Gravity.CENTER_VERTICAL);
        dataBackupRow.setClickable(true);
        dataBackupRow.setBackgroundResource(outValue.resourceId);
        dataBackupRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));

        Drawable backupDrawable = getDrawable(R.drawable.t_export);
        backupDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap bBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas bcanvas = new Canvas(bBitmap);
        bcanvas.drawColor(Color.rgb(97,173,15));
        // With integer division the inset is rounded down: at density 1.0 padding is 5 and the
        // inset is 15/2 = 7 px; at density 2.0 it is 15 px, leaving the symbol 40 px of the 70 px
        // disc.
        backupDrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        backupDrawable.draw(bcanvas);
        RoundedBitmapDrawable bdr = RoundedBitmapDrawableFactory.create(getResources(), bBitmap);
        bdr.setCircular(true);
        ImageView bimage = new ImageView(this);
        bimage.setImageDrawable(bdr);
        bimage.setPadding((padding*6),padding,(padding*2),padding);

        LinearLayout llbackup = new LinearLayout(this);
        llbackup.setGravity(Gravity.CENTER_VERTICAL);
        llbackup.setOrientation(LinearLayout.VERTICAL);
        llbackup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView backupTV = new TextView(this);
        backupTV.setPadding(padding*2,0,padding,0);
        backupTV.setTextSize(titleSize);
        backupTV.setText(getString(R.string.data_backup_prefs));

        TextView backupSummaryTV = new TextView(this);
        backupSummaryTV.setPadding(padding*2,0,padding,0);
        backupSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        backupSummaryTV.setTextSize(summarySize);
        backupSummaryTV.setText(getString(R.string.data_backup_summary));

        dataBackupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(SettingsMain.this, SettingsBackup.class);
                myIntent.putExtra("scale",density);
                myIntent.putExtra("deviceType",deviceType);
                myIntent.putExtra("market",market);
                startActivity(myIntent);
            }
        });

        llbackup.addView(backupTV);
        llbackup.addView(backupSummaryTV);
        dataBackupRow.addView(bimage);
        dataBackupRow.addView(llbackup);

        LinearLayout prefsDisplayRow = new LinearLayout(this);
        prefsDisplayRow.setOrientation(LinearLayout.HORIZONTAL);
        prefsDisplayRow.setGravity(Gravity.CENTER_VERTICAL);
        prefsDisplayRow.setClickable(true);
        prefsDisplayRow.setBackgroundResource(outValue.resourceId);
        prefsDisplayRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));

        // The display layout screen receives scale and deviceType but no market extra.
        prefsDisplayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(SettingsMain.this, SettingsMainDisplay.class);
                myIntent.putExtra("scale",density);
                myIntent.putExtra("deviceType",deviceType);
                startActivity(myIntent);
            }
        });

        LinearLayout prefsdisplayLL = new LinearLayout(this);
        prefsdisplayLL.setGravity(Gravity.CENTER_VERTICAL);
        prefsdisplayLL.setOrientation(LinearLayout.VERTICAL);
        prefsdisplayLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        Drawable Pdrawable = getDrawable(R.drawable.t_preferences);
        Pdrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap pBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas pcanvas = new Canvas(pBitmap);
        pcanvas.drawColor(Color.rgb(253,150,31));
        Pdrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        Pdrawable.draw(pcanvas);
        RoundedBitmapDrawable pdr = RoundedBitmapDrawableFactory.create(getResources(), pBitmap);
        pdr.setCircular(true);

        ImageView pimage = new ImageView(this);
        pimage.setImageDrawable(pdr);
        pimage.setPadding((padding*6),padding,(padding*2),padding);

        TextView displayTV = new TextView(this);
        displayTV.setPadding(padding*2,0,padding,0);
        displayTV.setTextSize(titleSize);
        displayTV.setText(getString(R.string.preference_layout_settings));

        TextView prefsSummaryTV = new TextView(this);
        prefsSummaryTV.setPadding(padding*2,0,padding,0);
        prefsSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        prefsSummaryTV.setTextSize(summarySize);
        prefsSummaryTV.setText(getString(R.string.item_layout_settings_summary));

        prefsdisplayLL.addView(displayTV);
        prefsdisplayLL.addView(prefsSummaryTV);
        // The icon is added before the text column so that, in the horizontal row, it sits on the
        // left.
        prefsDisplayRow.addView(pimage);
        prefsDisplayRow.addView(prefsdisplayLL);

        LinearLayout PDFSettingsRow = new LinearLayout(this);
        PDFSettingsRow.setOrientation(LinearLayout.HORIZONTAL);
        PDFSettingsRow.setGravity(Gravity.CENTER_VERTICAL);
        PDFSettingsRow.setClickable(true);
        PDFSettingsRow.setBackgroundResource(outValue.resourceId);
        PDFSettingsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));

        Drawable pdfDrawable = getDrawable(R.drawable.t_pdf);
        pdfDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap pdfBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas pdfCanvas = new Canvas(pdfBitmap);
        pdfCanvas.drawColor(Color.rgb(117,42,224));
        pdfDrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        pdfDrawable.draw(pdfCanvas);
        RoundedBitmapDrawable pdfDR = RoundedBitmapDrawableFactory.create(getResources(), pdfBitmap);
        pdfDR.setCircular(true);
        ImageView PDFSettingsImage = new ImageView(this);
        PDFSettingsImage.setImageDrawable(pdfDR);
        PDFSettingsImage.setPadding((padding*6),padding,(padding*2),padding);

        // The PDF settings screen receives only the scale extra.
        PDFSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(SettingsMain.this, SettingsPDFHeader.class);
                myIntent.putExtra("scale",density);
                startActivity(myIntent);
            }
        });

        LinearLayout PDFSettingsLL = new LinearLayout(this);
        PDFSettingsLL.setGravity(Gravity.CENTER_VERTICAL);
        PDFSettingsLL.setOrientation(LinearLayout.VERTICAL);
        PDFSettingsLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView PDFSettingsTV = new TextView(this);
        PDFSettingsTV.setPadding(padding*2,0,padding,0);
        PDFSettingsTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        PDFSettingsTV.setTextSize(titleSize);
        PDFSettingsTV.setText(getString(R.string.settings_pdf));

        TextView PDFSettingsSummaryTV = new TextView(this);
        PDFSettingsSummaryTV.setPadding(padding*2,0,padding,0);
        PDFSettingsSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        PDFSettingsSummaryTV.setTextSize(summarySize);
        PDFSettingsSummaryTV.setText(getString(R.string.settings_pdf_summary));

        PDFSettingsLL.addView(PDFSettingsTV);
        PDFSettingsLL.addView(PDFSettingsSummaryTV);
        PDFSettingsRow.addView(PDFSettingsImage);
        PDFSettingsRow.addView(PDFSettingsLL);

        LinearLayout protectionRow = new LinearLayout(this);
        protectionRow.setOrientation(LinearLayout.HORIZONTAL);
        protectionRow.setGravity(Gravity.CENTER_VERTICAL);
        protectionRow.setClickable(true);
        protectionRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));
        // The security row is built for both layouts, but whether it is shown depends on the
        // branch: the card layout always adds it, the single column leaves it out for the Amazon
        // market.
        protectionRow.setBackgroundResource(outValue.resourceId);

        Drawable sdrawable = getDrawable(R.drawable.key_n);
        sdrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap sBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas scanvas = new Canvas(sBitmap);
        scanvas.drawColor(Color.rgb(234,64,122));
        sdrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        sdrawable.draw(scanvas);
        RoundedBitmapDrawable sdr = RoundedBitmapDrawableFactory.create(getResources(), sBitmap);
        sdr.setCircular(true);

        ImageView simage = new ImageView(this);
        simage.setImageDrawable(sdr);
        simage.setPadding((padding*6),padding,(padding*2),padding);

        LinearLayout llSecurity = new LinearLayout(this);
        llSecurity.setGravity(Gravity.CENTER_VERTICAL);
        llSecurity.setOrientation(LinearLayout.VERTICAL);
        llSecurity.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView securityTV = new TextView(this);
        securityTV.setPadding(padding*2,0,padding,0);
        securityTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        securityTV.setTextSize(titleSize);
        securityTV.setText(getString(R.string.security));

        TextView protectionSummaryTV = new TextView(this);
        protectionSummaryTV.setPadding(padding*2,0,padding,0);
        protectionSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        protectionSummaryTV.setTextSize(summarySize);
        protectionSummaryTV.setText(getString(R.string.security_summary));

        // The security screen receives scale and deviceType but no market extra.
        protectionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(SettingsMain.this, SettingsSecurity.class);
                myIntent.putExtra("scale",density);
                myIntent.putExtra("deviceType",deviceType);
                startActivity(myIntent);
            }
        });

        llSecurity.addView(securityTV);
        llSecurity.addView(protectionSummaryTV);
        protectionRow.addView(simage);
        protectionRow.addView(llSecurity);

        LinearLayout cloudRow = new LinearLayout(this);
        cloudRow.setOrientation(LinearLayout.HORIZONTAL);
        cloudRow.setGravity(Gravity.CENTER_VERTICAL);
        cloudRow.setClickable(true);
        cloudRow.setBackgroundResource(outValue.resourceId);
        cloudRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));

        LinearLayout cloudLL = new LinearLayout(this);
        cloudLL.setGravity(Gravity.CENTER_VERTICAL);
        cloudLL.setOrientation(LinearLayout.VERTICAL);
        cloudLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView cloudTV = new TextView(this);
        cloudTV.setPadding(padding*2,0,padding,0);
        cloudTV.setTextSize(titleSize);
        cloudTV.setText(getString(R.string.cloudsettings_name_of_activity));

        TextView cloudSummaryTV = new TextView(this);
        cloudSummaryTV.setPadding(padding*2,0,padding,0);
        cloudSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        cloudSummaryTV.setTextSize(summarySize);
        cloudSummaryTV.setText(getString(R.string.cloud_setup_prefs));

        Drawable cdrawable = getDrawable(R.drawable.cloudupload);
        cdrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap cBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas ccanvas = new Canvas(cBitmap);
        ccanvas.drawColor(Color.rgb(140,140,140));
        cdrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        cdrawable.draw(ccanvas);
        RoundedBitmapDrawable cdr = RoundedBitmapDrawableFactory.create(getResources(), cBitmap);
        cdr.setCircular(true);

        ImageView cimage = new ImageView(this);
        cimage.setImageDrawable(cdr);
        cimage.setPadding((padding*6),padding,(padding*2),padding);

        // The cloud account screen receives all three extras, like the subscription and backup
        // rows.
        cloudRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(SettingsMain.this, SettingsCloudAccount.class);
                myIntent.putExtra("scale",density);
                myIntent.putExtra("deviceType",deviceType);
                myIntent.putExtra("market",market);
                startActivity(myIntent);
            }
        });

        cloudLL.addView(cloudTV);
        cloudLL.addView(cloudSummaryTV);
        cloudRow.addView(cimage);
        cloudRow.addView(cloudLL);
        //----------------------------------------
        // LAUNCH ACTIVITY
        //----------------------------------------
        LinearLayout launchActivityRow = new LinearLayout(this);
        launchActivityRow.setOrientation(LinearLayout.HORIZONTAL);
        launchActivityRow.setGravity(Gravity.CENTER_VERTICAL);
        launchActivityRow.setClickable(true);
        launchActivityRow.setBackgroundResource(outValue.resourceId);
        launchActivityRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));

        Drawable ldrawable = getDrawable(R.drawable.rsemail);
        ldrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap lBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas lcanvas = new Canvas(lBitmap);
        lcanvas.drawColor(Color.rgb(23,90,226));
        ldrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        ldrawable.draw(lcanvas);
        RoundedBitmapDrawable ldr = RoundedBitmapDrawableFactory.create(getResources(), lBitmap);
        ldr.setCircular(true);

        ImageView launchImageView = new ImageView(this);
        launchImageView.setImageDrawable(ldr);
        launchImageView.setPadding((padding*6),padding,(padding*2),padding);

        LinearLayout LaunLL = new LinearLayout(this);
        LaunLL.setGravity(Gravity.CENTER_VERTICAL);
        LaunLL.setOrientation(LinearLayout.VERTICAL);
        LaunLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView launchTV = new TextView(this);
        launchTV.setPadding(padding*2,0,padding,0);
        launchTV.setTextSize(titleSize);
        launchTV.setText(getString(R.string.scoring_sheet_email));

        TextView launchSummaryTV = new TextView(this);
        launchSummaryTV.setPadding(padding*2,0,padding,0);
        launchSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        launchSummaryTV.setTextSize(summarySize);
        launchSummaryTV.setText(getString(R.string.scoring_sheet_email_summary2));

        // The bulk email options screen receives scale and deviceType but no market extra.
        launchActivityRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(SettingsMain.this, SettingsBulkEmailOptions.class);
                myIntent.putExtra("scale",density);
                myIntent.putExtra("deviceType",deviceType);
                startActivity(myIntent);
            }
        });

        LaunLL.addView(launchTV);
        LaunLL.addView(launchSummaryTV);
        launchActivityRow.addView(launchImageView);
        launchActivityRow.addView(LaunLL);
        //----------------------------------------
        // LAUNCH GOOGLE CLASSROOM ACTIVITY
        //----------------------------------------
        LinearLayout launchClassroomActivityRow = new LinearLayout(this);
        launchClassroomActivityRow.setOrientation(LinearLayout.HORIZONTAL);
        launchClassroomActivityRow.setGravity(Gravity.CENTER_VERTICAL);
        launchClassroomActivityRow.setClickable(true);
        launchClassroomActivityRow.setBackgroundResource(outValue.resourceId);
        launchClassroomActivityRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));

        LinearLayout LaunClsrLL = new LinearLayout(this);
        LaunClsrLL.setGravity(Gravity.CENTER_VERTICAL);
        LaunClsrLL.setOrientation(LinearLayout.VERTICAL);
        LaunClsrLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView launchClsrTV = new TextView(this);
        launchClsrTV.setPadding(padding*2,0,padding,0);
        launchClsrTV.setTextSize(titleSize);
        // This title is a fixed literal rather than a string resource, so it is not translated
        // with the rest of the screen.
        launchClsrTV.setText("Google Classroom");

        TextView launchClsrSummaryTV = new TextView(this);
        launchClsrSummaryTV.setPadding(padding*2,0,padding,0);
        launchClsrSummaryTV.setTextSize(summarySize);
        launchClsrSummaryTV.setText(getString(R.string.gc_settings_summary));
        launchClsrSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));

        Drawable gdrawable = getDrawable(R.drawable.googleclassroom);
        gdrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap gBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas gcanvas = new Canvas(gBitmap);
        gcanvas.drawColor(Color.rgb(26,193,66));
        gdrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        gdrawable.draw(gcanvas);
        RoundedBitmapDrawable gdr = RoundedBitmapDrawableFactory.create(getResources(), gBitmap);
        gdr.setCircular(true);

        ImageView classroomImageView = new ImageView(this);
        classroomImageView.setImageDrawable(gdr);
        classroomImageView.setPadding((padding*6),padding,(padding*2),padding);

        // The Google Classroom screen receives scale and deviceType but no market extra; the row
        // is only placed on screen when checkPlayServices returns true.
        launchClassroomActivityRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(SettingsMain.this, SettingsGoogleClassroom.class);
                myIntent.putExtra("scale",density);
                myIntent.putExtra("deviceType",deviceType);
                startActivity(myIntent);
            }
        });

        LaunClsrLL.addView(launchClsrTV);
        LaunClsrLL.addView(launchClsrSummaryTV);
        launchClassroomActivityRow.addView(classroomImageView);
        launchClassroomActivityRow.addView(LaunClsrLL);

        //----------      InterApp      --------------
        LinearLayout interAppsRow = new LinearLayout(this);
        interAppsRow.setOrientation(LinearLayout.HORIZONTAL);
        interAppsRow.setGravity(Gravity.CENTER_VERTICAL);
        interAppsRow.setClickable(true);
        interAppsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));
        interAppsRow.setBackgroundResource(outValue.resourceId);

        Drawable appsdrawable = getDrawable(R.drawable.apps);
        appsdrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap appBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas appcanvas = new Canvas(appBitmap);
        appcanvas.drawColor(Color.rgb(177,42,224));
        appsdrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        appsdrawable.draw(appcanvas);
        RoundedBitmapDrawable apsdr = RoundedBitmapDrawableFactory.create(getResources(), appBitmap);
        apsdr.setCircular(true);

        ImageView apsdrimage = new ImageView(this);
        apsdrimage.setImageDrawable(apsdr);
        apsdrimage.setPadding((padding*6),padding,(padding*2),padding);

        LinearLayout interAppsLL = new LinearLayout(this);
        interAppsLL.setGravity(Gravity.CENTER_VERTICAL);
        interAppsLL.setOrientation(LinearLayout.VERTICAL);
        interAppsLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView interAppsTV = new TextView(this);
        interAppsTV.setPadding(padding*2,0,padding,0);
        interAppsTV.setTextSize(titleSize);
        interAppsTV.setText(getString(R.string.other_apps));

        TextView otherAppsSummaryTV = new TextView(this);
        otherAppsSummaryTV.setPadding(padding*2,0,padding,0);
        otherAppsSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        otherAppsSummaryTV.setTextSize(summarySize);
        otherAppsSummaryTV.setText(getString(R.string.other_apps_summary));

        // The other apps screen receives market and deviceType but not the scale extra.
        interAppsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(SettingsMain.this, OtherApps.class);
                myIntent.putExtra("market",market);
                myIntent.putExtra("deviceType",deviceType);
                startActivity(myIntent);
            }
        });

        interAppsLL.addView(interAppsTV);
        interAppsLL.addView(otherAppsSummaryTV);
        interAppsRow.addView(apsdrimage);
        interAppsRow.addView(interAppsLL);

        //----------      Social networks      --------------
        LinearLayout socialnetworkRow = new LinearLayout(this);
        socialnetworkRow.setOrientation(LinearLayout.HORIZONTAL);
        socialnetworkRow.setGravity(Gravity.CENTER_VERTICAL);
        socialnetworkRow.setClickable(true);
        socialnetworkRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));
        socialnetworkRow.setBackgroundResource(outValue.resourceId);

        Drawable fdrawable = getDrawable(R.drawable.facebook);
        fdrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap fBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas fcanvas = new Canvas(fBitmap);
        fcanvas.drawColor(Color.rgb(29,49,138));
        fdrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        fdrawable.draw(fcanvas);
        RoundedBitmapDrawable fdr = RoundedBitmapDrawableFactory.create(getResources(), fBitmap);
        fdr.setCircular(true);

        ImageView fimage = new ImageView(this);
        fimage.setImageDrawable(fdr);
        fimage.setPadding((padding*6),padding,(padding*2),padding);

        LinearLayout sNetWorkLL = new LinearLayout(this);
        sNetWorkLL.setGravity(Gravity.CENTER_VERTICAL);
        sNetWorkLL.setOrientation(LinearLayout.VERTICAL);
        sNetWorkLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView social_networksTV = new TextView(this);
        social_networksTV.setPadding(padding*2,0,padding,0);
        social_networksTV.setTextSize(titleSize);
        social_networksTV.setText(getString(R.string.social_networks));

        TextView social_networksSummaryTV = new TextView(this);
        social_networksSummaryTV.setPadding(padding*2,0,padding,0);
        social_networksSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        social_networksSummaryTV.setTextSize(summarySize);
        social_networksSummaryTV.setText(getString(R.string.social_networks_summary));

        // Opens the social network page in its app when the app package is installed, otherwise in
        // a browser.
        socialnetworkRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The returned info is not used; the lookup only serves as an installed check,
                    // since it throws NameNotFoundException when the package is absent, which
                    // switches to the web address below.
                    ApplicationInfo info = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    Uri uri = Uri.parse("fb://page/000000000000000");

                    Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(myIntent);
                }
                catch(PackageManager.NameNotFoundException e) {
                    // Fallback for devices without the app: an ACTION_VIEW intent with an http
                    // URL, which the system hands to a browser or other handler for web links.
                    Uri uri = Uri.parse("http://www.facebook.com/ExampleAppPage");

                    Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(myIntent);
                }
            }
        });

        sNetWorkLL.addView(social_networksTV);
        sNetWorkLL.addView(social_networksSummaryTV);
        socialnetworkRow.addView(fimage);
        socialnetworkRow.addView(sNetWorkLL);

        //----------      YouTube      --------------
        LinearLayout youtubeRow = new LinearLayout(this);
        youtubeRow.setOrientation(LinearLayout.HORIZONTAL);
        youtubeRow.setGravity(Gravity.CENTER_VERTICAL);
        youtubeRow.setClickable(true);
        youtubeRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowSize));
        youtubeRow.setBackgroundResource(outValue.resourceId);

        Drawable downdrawable = getDrawable(R.drawable.download);
        downdrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap downBitmap= Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas downcanvas = new Canvas(downBitmap);
        downcanvas.drawColor(Color.rgb(117,42,224));
        downdrawable.setBounds(((padding*3)/2),((padding*3)/2),(iconSize-((padding*3)/2)),(iconSize-((padding*3)/2)));
        downdrawable.draw(downcanvas);
        RoundedBitmapDrawable downdr = RoundedBitmapDrawableFactory.create(getResources(), downBitmap);
        downdr.setCircular(true);

        ImageView downimage = new ImageView(this);
        downimage.setImageDrawable(downdr);
        downimage.setPadding((padding*6),padding,(padding*2),padding);

        LinearLayout ytLL = new LinearLayout(this);
        ytLL.setGravity(Gravity.CENTER_VERTICAL);
        ytLL.setOrientation(LinearLayout.VERTICAL);
        ytLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView yTubeTV = new TextView(this);
        yTubeTV.setPadding(padding*2,0,padding,0);
        yTubeTV.setTextSize(titleSize);
        yTubeTV.setText(getString(R.string.youtube_title));

        TextView ytSummaryTV = new TextView(this);
        ytSummaryTV.setPadding(padding*2,0,padding,0);
        ytSummaryTV.setTextColor(ContextCompat.getColor(this, R.color.prefSummary));
        ytSummaryTV.setTextSize(summarySize);
        ytSummaryTV.setText(getString(R.string.youtube_summary));

        youtubeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The playlist opens through an ACTION_VIEW intent, so the system picks an app
                // that handles the link.
                String yTurl ="http://www.youtube.com/playlist?list=PLexampleplaylist";
                Uri youtubeUri = Uri.parse(yTurl);
                Intent launchY = new Intent(Intent.ACTION_VIEW,youtubeUri);
                startActivity(launchY);
            }
        });

        ytLL.addView(yTubeTV);
        ytLL.addView(ytSummaryTV);
        youtubeRow.addView(downimage);
        youtubeRow.addView(ytLL);

        // Gives every row title the same prefTitle color after all rows exist, so titles match in
        // both layouts even where a row set no color while it was built.
        subscriptionTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        backupTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        displayTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        PDFSettingsTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        securityTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        cloudTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        launchTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        launchClsrTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        interAppsTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        social_networksTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
        yTubeTV.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));

        // The scroll view holds exactly one child, ll, into which either layout branch puts all
        // its content.
        ScrollView sv = new ScrollView(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        // isTablet is set only by the wider threshold below and is used to narrow the columns in
        // the card layout.
        boolean isTablet = false;
        int phoneScreenWidthMax = 720;

        // Widths over 720 dp get side padding of one tenth of the screen width on each side; at
        // 1600 px that is 160 px left and right.
        if (screenWidthDp > phoneScreenWidthMax) {
            // wide screens: add side padding to the scroll content
            isTablet=true;
            ll.setPadding(screenWidth/10,0,screenWidth/10,0);
            // Turning off clipping lets child views draw into the padding and beyond their own
            // bounds, so the card elevation shadows near the edges are not cut off.
            ll.setClipToPadding(false);
            ll.setClipChildren(false);
        }

        // Default column width is half the screen. Over 580 dp the card layout is used; if the
        // screen is also over 720 dp the column shrinks to eight twentieths, leaving room for the
        // side padding.
        int columnWidth = screenWidth/2;
        int keyLineWidthCN = 580;
        if (screenWidthDp > keyLineWidthCN) {
            // wider screens: wrap the content in cards
            if (isTablet) {
                // Example: at 1600 px wide the column is 1600*8/20 = 640 px, and with 160 px
                // padding on each side two columns would fill the remaining 1280 px exactly.
                columnWidth = (screenWidth*8)/20;
            }

            // Every card is built the same way: a vertical container with the shadow2 background
            // tinted light grey, a raised elevation, a bold label on top and then one or two
            // horizontal lines of rows.
            LinearLayout subscriptionCard= new LinearLayout(this);
            subscriptionCard.setOrientation(LinearLayout.VERTICAL);
            subscriptionCard.setBackgroundResource(R.drawable.shadow2);
            subscriptionCard.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightGrey), PorterDuff.Mode.MULTIPLY);
            // setElevation takes pixels, so this value is not scaled by density.
            subscriptionCard.setElevation(10.0f);

            TextView subscriptionLabel = new TextView(this);
            subscriptionLabel.setText(getString(R.string.title_subscription));
            subscriptionLabel.setTypeface(null, Typeface.BOLD);
            subscriptionLabel.setTextSize(14);
            subscriptionLabel.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
            subscriptionLabel.setPadding(padding*6,padding*2,padding,padding*2);
            subscriptionCard.addView(subscriptionLabel);
            subscriptionCard.addView(subscriptionRow);

            // This runs after the row was added to subscriptionCard. It replaces the MATCH_PARENT
            // params the row was built with.
            subscriptionRow.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, rowSize));

            LinearLayout dataCard= new LinearLayout(this);
            dataCard.setOrientation(LinearLayout.VERTICAL);
            dataCard.setBackgroundResource(R.drawable.shadow2);
            dataCard.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightGrey), PorterDuff.Mode.MULTIPLY);
            dataCard.setElevation(10.0f);

            TextView dataLabel = new TextView(this);
            dataLabel.setText(getString(R.string.data));
            dataLabel.setTypeface(null, Typeface.BOLD);
            dataLabel.setTextSize(14);
            dataLabel.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
            dataLabel.setPadding(padding*6,padding*2,padding,padding*2);
            dataCard.addView(dataLabel);

            LinearLayout dataLayout = new LinearLayout(this);
            dataLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Only the first row of each pair gets the fixed columnWidth; the second row, here the
            // security row, keeps the MATCH_PARENT params it was built with.
            dataBackupRow.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, rowSize));
            dataLayout.addView(dataBackupRow);
            // Unlike the single-column branch, this layout adds the security row without checking
            // the market.
            dataLayout.addView(protectionRow);
            dataCard.addView(dataLayout);

            LinearLayout pdfCard= new LinearLayout(this);
            pdfCard.setOrientation(LinearLayout.VERTICAL);
            pdfCard.setBackgroundResource(R.drawable.shadow2);
            pdfCard.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightGrey), PorterDuff.Mode.MULTIPLY);
            pdfCard.setElevation(10.0f);

            TextView pdfLabel = new TextView(this);
            pdfLabel.setText(getString(R.string.settings_pdf_display));
            pdfLabel.setTypeface(null, Typeface.BOLD);
            pdfLabel.setTextSize(14);
            pdfLabel.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
            pdfLabel.setPadding(padding*6,padding*2,padding,padding*2);
            pdfCard.addView(pdfLabel);

            LinearLayout PDFLayout = new LinearLayout(this);
            PDFLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The display row takes the fixed left column and the PDF settings row is placed
            // beside it in the same card.
            prefsDisplayRow.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, rowSize));
            PDFLayout.addView(prefsDisplayRow);
            PDFLayout.addView(PDFSettingsRow);
            pdfCard.addView(PDFLayout);

            LinearLayout emailCard= new LinearLayout(this);
            emailCard.setOrientation(LinearLayout.VERTICAL);
            emailCard.setBackgroundResource(R.drawable.shadow2);
            emailCard.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightGrey), PorterDuff.Mode.MULTIPLY);
            emailCard.setElevation(10.0f);

            TextView emailLabel = new TextView(this);
            emailLabel.setText(getString(R.string.email));
            emailLabel.setTypeface(null, Typeface.BOLD);
            emailLabel.setTextSize(14);
            emailLabel.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
            emailLabel.setPadding(padding*6,padding*2,padding,padding*2);
            emailCard.addView(emailLabel);

            LinearLayout emailLayout = new LinearLayout(this);
            emailLayout.setOrientation(LinearLayout.HORIZONTAL);
            // In the email card the bulk email row is the fixed-width column and the Google
            // Classroom row sits beside it; the single column lists these two in the reverse
            // order.
            launchActivityRow.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, rowSize));
            emailLayout.addView(launchActivityRow);
            emailLayout.addView(launchClassroomActivityRow);

            LinearLayout cloudStrip= new LinearLayout(this);
            cloudStrip.setOrientation(LinearLayout.HORIZONTAL);
            // The cloud row gets its own horizontal strip with the same fixed width, so it lines
            // up under the left column of the email card.
            cloudRow.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, rowSize));
            cloudStrip.addView(cloudRow);

            // In the card layout this one check hides both the bulk email row and the Google
            // Classroom row, because they share emailLayout. The cloud row in cloudStrip is always
            // added.
            if (checkPlayServices()) {
                emailCard.addView(emailLayout);
            }
            emailCard.addView(cloudStrip);

            LinearLayout appsCard= new LinearLayout(this);
            appsCard.setOrientation(LinearLayout.VERTICAL);
            appsCard.setBackgroundResource(R.drawable.shadow2);
            appsCard.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightGrey), PorterDuff.Mode.MULTIPLY);
            appsCard.setElevation(10.0f);

            TextView appsLabel = new TextView(this);
            appsLabel.setText(getString(R.string.apps));
            appsLabel.setTypeface(null, Typeface.BOLD);
            appsLabel.setTextSize(14);
            appsLabel.setTextColor(ContextCompat.getColor(this, R.color.prefTitle));
            appsLabel.setPadding(padding*6,padding*2,padding,padding*2);
            appsCard.addView(appsLabel);

            LinearLayout appsLayout = new LinearLayout(this);
            appsLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The social network row takes the left column with the other apps row beside it; the
            // YouTube row goes on a second line on its own.
            socialnetworkRow.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, rowSize));
            appsLayout.addView(socialnetworkRow);
            appsLayout.addView(interAppsRow);

            LinearLayout appsLayout2 = new LinearLayout(this);
            appsLayout2.setOrientation(LinearLayout.HORIZONTAL);
            // The YouTube row keeps its MATCH_PARENT width because it is alone on its line.
            appsLayout2.addView(youtubeRow);

            appsCard.addView(appsLayout);
            appsCard.addView(appsLayout2);

            // Empty TextViews serve as vertical gaps between cards; their height comes only from
            // the text size, so they scale with the font setting. Each gap is added before its
            // card.
            TextView TSpacer = new TextView(this);
            TSpacer.setText("");
            float textSizeSpacer = 6;
            TSpacer.setTextSize(textSizeSpacer);
            ll.addView(TSpacer);
            ll.addView(subscriptionCard);

            TextView TSpacerA = new TextView(this);
            TSpacerA.setText("");
            float textSizeSpacerA = 6;
            TSpacerA.setTextSize(textSizeSpacerA);
            ll.addView(TSpacerA);
            ll.addView(dataCard);

            TextView TSpacerC = new TextView(this);
            TSpacerC.setText("");
            float textSizeSpacerC = 6;
            TSpacerC.setTextSize(textSizeSpacerC);

            ll.addView(TSpacerC);
            ll.addView(pdfCard);

            TextView TSpacerD = new TextView(this);
            TSpacerD.setText("");
            float textSizeSpacerD = 6;
            TSpacerD.setTextSize(textSizeSpacerD);
            ll.addView(TSpacerD);
            ll.addView(emailCard);

            TextView TSpacerE = new TextView(this);
            TSpacerE.setText("");
            float textSizeSpacerE = 6;
            TSpacerE.setTextSize(textSizeSpacerE);
            ll.addView(TSpacerE);
            ll.addView(appsCard);

            TextView TSpacerF = new TextView(this);
            TSpacerF.setText("");
            // The last spacer is larger than the others and leaves room below the final card at
            // the end of the scroll.
            float textSizeSpacerF = 20;
            TSpacerF.setTextSize(textSizeSpacerF);
            ll.addView(TSpacerF);

        } else {
            // narrow screens: single column
            ll.addView(subscriptionRow);
            // In this branch rows keep the MATCH_PARENT width and fixed height they were built
            // with and are simply stacked in order.
            ll.addView(dataBackupRow);
            ll.addView(prefsDisplayRow);
            ll.addView(PDFSettingsRow);
            // Here market must be non-null, as equals is called on it; any market value except
            // "Amazon", including an unexpected one, shows the security row.
            if (!market.equals("Amazon")) {
                ll.addView(protectionRow);
            }
            // Both Google-dependent rows are added only when checkPlayServices returns true; the
            // cloud row and everything after it are always added.
            if (checkPlayServices()) {
                // Google Play services available on the device
                ll.addView(launchClassroomActivityRow);
                ll.addView(launchActivityRow);
            }
            ll.addView(cloudRow);
            ll.addView(interAppsRow);
            ll.addView(socialnetworkRow);
            ll.addView(youtubeRow);
        }
        // The filled content goes into the scroll view, and the scroll view goes under the toolbar
        // in the root layout.
        sv.addView(ll);
        rootGroup.addView(sv);

        //SET THE VIEW
        setContentView(rootGroup);
    } //end onCreate

    /**
     * Inflates menu_settings into the toolbar; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen. The call to super still runs
        // afterwards, and its result is what gets returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the answer to the storage request made from the dialog. Only the first result is
     * checked, matching the single permission requested; a grant opens the backup screen, and a
     * refusal or cancellation shows the explanation dialog again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Other request codes fall through the switch without any action.
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //we have storage permission - can do the import / export
                    MainActivity _main = new MainActivity();
                    // The backup screen is opened with the same three extras as when the backup
                    // row is tapped, so it starts in the same state whichever way it is reached.
                    Intent myIntent = new Intent(SettingsMain.this, SettingsBackup.class);
                    myIntent.putExtra("scale", density);
                    myIntent.putExtra("deviceType", deviceType);
                    myIntent.putExtra("market",market);
                    startActivity(myIntent);
                } else {
                    // explain to the user why we are doing this
                    showStoragePermissionDialog();
                }
            }
        }
    }
} //end class
