// Stand-in for the Google Mobile Ads AdView: an ad service is not rebuilt here. It is an empty
// view in the ad slot and loadAd fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Unlike the SDK's, this loadAd never throws when the size or the unit id is unset.
	 */
	public void loadAd(AdRequest request) {
	}
}
