// Stands in for the host app's activity, which no registry serves: it is the uni activity (its
// application the app context) and hands its activity and permission results to the listeners
// registered through UTSAndroid, with request code and grant results boxed as the host does.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.uniActivity = this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.activityResultListener?.invoke(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UTSAndroid.permissionsResultListener?.invoke(requestCode, permissions.toMutableList(), grantResults.mapTo(ArrayList<Number>()) { it })
    }
}
