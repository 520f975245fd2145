/*
 * Keeps two ranked lists of best results, one per difficulty, and shows them in a two-tab pager.
 * Each score is packed into one integer and cached in a static list that is loaded lazily from
 * shared preferences. addScore inserts into that list in ascending order, and writeHighScores
 * writes back only the lists it flagged as changed. The activity keeps action-bar tabs and the
 * ViewPager in step both ways. Each page is a fragment whose list adapter reads the same static
 * cache, and in landscape each row holds two scores side by side.
 */
package com.melrevel.rmassabni.blackboxfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class HighscoresActivity extends MyBaseActivity implements
	ActionBar.TabListener {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will
     * keep every loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

	/**
	 * Preference keys under which each list is stored as one string of packed scores joined by
	 * SEPARATOR.
	 */
	private final static String DK_HIGH_SCORES_EASY = "net.example.blackbox.HIGH_SCORES_EASY";
	private final static String DK_HIGH_SCORES_HARD = "net.example.blackbox.HIGH_SCORES_HARD";
	

	/**
	 * Per-process caches that stay null until getHighScores first loads them; after that addScore,
	 * writeHighScores and every list adapter share the same instances.
	 */
	private static ArrayList<Integer> highScoresEasy;
	private static ArrayList<Integer> highScoresHard;

	/**
	 * Set when addScore inserts into the matching list, so writeHighScores persists only lists
	 * that changed.
	 */
	private static boolean easyModified = false;
	private static boolean hardModified = false;
	
	/**
	 * Maximum entries kept per list; once an insert pushes the size past this, addScore drops the
	 * last entry.
	 */
	private static int highScoresCount = 32;
	private static final String SEPARATOR = "_";



	/**
	 * Returns the cached list for the mode, loading it on first use by splitting the stored string
	 * on SEPARATOR and parsing each part with Integer.valueOf. A part that is not a number makes
	 * that call throw. The loaded list is stored back into the static field so later calls and
	 * inserts share one instance.
	 */
	private static ArrayList<Integer> getHighScores(boolean easy, SharedPreferences settings) {
		ArrayList<Integer> highScores;
		if(easy) {
			highScores = highScoresEasy;}
		else {
			highScores = highScoresHard;}
		
		if(highScores == null) {
			highScores = new ArrayList<Integer>();
			String hs = settings.getString(easy ? DK_HIGH_SCORES_EASY : DK_HIGH_SCORES_HARD, "");
			
			if(hs != "") {
				String[] parts = hs.split(SEPARATOR);
				for(String part : parts) {
					highScores.add(Integer.valueOf(part));
				}
			} 
			if(easy) {
				highScoresEasy = highScores;} 
			else {
				highScoresHard = highScores;}
		}
		return highScores;
	}
	
	/**
	 * Inserts a result while keeping the list ascending, so smaller packed values rank first:
	 * fewer rays first, then less time. Returns whether the score made the list. Minutes and
	 * seconds decode back correctly only when each is below 64, since each gets 6 bits.
	 */
	public static boolean addScore(boolean easy, SharedPreferences settings, int rays, int min, int sec) {
		
		ArrayList<Integer> hs = getHighScores(easy, settings);
		
		int pos = -1;
		// Packed score: rays in the high bits, then minutes and seconds in 6 bits each
		int score = rays*64*64 + min*64 + sec;
		if(hs.size() == 0) {
			pos = 0;
		} else {
			// Example: 3 rays in 2:05 packs to 3*4096+2*64+5 = 12421; with stored [12000, 13000],
			// the first larger value is 13000 at index 1, so the new score goes between them.
			// Equal values are passed over, so a tie lands after the existing entry.
			for(Integer val : hs) {
				if(val > score) {
					pos = hs.indexOf(val);
					break;}}}
		
		// No larger entry was found, so the score is the worst so far; it is appended only while
		// there is room, otherwise pos stays -1 and the score is rejected.
		if(pos == -1 && hs.size() < highScoresCount) {
			pos = hs.size();}
		
		if (pos != -1) {
			hs.add(pos,  score);
			if(easy) {
				easyModified = true;}
			else {
				hardModified = true;}
			
			// A full list only takes an insert in front of a larger value, so the entry dropped
			// here is always an older, larger one and never the score just added.
			if(hs.size() > highScoresCount) {
				hs.remove(hs.size() - 1);}
			return true;}
		return false;}
	
	public static void writeHighScores(SharedPreferences settings) {
		if(easyModified) {
			writeHighScoresArray(settings, highScoresEasy, DK_HIGH_SCORES_EASY);}
		if(hardModified) {
			writeHighScoresArray(settings, highScoresHard, DK_HIGH_SCORES_HARD);}}
	
	/**
	 * Joins the scores and strips the trailing separator, e.g. [12000, 12421] becomes 12000_12421.
	 * A flagged list holds at least one score, because flags are set only right after an insert.
	 * commit writes synchronously before returning.
	 */
	private static void writeHighScoresArray(SharedPreferences settings, ArrayList<Integer> highScores, String key) {
		String hs = "";
		for(Integer score : highScores) {
			hs += score + SEPARATOR;}
		hs = hs.substring(0, hs.length() - 1);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putString(key, hs);
		prefsEditor.commit();}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_highscores);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
        // Create the adapter that will return a fragment for each of the
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping to a page selects its tab, and onTabSelected moves the pager when a tab is
        // tapped, so both always show the same section.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Tab i takes its title from page i, so tab positions match pager positions.
            actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
        }
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case android.R.id.home:
            // This is called when the Home (Up) button is pressed in the action bar.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // CLEAR_TOP together with SINGLE_TOP brings back an existing parent instance instead
            // of stacking a new one.
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, upIntent);
            break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
	}


	/**
	 * Nothing to do when a tab loses or regains selection; the pager follows onTabSelected alone.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {		
	}


	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {		
	}
	

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment
     * corresponding to one of the primary sections of the app.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Page index is shifted by one, so position 0 gives section 1, which the fragment treats
         * as the easy list.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * Titles follow page order and are lowercased in the default locale; any other position
         * gets null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section_easy).toLowerCase(l);
                case 1:
                    return getString(R.string.title_section_hard).toLowerCase(l);
            }
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";


        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes in the arguments bundle so it survives the framework
            // recreating the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_highscores, container, false);
            ListView hsListView = (ListView) rootView.findViewById(R.id.hslistview);
            // Only section 1 is the easy list; any other number shows the hard list.
            boolean easy = getArguments().getInt(ARG_SECTION_NUMBER) == 1;
            HighScoresListAdapter hsListAdapter = new HighScoresListAdapter(this, easy);
            // The header is added before setAdapter, an order that older platform versions
            // require.
            hsListView.addHeaderView(hsListAdapter.getHeaderView());
            hsListView.setAdapter(hsListAdapter);
            
            return rootView;
        }
    }

    
    /**
     * Turns a cached score list into list rows, one score per row in portrait or two in landscape,
     * each score shown as a rays column and a time column.
     */
    public static class HighScoresListAdapter extends BaseAdapter implements ListAdapter {

        private Context mContext;
        private boolean easy;

        public HighScoresListAdapter(PlaceholderFragment placeholderFragment, boolean _easy) {
			mContext = placeholderFragment.getActivity();
			easy = _easy;
		}

    	/**
    	 * Goes through getHighScores, so the adapter reads the same cached list that addScore
    	 * changes.
    	 */
    	private ArrayList<Integer> getScoresArray(Context context) {
    		SharedPreferences settings = context.getSharedPreferences(MainActivity.BLACK_BOX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    		return getHighScores(easy, settings);
    	}
    	
		@Override
		public int getCount() {
			int count;
			// Row count is one more than the rows of data. In portrait, 3 scores give 4 rows. In
			// landscape, size/2 is integer division before Math.ceil, so 5 scores give 2+1 = 3
			// rows covering indices 0 to 5, and the missing index 5 is drawn blank.
			boolean landscape = mContext.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
			if(landscape) {
				count = (int) (Math.ceil(getScoresArray(mContext).size() / 2) + 1);}
			else {
				count = getScoresArray(mContext).size() + 1;}
			
			return count;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		/**
		 * Returns null past the end of the list, which getView renders as a blank cell or an empty
		 * row.
		 */
		public Integer getItem(int pos, Context context) {
			ArrayList<Integer> scores = getScoresArray(context);
			return scores.size() > pos ? scores.get(pos) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linlay;
			// Recycled rows are emptied so their old children are not shown alongside the new
			// ones.
			if(convertView == null) {
				linlay = new LinearLayout(mContext);
				linlay.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				linlay = (LinearLayout) convertView;
				linlay.removeAllViews();
			}
			boolean landscape = mContext.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
			
			
			// In landscape each row shows two scores side by side
			Integer score1;
			Integer score2 = null;
			if(landscape) {
				// Landscape row n shows scores 2n and 2n+1.
				score1 = getItem(position * 2, mContext);
				score2 = getItem(position * 2 + 1, mContext);}
			else {
				score1 = getItem(position, mContext);}
		
			
			if(score1 != null) {
				// Unpacks the addScore encoding: 12421 gives 12421/4096 = 3 rays, 12421%4096/64 =
				// 2 minutes and 12421%64 = 5 seconds, shown as 3 and 2:05.
				int rays = score1 / (64*64);
				int min = score1 % (64*64) / 64;
				int sec = score1 % 64;
				TextView raysV1 = getStyledTextView(rays + "");
				TextView timeV1 = getStyledTextView(min + ":" + String.format("%02d", sec));
				// Weight 1, combined with the zero width set in getStyledTextView, splits the row
				// into equal columns.
				LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				linlay.addView(raysV1, layPar);
				linlay.addView(timeV1, layPar);
				if(landscape) {
					TextView raysV2;
					TextView timeV2;
					if(score2 != null) {
						rays = score2 / (64*64);
						min = score2 % (64*64) / 64;
						sec = score2 % 64;
						raysV2 = getStyledTextView(rays + "");
						timeV2 = getStyledTextView(min + ":" + String.format("%02d", sec));
					} else {
						// Blank cells keep the four columns of a half-filled landscape row aligned
						// with the header.
						raysV2 = getStyledTextView("");
						timeV2 = getStyledTextView("");}
					linlay.addView(raysV2, layPar);
					linlay.addView(timeV2, layPar);}}
			return linlay;}
		
		/**
		 * Builds bold column labels, doubled in landscape to match the two-score rows from
		 * getView; orientation is read once, when the header is built.
		 */
		public View getHeaderView() {
			LinearLayout linLay = new LinearLayout(mContext);
			linLay.setOrientation(LinearLayout.HORIZONTAL);
			TextView rays = getStyledTextView("Rays");
			TextView time = getStyledTextView("Time");
			rays.setTypeface(null, Typeface.BOLD);
			time.setTypeface(null, Typeface.BOLD);
			LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			linLay.addView(rays, layPar);
			linLay.addView(time, layPar);
			
			boolean landscape = mContext.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
			if(landscape) {
				TextView rays2 = getStyledTextView("Rays");
				TextView time2 = getStyledTextView("Time");
				rays2.setTypeface(null, Typeface.BOLD);
				time2.setTypeface(null, Typeface.BOLD);
				linLay.addView(rays2, layPar);
				linLay.addView(time2, layPar);}
			return linLay;
		}

		/**
		 * Zero width lets the layout weight alone decide each column's width; text is centered
		 * within its column.
		 */
		private TextView getStyledTextView(String txt) {
			TextView v = new TextView(mContext);
			v.setText(txt);
			v.setWidth(0);
			v.setGravity(Gravity.CENTER);
			return v;
		}		
    }
    

}
