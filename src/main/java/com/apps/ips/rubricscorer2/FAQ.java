package com.apps.ips.rubricscorer2;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Full-screen FAQ page built in code: a toolbar over a scrolling list of six numbered question
 * cards, each with its answer below.
 */
public class FAQ extends AppCompatActivity
{
	int screenWidth, screenHeight;
	float density;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a Bundle of any extra information passed from previous activity when this activity was called
		Bundle extras = this.getIntent().getExtras();

		// Pixels per dp, used to turn dp values into pixel paddings. At density 2.0, 20 dp becomes
		// 40 px.
		density = getResources().getDisplayMetrics().density;

		// Determine screen dimensions
		Point size = new Point();
		// Size in pixels; the width and height are compared below to pick side padding for
		// portrait or landscape.
		this.getWindowManager().getDefaultDisplay().getSize(size);

		// Store width and height
		screenWidth = size.x;
		screenHeight = size.y;

		// Set up a ScrollView that will contain a main (vertical) LinearLayout
		ScrollView scroll = new ScrollView(this);
		scroll.setScrollbarFadingEnabled(false); // set scroll bar to not be hidden by default
		scroll.setBackgroundColor(Color.rgb(240, 240, 240));

		// Set up a horizontal LinearLayout that will be put on the ScrollView (this allows moving any extra space to either side)
		int padding = (int) (20 * density); // for converting to DP units
		LinearLayout horizontal = new LinearLayout(this);
		horizontal.setOrientation(LinearLayout.HORIZONTAL);
		horizontal.setGravity(Gravity.CENTER_HORIZONTAL);
		horizontal.setBackgroundColor(Color.rgb(240, 240, 240));
		// Put extra space on left and right (based on screen size)
		if (screenWidth < screenHeight) // portrait mode
		{
			horizontal.setPadding(padding * 2, padding, padding * 2, padding);
		}
		else // landscape mode
		{
			// Side padding scales with the screen here, so the text column keeps the middle two
			// thirds. A 1920 px wide screen gets 320 px on each side.
			horizontal.setPadding(screenWidth / 6, padding, screenWidth / 6, padding);
		}

		// Set up the main (vertical) LinearLayout that will hold user control LinearLayouts
		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.setBackgroundColor(Color.rgb(240, 240, 240));

		// Set up another LinearLayout that contains a LinearLayout for a toolbar and the main (vertical) LinearLayout
		LinearLayout framework = new LinearLayout(this);
		framework.setOrientation(LinearLayout.VERTICAL);
		framework.setBackgroundColor(Color.rgb(240, 240, 240));

		// Set up a toolbar
		Toolbar toolbar = new Toolbar(this);
		// Must come before the getSupportActionBar() calls below, which act on this toolbar only
		// once it is installed as the action bar.
		setSupportActionBar(toolbar);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary)); // Set background color here
		// Set default back button left of text at top of screen
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// Set (and colorize) a custom icon as the back button
		Drawable icon = getResources().getDrawable(R.drawable.ic_arrow_back_24dp);
		// SRC_ATOP paints white over the icon's opaque pixels only, so the arrow shape is kept
		// against the coloured toolbar.
		icon.setColorFilter(Color.rgb(255, 255, 255), PorterDuff.Mode.SRC_ATOP); // Set the color here
		getSupportActionBar().setHomeAsUpIndicator(icon);
		toolbar.setTitleTextColor(Color.WHITE); // Set text color here
		// Add the toolbar to the layout
		framework.addView(toolbar);


		// Place some space on the screen above the first item
		TextView topSpace = new TextView(this);
		// The one-argument setTextSize uses sp units, so all text sizes on this page follow the
		// user's font scale.
		topSpace.setTextSize(12);
		topSpace.setText(" ");
		vertical.addView(topSpace);


		// All six arrays, the six string pairs below and the loop bound must stay the same length;
		// adding a question means changing every one.
		LinearLayout[] layout = new LinearLayout[6];
		LinearLayout[] textLayout = new LinearLayout[6]; // to hold the question and answer text
		TextView[] title = new TextView[6];
		TextView[] description = new TextView[6];
		String[] titleString = new String[6];
		String[] descriptionString = new String[6];

		// The number prefix is added here, so the string resources hold only the question text.
		titleString[0] = "1. " + getString(R.string.faq_1);
		titleString[1] = "2. " + getString(R.string.faq_2);
		titleString[2] = "3. " + getString(R.string.faq_3);
		titleString[3] = "4. " + getString(R.string.faq_4);
		titleString[4] = "5. " + getString(R.string.faq_5);
		titleString[5] = "6. " + getString(R.string.faq_6);

		descriptionString[0] = getString(R.string.faq_1_info);
		descriptionString[1] = getString(R.string.faq_2_info);
		descriptionString[2] = getString(R.string.faq_3_info);
		descriptionString[3] = getString(R.string.faq_4_info);
		descriptionString[4] = getString(R.string.faq_5_info);
		descriptionString[5] = getString(R.string.faq_6_info);

		// Set up a view for each question
		int smallPadding = (int) (10 * density); // for converting to DP units
		for (int i = 0; i < 6; i++)
		{
			// Create 1st layout to hold everything
			layout[i] = new LinearLayout(this);
			layout[i].setOrientation(LinearLayout.HORIZONTAL);
			layout[i].setGravity(Gravity.CENTER_VERTICAL);
			// Each card's tan background wraps its own text layout, so cards stay visually
			// separate within the single vertical column.
			layout[i].setBackgroundResource(R.drawable.button_background_tan);

			// Create 2nd layout to hold text
			textLayout[i] = new LinearLayout(this);
			textLayout[i].setOrientation(LinearLayout.VERTICAL);
			textLayout[i].setGravity(Gravity.CENTER_VERTICAL);
			textLayout[i].setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

			// Text views inside second layout
			title[i] = new TextView(this);
			title[i].setTextSize(20);
			title[i].setTextColor(Color.rgb(50, 50, 50));
			title[i].setText(titleString[i]);

			description[i] = new TextView(this);
			description[i].setTextSize(16);
			description[i].setTextColor(Color.rgb(100, 100, 100));
			description[i].setText(descriptionString[i]);

			// Add everything together
			layout[i].addView(textLayout[i]); // add text layout to layout
			textLayout[i].addView(title[i]); // add title to text layout
			textLayout[i].addView(description[i]); // add description to text layout

			// Place this part onto the main (vertical) linearlayout
			vertical.addView(layout[i]);
		}

		int largerPadding = (int) (10 * density); // for converting to DP units

		// Create layout for left side of horizontal layout
		LinearLayout vertical1 = new LinearLayout(this);
		vertical1.setOrientation(LinearLayout.VERTICAL);
		vertical1.setPadding(largerPadding, largerPadding, largerPadding, largerPadding);

		LinearLayout vertical2 = new LinearLayout(this);
		vertical2.setOrientation(LinearLayout.VERTICAL);
		vertical2.setPadding(largerPadding * 2, largerPadding, largerPadding, largerPadding * 2);

		LinearLayout horiz = new LinearLayout(this);
		horiz.setOrientation(LinearLayout.HORIZONTAL);
		horiz.addView(vertical1);
		horiz.addView(vertical2);

		// Add the main (vertical) layout to the horizontal layout
		horizontal.addView(vertical);

		// Add up individual views to eventually add to the main (vertical) linearlayout
		scroll.addView(horizontal);

		// Set up a main framework (vertical) linear layout to hold the toolbar and content
		framework.addView(scroll);


		// Set the framework linearlayout as the content view for this activity
		setContentView(framework);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_about_other_free, menu);
		return true;
	}

	/**
	 * The back arrow in the toolbar arrives as android.R.id.home; it closes this page, and the
	 * item still goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home)
		{
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	// When back button is pressed, close this activity so cannot get back to it
	@Override
	public void onBackPressed()
	{
		// Same action as the toolbar arrow, so both ways out simply end this activity.
		this.finish();
	}
}
