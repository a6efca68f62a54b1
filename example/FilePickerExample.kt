// Runs the module as its host app does, under Robolectric: the host activity asks for the
// permission, this plays the user's answer and the system picker, and prints what the callbacks get.
// mvn -q test -Dtest=FilePickerExample -Dfiles=/tmp/a.txt,/tmp/b.pdf [-Dmimetype=…] [-Ddeny=true] [-Dpermission=true]
package uts.sdk.modules.lemonFilePicker

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.HostActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilePickerExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val host = shadowOf(activity)
        fileSelectByJs(InfoOptionsJSONObject().apply {
            permission = System.getProperty("permission") == "true"
            mimetype = System.getProperty("mimetype")
            success = { println("success: $it") }
            fail = { println("fail: $it") }
            complete = { println("complete: $it") }
        })
        host.clearNextStartedActivities() // the permission dialog, answered here
        val grant = if (System.getProperty("deny") == "true") -1 else 0
        activity.onRequestPermissionsResult(1001, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(grant))
        host.nextStartedActivity?.let { println("started: $it ${it.data ?: ""}") } // the picker or the settings page
        host.nextStartedActivityForResult?.let { picker ->
            val uris = System.getProperty("files", "").split(",").filter { it.isNotEmpty() }.map { Uri.fromFile(File(it)) }
            val answer = Intent()
            if (uris.size == 1) answer.data = uris[0]
            if (uris.size > 1) answer.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            host.receiveResult(picker.intent, Activity.RESULT_OK, answer)
        }
    }
}
