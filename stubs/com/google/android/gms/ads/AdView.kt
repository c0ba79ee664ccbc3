// Stand-in for the ad service's banner view, which is not rebuilt here: it shows nothing and loads no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A plain View, whereas the Mobile Ads AdView is a ViewGroup.
 */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
