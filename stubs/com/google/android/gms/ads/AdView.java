// Stand-in for the Google ads SDK's banner view, which is not served here: an ad service is not
// rebuilt. It is a plain View that the layout can inflate; loadAd fetches and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
