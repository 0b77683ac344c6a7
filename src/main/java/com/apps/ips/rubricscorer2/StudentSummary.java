/*
 * Shows one student's result on every rubric of a class, and a report for the rubric the user
 * picks. onCreate reads the class index, student position and display scale from the intent
 * extras. It then looks up the student and rubric names in the "UserDB" preferences and builds a
 * toolbar, a header with the class name and id, one tappable row per rubric and a WebView under
 * the list. Each row's grade line comes from GradeReport.computeStats. Tapping a row calls
 * showReport, which rebuilds the WebView's HTML for that rubric, and the first rubric's report is
 * loaded when the screen opens.
 */
package com.apps.ips.rubricscorer2;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.scoring.GradeReport;

/**
 * One student's results on each rubric of a class. BrowseStudents opens it with the class and the
 * student's place in that class's list; each rubric's row shows the grade GradeReport computes,
 * and tapping a row shows that rubric's report below the list.
 */
public class StudentSummary extends AppCompatActivity {

	SharedPreferences prefs;
	GradeReport gradeReport = new GradeReport();
	/**
	 * Density factor from the caller; 5 * scale gives the padding unit in pixels, for example 10
	 * with a scale of 2.
	 */
	float scale;
	String deviceType;
	/**
	 * Index of the class; it selects the per-class preference keys such as classStudentNames and
	 * rubricNames.
	 */
	int classInt;
	/**
	 * Position of the student in the class's name list, counted in triples of first name, last
	 * name and id.
	 */
	int studentInt;
	String className;
	String firstName;
	String lastName;
	String studentId;
	String[] rubricNames;
	/**
	 * One grade line per rubric, indexed like rubricNames.
	 */
	TextView[] resultViews;
	/**
	 * A single WebView reused for every rubric's report.
	 */
	WebView reportView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("UserDB", MODE_PRIVATE);

		Bundle extras = getIntent().getExtras();
		scale = extras.getFloat("scale");
		deviceType = extras.getString("deviceType");
		classInt = extras.getInt("currentClassInt");
		studentInt = extras.getInt("selectedStudentInt");
		className = extras.getString("className");

		// The student is the triple at studentInt in the class list " ,first,last,id,..., ".
		String[] students = prefs.getString("classStudentNames" + classInt, " , ").split(",");
		// Index 0 holds the leading blank, hence the +1. For example, with " ,A,B,1,C,D,2, " and
		// studentInt 1, split gives pieces 4, 5 and 6: C, D and 2.
		firstName = students[3 * studentInt + 1];
		lastName = students[3 * studentInt + 2];
		studentId = students[3 * studentInt + 3];

		// The class's own name, where one is stored, replaces the generic name the caller sends.
		String storedName = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",")[classInt + 1];
		// The trailing blank in the default keeps split from dropping the empty names before it,
		// so index classInt + 1 exists even for an unnamed class; "*!" is the stored form of a
		// comma.
		if (!storedName.equals("")) className = storedName.replace("*!", ",");

		String[] rubricTemp = prefs.getString("rubricNames" + classInt, " ,Rubric 1, ").split(",");
		// Drops the blank first and last pieces; the default " ,Rubric 1, " splits into 3 pieces
		// and leaves the single name "Rubric 1".
		rubricNames = new String[rubricTemp.length - 2];
		for (int r = 0; r < rubricNames.length; r++) rubricNames[r] = rubricTemp[r + 1];

		int padUnit = (int) (5 * scale);
		TypedValue selectableBackground = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.lLightGray));

		Toolbar toolbar = new Toolbar(this);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.lLightGray));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(firstName + " " + lastName);
		// Pushes the toolbar below the status bar by the top system-bar inset; returning CONSUMED
		// stops the insets from reaching the toolbar's children.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = insets.top;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});
		mainLayout.addView(toolbar);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(2 * padUnit, padUnit, 2 * padUnit, padUnit);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(content);
		mainLayout.addView(scrollView);

		TextView classView = new TextView(this);
		classView.setTextSize(16);
		classView.setText(className + "   " + getString(R.string.id) + ": " + studentId);
		classView.setPadding(padUnit, padUnit, padUnit, 2 * padUnit);
		content.addView(classView);

		LinearLayout listFrame = new LinearLayout(this);
		listFrame.setOrientation(LinearLayout.VERTICAL);
		listFrame.setBackgroundResource(R.drawable.rounded_rect);
		// MULTIPLY tints the rounded background with the menu color.
		listFrame.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lMenu_Background),
			PorterDuff.Mode.MULTIPLY);
		listFrame.setElevation(10);
		listFrame.setPadding(padUnit, padUnit, padUnit, padUnit);
		content.addView(listFrame);

		resultViews = new TextView[rubricNames.length];
		// Key that identifies the student to GradeReport: first name, last name and id joined with
		// no separator.
		String studentKey = firstName + lastName + studentId;
		for (int r = 0; r < rubricNames.length; r++) {
			// Copied into a final local so that each row's click listener keeps its own rubric
			// index.
			final int rubric = r;
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setBackgroundResource(selectableBackground.resourceId);
			row.setOnClickListener(v -> showReport(rubric));

			TextView nameView = new TextView(this);
			nameView.setTextSize(16);
			nameView.setTextColor(ContextCompat.getColor(this, R.color.dlGray3));
			nameView.setText(rubricNames[r].replace("*!", ","));
			nameView.setPadding(padUnit, padUnit, padUnit, 0);

			// computeStats gives -100 everywhere when no row of the rubric is scored.
			double[] stats = gradeReport.computeStats(this, studentKey, classInt, r);
			resultViews[r] = new TextView(this);
			resultViews[r].setTextSize(14);
			resultViews[r].setPadding(4 * padUnit, 0, padUnit, padUnit);
			if (stats[0] == -100.0) {
				resultViews[r].setText(getString(R.string.blank));
			} else {
				// Letter grade for the percentage in stats[1], then stats[2] out of stats[4], then
				// the percentage. For example, 80, 8 and 10 in those slots give the letter for 80,
				// then 8/10 and 80%, as formatNumber renders them.
				resultViews[r].setText(gradeReport.letterGrade(this, stats[1]) + "   "
					+ gradeReport.formatNumber(stats[2]) + "/" + gradeReport.formatNumber(stats[4]) + "   "
					+ gradeReport.formatNumber(stats[1]) + "%");
			}
			row.addView(nameView);
			row.addView(resultViews[r]);
			listFrame.addView(row);
		}

		reportView = new WebView(this);
		content.addView(reportView);
		// A class with no rubrics leaves the report empty, since rubricNames[0] would not exist.
		if (rubricNames.length > 0) showReport(0);

		setContentView(mainLayout);
	}

	/**
	 * Loads the rubric's report for this student. Its watermark shows, as on Statistics' report,
	 * unless the app is paid or in its trial.
	 */
	void showReport(int rubric) {
		// The cast needs the application object to be a GlobalVar; its two flags go straight to
		// buildReportHtml.
		GlobalVar globalVar = (GlobalVar) getApplicationContext();
		String html = gradeReport.buildReportHtml(this, classInt, rubricNames[rubric], rubric, className,
			firstName, lastName, studentId, globalVar.getEnabled(), globalVar.getInProgress());
		// With a null base URL the HTML loads as a standalone page; each tap replaces the report
		// shown before.
		reportView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes the screen and returns to the one that started it.
		if (item.getItemId() == android.R.id.home) finish();
		return super.onOptionsItemSelected(item);
	}
}
