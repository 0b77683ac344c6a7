package com.apps.ips.rubricscorer2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
 * Page listing five other apps as tappable cards; each card opens that app's listing in the store
 * named by the "market" extra.
 */
public class OtherApps extends AppCompatActivity
{
	int screenWidth, screenHeight, widthDp;
	float density;
	int gap;

	String market;
	String deviceType;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the theme's selectable item background for touch feedback
		TypedValue outValue = new TypedValue();
		// Resolves the theme's ripple drawable; its resourceId is used as each card row's
		// background for touch feedback.
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

		Bundle extras = this.getIntent().getExtras();

		// Both extras must be present: equals is called on market in every click handler and on
		// deviceType just below.
		market = extras.getString("market");
		deviceType = extras.getString("deviceType");

		density = getResources().getDisplayMetrics().density;

		// If this is running on a small screen device, set orientation so always portrait
		if (deviceType.equals("phone") || deviceType.equals("stablet"))
		{
			// Phones and "stablet" devices are held in portrait; other device types may rotate.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// Determine screen dimensions
		Point size = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(size);

		// Store width and height
		screenWidth = size.x;
		screenHeight = size.y;
		// Width in dp, used for layout thresholds. Example: 1080 px at density 2.625 gives 411 dp,
		// which gets the 300 dp cards and one column.
		widthDp = (int) (screenWidth / density);

		// Set up gap used for setting general spacing in this app
		gap = (int) (5 * density);

		// Set up a ScrollView that will contain a main (vertical) LinearLayout
		ScrollView scroll = new ScrollView(this);
		scroll.setScrollbarFadingEnabled(false); // set scroll bar to not be hidden by default

		// Set up a horizontal LinearLayout that will be put on the ScrollView (this allows moving any extra space to either side)
		LinearLayout horizontal = new LinearLayout(this);
		horizontal.setOrientation(LinearLayout.HORIZONTAL);
		horizontal.setGravity(Gravity.CENTER_HORIZONTAL);

		// Set up the main (vertical) LinearLayout that will hold user control LinearLayouts
		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.setPadding(gap * 2, gap * 2, gap * 2, gap * 2);
		// Lets card elevation shadows draw into the padding instead of being cut off at the layout
		// edge.
		vertical.setClipToPadding(false);

		// Set up another LinearLayout that contains a LinearLayout for a toolbar and the main (vertical) LinearLayout
		LinearLayout framework = new LinearLayout(this);
		framework.setOrientation(LinearLayout.VERTICAL);
		// The same colour as the toolbar, because the top margin set in the insets listener below
		// shows this layout's background.
		framework.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBar));

		// Set up a toolbar
		Toolbar toolbar = new Toolbar(this);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBar)); // Set background color here
		setSupportActionBar(toolbar);
		toolbar.setTitle("");
		// Set default back button left of text at top of screen
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setTitle(getString(R.string.other_apps));
		framework.addView(toolbar);

		// The toolbar was already added to a LinearLayout, so its layout params are margin params
		// and the cast below holds.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

			// Apply the top inset as a margin on the view
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = insets.top;

			v.setLayoutParams(mlp);

			return WindowInsetsCompat.CONSUMED;
		});

		// Place some space on the screen above the first item
		TextView topSpace = new TextView(this);
		topSpace.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		topSpace.setText(" ");
		vertical.addView(topSpace);


		// Create LinearLayouts
		LinearLayout[] mainLayout = new LinearLayout[5];
		LinearLayout[] horizontalLayout = new LinearLayout[5];
		LinearLayout[] textLayout = new LinearLayout[5];

		// Create text items
		TextView[] title = new TextView[5];
		TextView[] subtitle = new TextView[5];
		ImageView[] image = new ImageView[5];
		TextView[] appSection = new TextView[5];

		// Define sizes of elements on the screen based on screen dimensions
		int smallPadding = (int) (10 * density); // for converting to DP units
		// Use a wider width on larger screens
		int width = (int) (300 * density);
		// Cards are 400 dp wide only when the screen is wider than 500 dp; otherwise 300 dp.
		if (widthDp > 500)
		{
			width = (int) (400 * density);
		}

		for (int i = 0; i < 5; i++)
		{
			// Main layout holds everything
			mainLayout[i] = new LinearLayout(this);
			mainLayout[i].setGravity(Gravity.CENTER_VERTICAL);
			mainLayout[i].setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			mainLayout[i].setBackgroundResource(R.drawable.button_background);
			// Called after setBackgroundResource so the MULTIPLY tint applies to the card drawable
			// now in place.
			mainLayout[i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorButton), PorterDuff.Mode.MULTIPLY); // apply coloring to drawable button
			// Elevation is given in pixels, so this shadow depth does not scale with density.
			mainLayout[i].setElevation(5f);

			// Horizontal layout allows putting text and picture right next to each other
			horizontalLayout[i] = new LinearLayout(this);
			horizontalLayout[i].setOrientation(LinearLayout.HORIZONTAL);
			horizontalLayout[i].setGravity(Gravity.CENTER_VERTICAL);
			horizontalLayout[i].setBackgroundColor(Color.WHITE);
			horizontalLayout[i].setPadding(gap, gap * 2, gap, gap * 2);
			horizontalLayout[i].setClickable(true);
			// Set after the colour above, so this ripple drawable is the row's background that
			// remains.
			horizontalLayout[i].setBackgroundResource(outValue.resourceId); // set a ripple for touch feedback

			// Vertical layout holds the title and description
			textLayout[i] = new LinearLayout(this);
			textLayout[i].setOrientation(LinearLayout.VERTICAL);
			textLayout[i].setGravity(Gravity.CENTER_VERTICAL);

			// Text items
			appSection[i] = new TextView(this);
			appSection[i].setText(" ");
			appSection[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			title[i] = new TextView(this);
			title[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			title[i].setTextColor(ContextCompat.getColor(this, R.color.colorTextMain));

			subtitle[i] = new TextView(this);
			subtitle[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			subtitle[i].setTextColor(ContextCompat.getColor(this, R.color.colorTextSecondary));

			// Picture
			image[i] = new ImageView(this);
			image[i].setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

			// Add everything together
			horizontalLayout[i].addView(image[i]); // add picture to horizontal layout
			horizontalLayout[i].addView(textLayout[i]); // add text layout to horizontal
			textLayout[i].addView(title[i]); // add title to text layout
			textLayout[i].addView(subtitle[i]); // add description to text layout
			mainLayout[i].addView(horizontalLayout[i]);
		}

		// Card indexes match picture, title and subtitle indexes below; reordering one means
		// reordering all.
		horizontalLayout[0].setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri;
				// Google uses the market: scheme and Amazon the amzn: scheme, each opened with
				// ACTION_VIEW by whichever app handles it. Another market has no listing to open.
				if (market.equals("Google"))
				{
					uri = Uri.parse("market://details?id=com.example.productone");
				}
				else if (market.equals("Amazon"))
				{
					uri = Uri.parse("amzn://apps/android?p=com.example.productone");
				}
				else
				{
					return;
				}

				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			}
		});

		horizontalLayout[1].setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri;
				if (market.equals("Google"))
				{
					uri = Uri.parse("market://details?id=com.example.producttwo");
				}
				else if (market.equals("Amazon"))
				{
					uri = Uri.parse("amzn://apps/android?p=com.example.producttwo");
				}
				else
				{
					return;
				}

				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			}
		});

		horizontalLayout[2].setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri;
				if (market.equals("Google"))
				{
					uri = Uri.parse("market://details?id=com.example.productthree");
				}
				else if (market.equals("Amazon"))
				{
					uri = Uri.parse("amzn://apps/android?p=com.example.productthree");
				}
				else
				{
					return;
				}

				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			}
		});

		horizontalLayout[3].setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri;
				if (market.equals("Google"))
				{
					uri = Uri.parse("market://details?id=com.example.productfour");
				}
				else if (market.equals("Amazon"))
				{
					uri = Uri.parse("amzn://apps/android?p=com.example.productfour");
				}
				else
				{
					return;
				}

				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			}
		});

		horizontalLayout[4].setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri;
				switch (market)
				{
					case "Google":
						uri = Uri.parse("market://details?id=com.example.productfive");
						break;
					case "Amazon":
						uri = Uri.parse("amzn://apps/android?p=com.example.productfive");
						break;
					default:
						return;
				}

				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
			}
		});

		// Holds pictures to fill in. Add pictures here if adding more apps to this section
		int[] picture = {
			R.drawable.icon_tap,
			R.drawable.icon_classplanner,
			R.drawable.icon_shuffle,
			R.drawable.icon_book,
			R.drawable.icon_calendar
		};

		// Set pictures, titles, and descriptions
		image[0].setImageResource(picture[0]);
		// The leading spaces set the title text off from the icon beside it.
		title[0].setText("  " + getString(R.string.app_name_teacher_aide_pro));
		subtitle[0].setText(getString(R.string.app_tagline_teacher_aide_pro));

		image[1].setImageResource(picture[1]);
		title[1].setText("  " + getString(R.string.app_name_classplanner_lite));
		subtitle[1].setText(getString(R.string.app_tagline_classplanner));

		image[2].setImageResource(picture[2]);
		title[2].setText("  " + getString(R.string.app_name_random_student_pro));
		subtitle[2].setText(getString(R.string.app_tagline_random_student_pro));

		image[3].setImageResource(picture[3]);
		title[3].setText("  " + getString(R.string.app_name_teacher_notes_pro));
		subtitle[3].setText(getString(R.string.app_tagline_teacher_notes_pro));

		image[4].setImageResource(picture[4]);
		title[4].setText("  " + getString(R.string.app_name_daily_task_tracker_pro));
		subtitle[4].setText(getString(R.string.app_tagline_daily_task_tracker_pro));

		int smallerPadding = (int) (10 * density); // for converting to DP units

		// For larger screens
		if (widthDp > 900)
		{
			// Create left side of horizontal layout for larger screens
			LinearLayout vertical1 = new LinearLayout(this);
			vertical1.setOrientation(LinearLayout.VERTICAL);
			vertical1.setPadding(smallerPadding, smallerPadding, smallerPadding, smallerPadding);
			vertical1.setClipToPadding(false);

			// Create right side of horizontal layout for larger screens
			LinearLayout vertical2 = new LinearLayout(this);
			vertical2.setOrientation(LinearLayout.VERTICAL);
			vertical2.setPadding(smallerPadding * 2, smallerPadding, smallerPadding, smallerPadding * 2);
			vertical2.setClipToPadding(false);

			// Put left and right sides into horizontal layout
			LinearLayout horiz = new LinearLayout(this);
			horiz.setOrientation(LinearLayout.HORIZONTAL);
			horiz.setClipToPadding(false);
			horiz.addView(vertical1);
			horiz.addView(vertical2);

			// Add section titles and main views to appropriate layouts
			vertical.addView(appSection[0]);
			vertical1.addView(mainLayout[0]);
			vertical1.addView(appSection[1]);
			vertical1.addView(mainLayout[1]);
			vertical1.addView(appSection[2]);
			vertical1.addView(mainLayout[2]);
			vertical2.addView(mainLayout[3]);
			vertical2.addView(appSection[3]);
			vertical2.addView(mainLayout[4]);
			vertical.addView(horiz);
		}
		// Use more compact layout for smaller screens
		else
		{
			// Add section titles and main views to appropriate layouts
			vertical.addView(appSection[0]);
			vertical.addView(mainLayout[0]);
			vertical.addView(appSection[1]);
			vertical.addView(mainLayout[1]);
			vertical.addView(appSection[2]);
			vertical.addView(mainLayout[2]);
			vertical.addView(appSection[3]);
			vertical.addView(mainLayout[3]);
			vertical.addView(appSection[4]);
			vertical.addView(mainLayout[4]);
		}

		// Added in both branches; this column holds the spacer and all five cards.
		horizontal.addView(vertical);
		scroll.addView(horizontal);

		// Set up a main framework (vertical) linear layout to hold the toolbar and content
		framework.addView(scroll);

		setContentView(framework);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_about_other_free, menu);
		return true;
	}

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
}
