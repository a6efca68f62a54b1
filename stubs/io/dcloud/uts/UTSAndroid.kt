// Stands in for the host app's runtime (io.dcloud.uts), which no registry serves: the host's activity,
// its context and the listeners for the results that the activity hands on (see HostActivity).
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
    internal var uniActivity: Activity? = null
    internal var activityResultListener: ((Int, Int, Intent?) -> Unit)? = null
    internal var permissionsResultListener: ((Number, MutableList<String>, MutableList<Number>) -> Unit)? = null

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListener = listener
    }

    fun offAppActivityResult() {
        activityResultListener = null
    }

    fun onAppActivityRequestPermissionsResult(listener: (requestCode: Number, permissions: MutableList<String>, grantResults: MutableList<Number>) -> Unit) {
        permissionsResultListener = listener
    }

    fun offAppActivityRequestPermissionsResult() {
        permissionsResultListener = null
    }
}
