/*
 * Shows a searchable list of every student stored in the app's shared preferences and opens a
 * student's summary from the class that holds them. loadStudents parses the stored comma-separated
 * list into parallel arrays and builds one row view per student. It then calls findStudentClasses
 * to record each student's class slot, sortStudents to order the rows and store the list again if
 * the order changed, and filterStudents to show the rows matching the search text. Typing in the
 * search box calls filterStudents again, and tapping a row's info icon uses the row index stored
 * in the icon's tag to find the student in that class and start StudentSummary.
 */
package com.apps.ips.rubricscorer2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class BrowseStudents extends AppCompatActivity {



	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Capacity of every per-student array. A stored list of more than 2000 students would index
	 * past the end of these arrays while parsing.
	 */
	int maxStudents = 2000;
	int maxClasses = 20;
	String allStudents;
	/**
	 * Parallel arrays: index i holds one student's first name, last name and ID. sortStudents
	 * swaps all four arrays together to keep them aligned.
	 */
	String [] studentIds = new String [maxStudents];
	String [] firstNames = new String [maxStudents];
	String [] lastNames = new String [maxStudents];
	/**
	 * Class slot (0 to maxClasses-1) whose "classStudentNames" list holds the student, or -1 when
	 * no class does.
	 */
	int [] classIndices = new int [maxStudents];
	/**
	 * Number of parsed students. Every per-row loop stops here, not at maxStudents.
	 */
	int rowCount;
	int studentCount;
	int matchCount;

	int prefsMode = Context.MODE_PRIVATE;
	String defaultAccount = "Google";
	int padUnit;
	float density;

	String deviceType;
	int screenWidth;
	int screenHeight;

	LinearLayout listContainer;
	/**
	 * Row views use the same index as the data arrays. They are built once and reattached by
	 * filterStudents, so their text is set from whatever the arrays hold at that index.
	 */
	LinearLayout [] rowLayouts = new LinearLayout [maxStudents];
	LinearLayout [] nameRows = new LinearLayout [maxStudents];
	EditText searchBox;
	TypedValue selectableBackground;
	TextView emptyView;
	LinearLayout tipsOverlay;
	/**
	 * Tracks whether the latest tips overlay is showing, so the help menu item can toggle it.
	 */
	boolean tipsVisible = false;
	TextView [] nameViews = new TextView [maxStudents];
	TextView [] detailViews = new TextView [maxStudents];
	ImageView [] infoIcons = new ImageView [maxStudents];

	View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Open the student's summary in the first class that contains the student
			String [] studentNames;
			String classList;
			int numberOfStudentsInClass;
			int studentIndex;

			// The tag is the row index set in loadStudents, which is also the index into the data
			// arrays.
			studentIndex = (int) view.getTag();

			if (classIndices[studentIndex] != -1) {

				classList = prefs.getString("classStudentNames" 
					+ classIndices[studentIndex], " , ");
				studentNames = classList.split(",");
				// The class list uses the same layout as the full list: a leading " ", three
				// fields per student, then a trailing " ". For example, " ,Ann,Lee,7, " splits
				// into 5 parts, giving (5-2)/3 = 1 student.
				numberOfStudentsInClass = (studentNames.length - 2)/3;
				// studentIndex is reused to hold the position inside the class. It stays 0 when no
				// triple matches, and the last matching triple wins.
				studentIndex = 0;
				for (int si = 0; si < numberOfStudentsInClass; si++) {
					if (firstNames[(int) view.getTag()].equals(studentNames[si*3 + 1])) {
						if (lastNames[(int) view.getTag()].equals(studentNames[si*3 + 2])) {
							if (studentIds[(int) view.getTag()].equals(studentNames[si*3 + 3])) {
								studentIndex = si;
							}
						}
					}
				}
				// The class slot and the position within that class pick the student. The class
				// name passed is the fixed text "Class".
				Intent studentScoreIntent = new Intent(BrowseStudents.this,StudentSummary.class);
				studentScoreIntent.putExtra("scale",density);
				studentScoreIntent.putExtra("deviceType",deviceType);
				studentScoreIntent.putExtra("currentClassInt",classIndices[(int) view.getTag()]);
				studentScoreIntent.putExtra("selectedStudentInt",studentIndex);
				studentScoreIntent.putExtra("className", "Class");
				studentScoreIntent.putExtra("mode","search");
				startActivity(studentScoreIntent);
			} else {
				showAlert(getString(R.string.studentLocatorMessage)
					,getString(R.string.noClassesContainThis));
			}
		}
	};

	/**
	 * Sets classIndices[s] to the first class slot, 0 to maxClasses-1, whose stored list contains
	 * the ",first,last,id," entry, or -1 when none does. It reads firstNames, lastNames and
	 * studentIds, so those must be filled first.
	 */
	public void findStudentClasses() {
		String classList;
		String studentInfo;
		boolean addedToClass;
		for (int s = 0; s < rowCount; s++) {
			classIndices [s] = -1;
			studentInfo = firstNames [s] + "," + lastNames [s] + "," + studentIds [s];
			addedToClass = false;
			for (int c = 0; c < maxClasses; c++) {
				if (!addedToClass) {
					classList = prefs.getString("classStudentNames" + c, " , ");
					// The commas on both sides stop partial matches. For example, ",Ann,Lee,7," is
					// not found inside ",Ann,Lee,71,".
					if (classList.contains("," + studentInfo + ",")) {
						classIndices[s] = c;
						addedToClass = true;
					}
				}
			}
		}
	}

	/**
	 * Setting a listener makes the name block clickable, so its selectable background reacts to
	 * touch, but a tap does nothing.
	 */
	View.OnClickListener noOpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};

	/**
	 * Rebuilds the visible list from the rows whose first name, last name or ID contains
	 * searchText. searchText is compared against lowercased fields, so it must already be
	 * lowercase to match letters. An empty string matches every row.
	 */
	public void filterStudents(String searchText) {
		int i;
		// Each row view can have only one parent, so the old children must be removed before
		// matching rows are added again.
		listContainer.removeAllViews();
		matchCount = 0;

		for (i = 0; i < rowCount; i++) {
			if (firstNames [i].toLowerCase(Locale.getDefault()).contains(searchText) ||
				lastNames [i].toLowerCase(Locale.getDefault()).contains(searchText) ||
				studentIds [i].toLowerCase(Locale.getDefault()).contains(searchText)) {
				nameViews [i].setText(lastNames [i] + ", " + firstNames [i]);
				detailViews [i].setText(studentIds[i]);
				listContainer.addView(rowLayouts [i]);
				matchCount++;
			}
		}

		// When nothing matches, the single empty-state message is shown in place of rows.
		if (matchCount == 0) {
			listContainer.addView(emptyView);
		}
	}

	/**
	 * Must run after searchBox, listContainer, emptyView and selectableBackground exist, because
	 * it reads or attaches all of them.
	 */
	public void loadStudents() {
		String [] studentFields;
		int row;

		allStudents = prefs.getString("allStudentsList", " , ");
		studentFields = allStudents.split(",");
		// The default " , " splits into two parts, so an empty store gives (2-2)/3 = 0 rows.
		rowCount = (studentFields.length - 2)/3;
		studentCount = rowCount;

		int rowWidth;
		if (deviceType.equals("phone")) {
			rowWidth = (screenWidth * 4)/5;
		}
		else if (deviceType.equals("mtablet")) {
			rowWidth = (screenWidth * 3)/5;
		}
		else {
			rowWidth = (screenWidth * 2)/5;
		}
		// Leaves 60dp beside the name for the info icon. For example, a phone 1080px wide at
		// density 3 gives rowWidth 864 and a name width of 864 - 180 = 684px.
		int mainAreaWidth = (int) (rowWidth - 60.0f * density);

		int colorDarkText = ContextCompat.getColor(this, R.color.dlGray3);
		int colorLightText = ContextCompat.getColor(this, R.color.lLightGray3);
		int colorIcon = ContextCompat.getColor(this, R.color.lAddStroke);

		// Parse student data and create views ONCE
		for (row=0; row < rowCount; row++) {
			firstNames[row] = studentFields[row*3 + 1];
			lastNames[row] = studentFields[row*3 + 2];
			studentIds[row] = studentFields[row*3 + 3];

			// Name and ID block
			nameRows[row] = new LinearLayout(this);
			nameRows[row].setOrientation(LinearLayout.VERTICAL);
			nameRows[row].setTag(row);
			nameRows[row].setBackgroundResource(selectableBackground.resourceId);
			nameRows[row].setOnClickListener(noOpClickListener);

			nameViews[row] = new TextView(this);
			nameViews[row].setTextSize(16);
			nameViews[row].setPadding(padUnit, padUnit, padUnit, 0);
			nameViews[row].setWidth(mainAreaWidth);
			nameViews[row].setSingleLine(true);

			detailViews[row] = new TextView(this);
			detailViews[row].setTextSize(12);
			detailViews[row].setPadding(4 * padUnit, 0, padUnit, padUnit);
			detailViews[row].setSingleLine(true);

			nameViews[row].setTextColor(colorDarkText);
			detailViews[row].setTextColor(colorLightText);
			nameRows[row].addView(nameViews[row]);
			nameRows[row].addView(detailViews[row]);

			// Icon
			infoIcons[row] = new ImageView(this);
			// infoClickListener reads this tag to know which student was tapped.
			infoIcons[row].setTag(row);
			infoIcons[row].setPadding(padUnit, padUnit, padUnit, padUnit);
			infoIcons[row].setImageResource(R.drawable.ic_info_white_18dp);
			infoIcons[row].setBackgroundResource(selectableBackground.resourceId);
			infoIcons[row].setColorFilter(colorIcon);
			infoIcons[row].setOnClickListener(infoClickListener);

			rowLayouts[row] = new LinearLayout(this);
			rowLayouts[row].setOrientation(LinearLayout.HORIZONTAL);
			rowLayouts[row].setGravity(Gravity.CENTER_VERTICAL);
			rowLayouts[row].addView(nameRows[row]);
			rowLayouts[row].addView(infoIcons[row]);
		}

		// Class lookup runs before sorting, and sortStudents moves classIndices along with the
		// names, so each index stays with its student.
		findStudentClasses();

		sortStudents();

		// At this point the box is normally empty, so every row is shown.
		filterStudents(searchBox.getText().toString());
	}

	/**
	 * Shows a cancelable dialog whose OK button only closes it.
	 */
	public void showAlert(String title,String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
			.setMessage(msg)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Each call creates a new full-screen overlay and keeps only the newest in tipsOverlay.
	 * Tapping the overlay hides it.
	 */
	public void showTips() {
		tipsVisible = true;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);

		tipsOverlay = new LinearLayout(this);
		tipsOverlay.setOrientation(LinearLayout.VERTICAL);
		tipsOverlay.setBackgroundColor(ContextCompat
			.getColor(this, R.color.dlOverlay2));

		tipsOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tipsOverlay.setVisibility(View.GONE);
				tipsVisible = false;
			}
		});

		int tipsPadding = (int) (density * 10.0f);

		TextView tipsText = new TextView(this);
		tipsText.setText(getString(R.string.locatorTips));
		tipsText.setTextColor(Color.WHITE);

		// Portrait screens get a 60dp top pad and 20dp side pads. Landscape screens pad each side
		// by a fifth of the screen width to narrow the text.
		if (screenWidth < screenHeight) {
			if (deviceType.equals("phone")) {
				tipsText.setTextSize(16);
			}
			else {
				tipsText.setTextSize(18);
			}
			tipsText.setPadding(tipsPadding * 2, tipsPadding * 6, tipsPadding * 2, tipsPadding * 2);
		} else {
			if (deviceType.equals("phone")) {
				tipsText.setTextSize(16);
			}
			else {
				tipsText.setTextSize(18);
			}
			tipsText.setPadding(screenWidth/5, tipsPadding * 2, screenWidth/5, tipsPadding * 2);
		}

		tipsOverlay.addView(tipsText);
		// addContentView lays the overlay on top of the existing content instead of replacing it.
		addContentView(tipsOverlay, layoutParams);
	}

	public void sortStudents() {
		// sort students by last name, then by first name; save the list if the order changed

		java.text.Collator collator = java.text.Collator.getInstance();
		String heldLastName;
		String heldFirstName;
		String heldId;
		int heldClassIndex;
		boolean swapped = true;
		boolean orderChanged = false;

		// First pass: bubble sort by last name using the locale's collator, repeated until a full
		// sweep makes no swap. Bubble sort is stable, so students with the same last name keep
		// their stored order for the second pass.
		while (swapped) {
			swapped = false;
			for (int i = 0; i < rowCount - 1; i++) {
				if (collator.compare(lastNames [i],lastNames[i+1]) > 0) {
					heldLastName = lastNames [i+1];
					heldFirstName = firstNames [i+1];
					heldId = studentIds [i+1];
					heldClassIndex = classIndices[i+1];
					lastNames [i+1] = lastNames [i];
					firstNames [i+1] = firstNames [i];
					studentIds [i+1] = studentIds [i];
					classIndices [i+1] = classIndices[i];
					lastNames [i] = heldLastName;
					firstNames [i] = heldFirstName;
					studentIds [i] = heldId;
					classIndices[i] = heldClassIndex;
					swapped = true;
					orderChanged = true;
				}
			}
		}

		swapped = true;

		// Second pass: reorders neighbours whose last names are exactly equal by first name. For
		// example, Lee Bo, Lee Ann becomes Lee Ann, Lee Bo, while Kim, already placed by the first
		// pass, is not touched.
		while (swapped) {
			swapped = false;
			for (int i = 0; i < rowCount - 1; i++) {
				if (lastNames[i].equals(lastNames[i+1])) {
					if (collator.compare(firstNames[i],firstNames[i+1]) > 0) {
						Log.e("TAPRO33","sameLastName");
						heldFirstName = firstNames [i+1];
						heldLastName = lastNames [i+1];
						heldId = studentIds [i+1];
						heldClassIndex = classIndices[i+1];
						firstNames [i+1] = firstNames [i];
						lastNames [i+1] = lastNames [i];
						studentIds [i+1] = studentIds [i];
						classIndices [i+1] = classIndices[i];
						firstNames [i] = heldFirstName;
						lastNames [i] = heldLastName;
						studentIds [i] = heldId;
						classIndices[i] = heldClassIndex;
						swapped = true;
						orderChanged = true;
					}
				}
			}
		}

		// Writes the sorted list back in the format loadStudents parses: " ," plus
		// "first,last,id," for each student, plus a trailing " ". An unchanged order skips the
		// write.
		if (orderChanged) {
			String saveList = " ,";
			for (int i = 0; i < rowCount; i++) {
				saveList = saveList + firstNames[i] + ",";
				saveList = saveList + lastNames[i] + ",";
				saveList = saveList + studentIds[i] + ",";
			}
			saveList = saveList + " ";
			allStudents = saveList;

			prefsEditor.putString("allStudentsList", allStudents);
			prefsEditor.commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolved before loadStudents, which uses its resource ID as every row's background.
		selectableBackground = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

		prefs = getSharedPreferences("UserDB", prefsMode);
		prefsEditor = prefs.edit();

		density = getResources().getDisplayMetrics().density;

		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		screenWidth = point.x;
		screenHeight = point.y;

		// Screen size in dp decides the device class from the shorter edge. For example,
		// 1080x2340px at density 3 is 360x780dp, so the shorter edge of 360 makes it a phone; 600
		// would give mtablet, and 720 or more ltablet.
		int dpWidth = (int) (screenWidth / density);
		int dpHeight = (int) (screenHeight / density);
		int dpSmallEdge = Math.min(dpWidth, dpHeight);

		if (dpSmallEdge < 480) {
			deviceType = "phone";
		} else if (dpSmallEdge < 720) {
			deviceType = "mtablet";
		} else {
			deviceType = "ltablet";
		}

		// Only phones are locked to portrait.
		if (!(deviceType.equals("ltablet"))) {
			if (!(deviceType.equals("mtablet"))) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		padUnit = (int) (5 * density);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.lLightGray));
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout mainContentLayout = new LinearLayout(this);
		mainContentLayout.setOrientation(LinearLayout.VERTICAL);
		mainContentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mainContentLayout.setPadding(padUnit, 2 * padUnit, padUnit, padUnit);
		mainContentLayout.setClipToPadding(false);

		int searchTotalWidth;
		// The search width uses the current dp width, not the shorter edge, so it can change with
		// orientation on tablets.
		if (dpWidth < 480) {
			searchTotalWidth = (screenWidth * 2)/3;
		} else if (dpWidth < 820) {
			searchTotalWidth = screenWidth / 2;
		} else {
			searchTotalWidth = screenWidth / 4;
		}

		//search area frame
		LinearLayout searchFrameLayout = new LinearLayout(this);
		searchFrameLayout.setPadding(2 * padUnit, 0, 2 * padUnit, 0);
		searchFrameLayout.setGravity(Gravity.CENTER_VERTICAL);
		searchFrameLayout.setBackgroundResource(R.drawable.rounded_rect);
		searchFrameLayout.getBackground()
				.setColorFilter(ContextCompat.getColor(this, R.color.lMenu_Background), PorterDuff.Mode.MULTIPLY);
		searchFrameLayout.setElevation(10);
		LinearLayout.LayoutParams searchFrameParams = new LinearLayout.LayoutParams(
			searchTotalWidth,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		searchFrameLayout.setLayoutParams(searchFrameParams);

		// search icon
		ImageView searchIconImg = new ImageView(this);
		searchIconImg.setPadding(padUnit, padUnit, 2 * padUnit, padUnit);
		searchIconImg.setImageDrawable(getDrawable(R.drawable.ic_search_white_18dp));
		searchIconImg.setColorFilter(ContextCompat
			.getColor(this, R.color.lAddStroke), PorterDuff.Mode.MULTIPLY);

		// clear icon
		ImageView clearIcon = new ImageView(this);
		clearIcon.setPadding(padUnit, padUnit, padUnit, padUnit);
		clearIcon.setImageDrawable(getDrawable(R.drawable.ic_clear_white_18dp));
		clearIcon.setColorFilter(ContextCompat
			.getColor(this, R.color.lAddStroke), PorterDuff.Mode.MULTIPLY);
		clearIcon.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Clear the search text
				searchBox.setText("");
			}
		});

		// search box
		searchBox = new EditText(this);
		searchBox.setBackgroundResource(android.R.color.transparent);
		searchBox.setHint(getString(R.string.findStudentByName));
		// Removes 18 pad units from the frame width to leave room for the two icons and the frame
		// padding.
		searchBox.setWidth(searchTotalWidth - 18 * padUnit);
		searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing needed here
			}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Nothing needed here
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Lowercases the query to match filterStudents, which lowercases only the student
				// fields.
				filterStudents(searchBox.getText().toString().toLowerCase(Locale.getDefault()));

				//Change the 'x' icon to be visible or invisible
				if (s.length() > 0) {
					clearIcon.setVisibility(View.VISIBLE);
				} else {
					clearIcon.setVisibility(View.INVISIBLE);
				}
			}
		});

		searchFrameLayout.addView(searchIconImg);
		searchFrameLayout.addView(searchBox);
		searchFrameLayout.addView(clearIcon);
		// The clear icon starts hidden, and the text watcher shows it once the box has text.
		// INVISIBLE keeps its space, so the box does not shift.
		clearIcon.setVisibility(View.INVISIBLE);

		// list frame
		LinearLayout listFrameLayout = new LinearLayout(this);
		listFrameLayout.setOrientation(LinearLayout.HORIZONTAL);
		listFrameLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		listFrameLayout.setBackgroundResource(R.drawable.rounded_rect);
		listFrameLayout.getBackground()
			.setColorFilter(ContextCompat.getColor(this, R.color.lMenu_Background), PorterDuff.Mode.MULTIPLY);
		listFrameLayout.setElevation(10);
		listFrameLayout.setPadding(padUnit, padUnit, padUnit, padUnit);

		int frameWidth;
		if (deviceType.equals("phone")) {
			frameWidth = (screenWidth * 4)/5;
		} else if (deviceType.equals("mtablet")) {
			frameWidth = (screenWidth * 3)/5;
		} else {
			frameWidth = (screenWidth * 2)/5;
		}

		// The outer frame is 30dp wider than the inner list, whose width equals the row width
		// computed in loadStudents.
		LinearLayout.LayoutParams listFrameParams = new LinearLayout.LayoutParams(
			frameWidth + (int) (30.0f * density),
			LinearLayout.LayoutParams.WRAP_CONTENT);
		listFrameLayout.setLayoutParams(listFrameParams);

		// Inner frame holding the scrolling list
		LinearLayout subListFrameLayout = new LinearLayout(this);
		subListFrameLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams subListFrameParams = new LinearLayout.LayoutParams(
			frameWidth,
			LinearLayout.LayoutParams.MATCH_PARENT);
		subListFrameLayout.setLayoutParams(subListFrameParams);

		// Setup ScrollView containing List
		ScrollView scrollView = new ScrollView(this);
		listContainer = new LinearLayout(this);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(listContainer);
		subListFrameLayout.addView(scrollView);
		listFrameLayout.addView(subListFrameLayout);

		// Setup the empty state for the list
		emptyView = new TextView(this);
		emptyView.setTextSize(18);
		emptyView.setText(getString(R.string.noStudentsTxt));
		emptyView.setPadding(padUnit, padUnit, padUnit, padUnit);

		//Toolbar
		Toolbar mainToolbar = new Toolbar(this);
		mainToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.lLightGray));
		setSupportActionBar(mainToolbar);
		mainToolbar.setTitle("");
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Set the toolbar to push down below the status bar
		androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(mainToolbar, (v, windowInsets) -> {
			final androidx.core.graphics.Insets insets = windowInsets.getInsets(
				androidx.core.view.WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = insets.top;
			return androidx.core.view.WindowInsetsCompat.CONSUMED;
		});

		mainLayout.addView(mainToolbar);
		mainLayout.addView(mainContentLayout);

		mainContentLayout.addView(searchFrameLayout);
		// Called after the search box is built, because loadStudents reads its text.
		loadStudents();   // loadStudents will also populate the listview

		TextView spacer = new TextView(this);
		spacer.setText(" ");
		mainContentLayout.addView(spacer);
		mainContentLayout.addView(listFrameLayout);

		setContentView(mainLayout);
		// Keeps the keyboard hidden when the screen opens, even though the search box can take
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu from XML
		getMenuInflater().inflate(R.menu.search_screen_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Called when an option menu item is selected
		int id = item.getItemId();
		// Home closes the screen, and the help item toggles the tips overlay. Both cases still
		// fall through to the superclass call.
		switch(id) {
			case android.R.id.home:
				finish();
				break;
			case R.id.help_tips_menu_option:
				if (!tipsVisible) {
					showTips();
				} else {
					tipsOverlay.setVisibility(View.GONE);
					tipsVisible = false;
				}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem helpItem = menu.findItem(R.id.help_tips_menu_option);
		// Tints the help icon to match the dark text colour.
		helpItem.getIcon().setColorFilter(ContextCompat
			.getColor(BrowseStudents.this, R.color.dlGray3), PorterDuff.Mode.MULTIPLY);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag defaults to true, so tips appear on the first start only. After that the flag
		// is stored as false.
		if (prefs.getBoolean("studentLocatorTips",true)) {
			showTips();
			prefsEditor.putBoolean("studentLocatorTips",false);
			prefsEditor.commit();
		}
	}

}
