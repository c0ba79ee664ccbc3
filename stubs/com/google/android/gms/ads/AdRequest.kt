// Stand-in for the ad service's ad request, which is not rebuilt here: it carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        /**
         * The Mobile Ads builder also takes keywords and other settings; this one takes none.
         */
        fun build() = AdRequest()
    }
}
