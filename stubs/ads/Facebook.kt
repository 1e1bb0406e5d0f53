// Stand-in for the Facebook mediation adapter of AdMob, which no registry here serves.
package com.google.ads.mediation.facebook

import android.os.Bundle

class FacebookAdapter

class FacebookExtras {
    fun build() = Bundle()
}
