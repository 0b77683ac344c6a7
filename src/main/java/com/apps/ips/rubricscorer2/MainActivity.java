package com.apps.ips.rubricscorer2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.scoring.GradeReport;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

/**
 * The launcher. Works out the device type, market and scale that the other screens read, asks the
 * purchases SDK whether the "Premium" entitlement is active, and shows the current class with its
 * rubrics and students, each leading to its screen.
 */
public class MainActivity extends AppCompatActivity {

    SharedPreferences prefs;
    GlobalVar globalVar;
    String deviceType;
    String market;
    float scale;
    int currentClass;
    LinearLayout content;
    boolean unlocked = false;
    AlertDialog passcodeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("UserDB", MODE_PRIVATE);
        globalVar = (GlobalVar) getApplication();
        market = globalVar.store;
        scale = getResources().getDisplayMetrics().density;

        // The shortest side in dp sorts the device into the sizes the screens lay out for.
        int shortSide = getResources().getConfiguration().smallestScreenWidthDp;
        if (shortSide < 600) deviceType = "phone";
        else if (shortSide < 720) deviceType = "stablet";
        else if (shortSide < 900) deviceType = "mtablet";
        else deviceType = "ltablet";

        // Scores kept from before the row,column form hold one "t"/"f" per cell: convert them
        // once, and never again after the flag is set.
        if (!prefs.getBoolean("scoreStorageMigrated", false)) {
            for (java.util.Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().startsWith("score") && String.valueOf(entry.getValue()).contains("f,f")) {
                    new GradeReport().migrateScoreStorage(this);
                    break;
                }
            }
            prefs.edit().putBoolean("scoreStorageMigrated", true).commit();
        }

        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                EntitlementInfo premium = customerInfo.getEntitlements().get("Premium");
                globalVar.setEnabled(premium != null && premium.isActive());
            }

            @Override
            public void onError(PurchasesError error) {
                globalVar.setEnabled(false);
            }
        });

        LinearLayout framework = new LinearLayout(this);
        framework.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        toolbar.setTitleTextColor(Color.WHITE);
        getSupportActionBar().setTitle(R.string.app_name);
        framework.addView(toolbar);

        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (10 * scale);
        content.setPadding(padding, padding, padding, padding);
        scroll.addView(content);
        framework.addView(scroll);
        setContentView(framework);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a passcode is set (SettingsSecurity), nothing shows until it is entered.
        if (unlocked || prefs.getString("passcode", "").equals("")) showClass();
        else if (passcodeDialog == null || !passcodeDialog.isShowing()) askPasscode();
    }

    /** A wrong passcode asks again; Cancel closes the app. */
    void askPasscode() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passcodeDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.enter_passcode)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (input.getText().toString().equals(prefs.getString("passcode", ""))) {
                        unlocked = true;
                        showClass();
                    } else {
                        Toast.makeText(this, R.string.wrong_passcode, Toast.LENGTH_SHORT).show();
                        askPasscode();
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .show();
    }

    /**
     * Rebuilds the screen from UserDB, as the other screens may have changed the class, its rubrics
     * or its students.
     */
    void showClass() {
        content.removeAllViews();
        currentClass = prefs.getInt("classNumber", 0);
        String storedName = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",")[currentClass + 1]
                .replace("*!", ",");
        String className = storedName.equals("")
                ? getString(R.string.classNameDefault) + " " + (currentClass + 1) : storedName;

        addHeader(className);
        addButton(getString(R.string.students), v -> open(ManageStudents.class));
        addButton(getString(R.string.information), v -> open(FAQ.class));
        addButton(getString(R.string.findStudentByName), v -> open(BrowseStudents.class));
        addButton(getString(R.string.action_settings), v -> open(SettingsMain.class));

        addHeader(getString(R.string.rubrics));
        String[] rubricNames = prefs.getString("rubricNames" + currentClass, " ,Rubric 1, ").split(",");
        for (int r = 0; r < rubricNames.length - 2; r++) {
            final int rubricInt = r;
            String rubricName = rubricNames[r + 1].replace("*!", ",");
            addButton(rubricName + ": " + getString(R.string.edit), v -> {
                Intent intent = screen(EditRubric.class);
                intent.putExtra("classInt", currentClass);
                intent.putExtra("rubricInt", rubricInt);
                startActivity(intent);
            });
            addButton(rubricName + ": " + getString(R.string.statistics), v -> {
                Intent intent = screen(Statistics.class);
                intent.putExtra("classInt", currentClass);
                intent.putExtra("className", className);
                intent.putExtra("rubricInt", rubricInt);
                startActivity(intent);
            });
        }

        // A student opens the general comment on the class's first rubric.
        addHeader(getString(R.string.general_comments) + ": " + rubricNames[1].replace("*!", ","));
        String[] students = prefs.getString("classStudentNames" + currentClass, " , ").split(",");
        for (int s = 0; s < (students.length - 2) / 3; s++) {
            String first = students[3 * s + 1], last = students[3 * s + 2], id = students[3 * s + 3];
            addButton(first + " " + last, v -> {
                Intent intent = screen(EditGeneralComments.class);
                intent.putExtra("studentName", first + " " + last);
                intent.putExtra("studentIdString", first + last + id);
                intent.putExtra("rubricName", rubricNames[1]);
                intent.putExtra("rubricIdInt", 100 * currentClass);
                startActivity(intent);
            });
        }
    }

    void addHeader(String text) {
        TextView header = new TextView(this);
        header.setText(text);
        header.setTextSize(20);
        header.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        header.setPadding(0, (int) (10 * scale), 0, (int) (5 * scale));
        content.addView(header);
    }

    void addButton(String text, android.view.View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        content.addView(button);
    }

    /** An intent for a screen of this app with the extras that every screen reads. */
    Intent screen(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("scale", scale);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        return intent;
    }

    void open(Class<?> activity) {
        startActivity(screen(activity));
    }
}
