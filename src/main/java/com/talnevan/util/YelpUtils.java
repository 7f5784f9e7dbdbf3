/*
 * Picks a star-rating drawable for ratings from 0 to 5 in half steps.
 */
package com.talnevan.util;

import com.talnevan.app.R;

public class YelpUtils{
	
	public static int loadStars(Double stars){
		int star = R.drawable.ic_zero_stars;
		// Uses exact equality, so 0.5 or 3.7 match nothing and keep the zero-stars image; a null
		// rating throws when unboxed.
		if(stars == 0.0)
			star = R.drawable.ic_zero_stars;
		else if(stars == 1.0)
			star = R.drawable.ic_one_stars;
		else if(stars == 1.5)
			star = R.drawable.ic_onehalf_stars;
		else if(stars == 2.0)
			star = R.drawable.ic_two_stars;
		else if(stars == 2.5)
			star = R.drawable.ic_twohalf_stars;
		else if(stars == 3.0)
			star = R.drawable.ic_three_stars;
		else if(stars == 3.5)
			star = R.drawable.ic_threehalf_stars;
		else if(stars == 4.0)
			star = R.drawable.ic_four_stars;
		else if(stars == 4.5)
			star = R.drawable.ic_fourhalf_stars;
		else if(stars == 5.0)
			star = R.drawable.ic_five_stars;
		
		return star;
	}
}
