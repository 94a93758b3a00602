/*
 * Shows the user's duplicate contacts as either a suggested list or an auto-merged list, switched
 * through a drop-down filter bar that swaps the fragment in the container. onCreate builds one
 * title per option from the duplicate counts, wires the bar, the dimmed backdrop and both options,
 * then starts on the suggested list. Opening and closing the menu each run a 200 ms ValueAnimator
 * that fades the backdrop and slides the menu. selectedFilter indexes filterTitles, so the bar
 * shows the chosen option's title whenever the menu is closed, and setFilterOption lets outside
 * code rewrite a title.
 */
package com.fenratix.circleback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenratix.circleback.data.CBData;
import com.fenratix.circleback.data.CBDataManager;
import com.fenratix.circleback.fragment.DuplicatesAutoMergedFragment;
import com.fenratix.circleback.fragment.DuplicatesSuggestedFragment;
import com.fenratix.circleback.util.CBAnalytics;
import com.fenratix.circleback.util.CBFont;
import com.fenratix.circleback.util.CBPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DuplicatesActivity extends CBActivity {
	
	private final static String TAG_CURRENT_FRAGMENT = "current_name";
	/**
	 * Index 0 holds the suggested title and index 1 the auto-merged title, matching the values
	 * selectedFilter takes.
	 */
	private final ArrayList<String> filterTitles = new ArrayList<String>(2);
	private ValueAnimator animator;
	private TextView filterBar;
	/**
	 * Stays -1 until the end of onCreate, and any filterTitles.get(selectedFilter) made while it
	 * is -1 would throw.
	 */
	private int selectedFilter = -1;
	/**
	 * True while the menu is shown, when the bar holds the select prompt instead of a title.
	 */
	private boolean isFilterOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_duplicates_suggested);
		
		// Relaunched on every creation until the preference reports the help as seen.
		if (!CBPreferences.isDupeHelpSeen()) startActivity(new Intent(this, HelpOverlayActivity.class).putExtra("key_help", 2));
		
		JSONObject property = new JSONObject();
		try {
		    property.put("type", "view");
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		
		CBAnalytics.getInstance().addMixpanelWithParam("dupes suggested action", property);
		
		if (getActionBar() != null)
			getActionBar().setTitle(CBFont.forActionBar(R.string.duplicates));
		
		filterBar = (TextView) findViewById(R.id.filterBar);
		
		filterBar.setTypeface(CBFont.TYPEFACE.museoSans500());
		filterBar.setOnClickListener(new View.OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
			// Set before the visibility check, so in the closing branch hideFilterMenu is what
			// turns it back to false.
			isFilterOpen = true;
			
			filterBar.setText(R.string.select_filter);
			filterBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_arrow_up, 0);
			
			final View filterView = findViewById(R.id.fragmentFilter);
			
			// A tap on the bar while the menu is showing closes it, so the bar acts as a toggle.
			if (filterView.getVisibility() == View.VISIBLE) {
			    filterBar.setText(filterTitles.get(selectedFilter));
			    filterBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_arrow_down, 0);
			    
			    hideFilterMenu();
			} else {
			    final View sunscreen = filterView.findViewById(R.id.sunscreen);
			    final View menu = filterView.findViewById(R.id.filterMenu);
			    
			    sunscreen.setAlpha(0f);
			    // Places the menu one full height above its resting spot before it becomes
			    // visible, so the first frame does not flash it in place.
			    menu.setTranslationY(menu.getMeasuredHeight() * -1);
			    
			    filterView.setVisibility(View.VISIBLE);
			    
			    animator = ValueAnimator.ofFloat(0f, 1f);
			    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				    @Override
				    public void onAnimationUpdate(ValueAnimator animation) {
					    	sunscreen.setAlpha((Float) animation.getAnimatedValue());
					    	// With a menu height of 300, the offset goes from -300 at value 0 to
					    	// -150 at 0.5 to 0 at 1, while the backdrop alpha follows the same
					    	// value.
					    	menu.setTranslationY((menu.getMeasuredHeight()* (Float) animation.getAnimatedValue()) - menu.getMeasuredHeight());
				    	}
				    });
			    animator.setDuration(200);
			    animator.start();
			}
		    }
		});
		
		// Tapping the dimmed backdrop closes the menu without changing the selection.
		findViewById(R.id.sunscreen).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			hideFilterMenu();
		    }
		});
		
		// Counts are read once here, and after this the titles change only through
		// setFilterOption.
		int suggestedCount = CBDataManager.INSTANCE.getDuplicates().size();
		
		// A count of 1 gives "1 Suggested Duplicate" and a count of 3 gives "3 Suggested
		// Duplicates".
		filterTitles.add(suggestedCount + " Suggested Duplicate" + (suggestedCount == 1 ? "" : "s"));
				
		int autoMergedCount = CBData.getInstance().getAutoMergedContactCount();
		
		filterTitles.add(autoMergedCount + " Auto-Merged Duplicate" + (autoMergedCount == 1 ? "" : "s"));
		
		((TextView)findViewById(R.id.optionOneText)).setTypeface(CBFont.TYPEFACE.museoSans500());
		((TextView)findViewById(R.id.optionOneText)).setText(filterTitles.get(0));
		findViewById(R.id.optionOneClickable).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// Choosing the option already shown skips the fragment swap and only closes the menu
			// and restyles it.
			if (selectedFilter != 0) {
			    selectedFilter = 0;
			    getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out).replace(R.id.container, new DuplicatesSuggestedFragment(), TAG_CURRENT_FRAGMENT).commit();
			}
			
			// Runs after selectedFilter is updated, so the bar picks up the new option's title.
			hideFilterMenu();
			
			((TextView)findViewById(R.id.optionOneText)).setTextColor(getResources().getColor(R.color.colorPrimary));
			((TextView)findViewById(R.id.optionTwoText)).setTextColor(getResources().getColor(R.color.color666666));
			
			findViewById(R.id.optionOneCheckImage).setVisibility(View.VISIBLE);
			findViewById(R.id.optionTwoCheckImage).setVisibility(View.INVISIBLE);
		    }
		});
		
		((TextView)findViewById(R.id.optionTwoText)).setTypeface(CBFont.TYPEFACE.museoSans500());
		((TextView)findViewById(R.id.optionTwoText)).setText(filterTitles.get(1));
		findViewById(R.id.optionTwoClickable).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			if (selectedFilter != 1) {
			    selectedFilter = 1;
			    getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out).replace(R.id.container, new DuplicatesAutoMergedFragment(), TAG_CURRENT_FRAGMENT).commit();
			}
			
			hideFilterMenu();
			
			((TextView)findViewById(R.id.optionOneText)).setTextColor(getResources().getColor(R.color.color666666));
			((TextView)findViewById(R.id.optionTwoText)).setTextColor(getResources().getColor(R.color.colorPrimary));
			
			findViewById(R.id.optionOneCheckImage).setVisibility(View.INVISIBLE);
			findViewById(R.id.optionTwoCheckImage).setVisibility(View.VISIBLE);
		    }
		});
		
		// Must be set before anything reads filterTitles by this index, such as hideFilterMenu.
		selectedFilter = 0;
		filterBar.setText(filterTitles.get(0));
		
		findViewById(R.id.optionOneCheckImage).setVisibility(View.VISIBLE);
		findViewById(R.id.optionTwoCheckImage).setVisibility(View.INVISIBLE);
		
		((TextView)findViewById(R.id.optionOneText)).setTextColor(getResources().getColor(R.color.colorPrimary));
		((TextView)findViewById(R.id.optionTwoText)).setTextColor(getResources().getColor(R.color.color666666));
		
		// The first fragment is added without the fade animations, under the same tag that later
		// replaces reuse.
		getFragmentManager().beginTransaction().replace(R.id.container, new DuplicatesSuggestedFragment(), TAG_CURRENT_FRAGMENT).commit();
	}
	
	/**
	 * Any option other than 0 targets the second text view, but filterTitles.set uses the raw
	 * index, so only 0 and 1 stay in range.
	 */
	public void setFilterOption(int option, String text) {
	    TextView textView = null;
	    
	    if (option == 0) {
		textView = (TextView) findViewById(R.id.optionOneText);
	    } else {
		textView = (TextView) findViewById(R.id.optionTwoText);
	    }
	    
	    if (textView == null)
		return;
	    
	    // A null title is shown and stored as empty text.
	    if (text == null)
		text = "";
	    
	    textView.setText(text);
	    
	    // While the menu is open the bar keeps its prompt, and hideFilterMenu later reads the
	    // updated entry from filterTitles.
	    if (!isFilterOpen && selectedFilter == option) {
		filterBar.setText(text);
	    }
	    
	    filterTitles.set(option, text);
	}
	
	private void hideFilterMenu() {
	    isFilterOpen = false;
	    
	    filterBar.setText(filterTitles.get(selectedFilter));
	    filterBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drop_arrow_down, 0);
	    
	    final View filterView = findViewById(R.id.fragmentFilter);
	    
	    final View sunscreen = filterView.findViewById(R.id.sunscreen);
	    final View menu = filterView.findViewById(R.id.filterMenu);
	    
	    // Runs the opening animation in reverse, from fully shown to one menu height above and
	    // transparent.
	    animator = ValueAnimator.ofFloat(1f, 0f);
	    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator animation) {
			    sunscreen.setAlpha((Float) animation.getAnimatedValue());
			    menu.setTranslationY((menu.getMeasuredHeight()* (Float) animation.getAnimatedValue()) - menu.getMeasuredHeight());
		    	}
		    });
	    // The filter view is hidden only once the slide-out finishes, so the animation stays
	    // visible while it runs.
	    animator.addListener(new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
		    super.onAnimationEnd(animation);
		    filterView.setVisibility(View.INVISIBLE);
		}
	    });
	    animator.setDuration(200);
	    animator.start();
	}

}
