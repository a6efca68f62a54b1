/*
 * Drives fileSelect end to end under Robolectric against the stub host activity and checks the
 * exact callbacks that result. Each test goes through select. It starts the selection, checks the
 * permission request, answers the permission dialog, and feeds a picker result through the host
 * activity only if a picker was opened. Callbacks append strings to calls, and ok and fail build
 * the JSON those strings must match. HostActivity's onCreate makes each test's new activity the
 * shared uni activity, which also undoes the null that failsWithoutAppContext sets.
 */
package uts.sdk.modules.lemonFilePicker

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.net.Uri
import android.provider.Settings
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileSelectTest {
    /**
     * Setup runs HostActivity.onCreate, which stores this activity in UTSAndroid, so the module
     * finds it and uses its application as the app context.
     */
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val host = shadowOf(activity)
    private val calls = mutableListOf<String>()
    /**
     * Each callback appends its name and the result's string form, so a test asserts the whole
     * ordered call history, including complete after success.
     */
    private val options = InfoOptions(null, null, { calls += "success $it" }, { calls += "fail $it" }, { calls += "complete $it" })
    private val a = File(activity.cacheDir, "a.txt").apply { writeText("a") }
    private val b = File(activity.cacheDir, "b.pdf").apply { writeText("b") }
    /**
     * Never written, so it does not exist on disk.
     */
    private val missing = File(activity.cacheDir, "missing")

    /** Starts a selection, answers the permission dialog and then, if the picker opened, the picker. */
    private fun select(grant: Int = 0, data: Intent? = Intent(), resultCode: Int = RESULT_OK, requestCode: Int = 110,
                       start: () -> Unit = { fileSelect(options) }): Intent? {
        start()
        assertEquals(1001, host.lastRequestedPermission.requestCode)
        assertEquals(listOf(READ_EXTERNAL_STORAGE), host.lastRequestedPermission.requestedPermissions.toList())
        // Robolectric records the permission request as an activity started for result. Clearing
        // the queue keeps it from being taken for the picker below.
        val dialog = host.nextStartedActivityForResult.intent
        host.clearNextStartedActivities()
        // grant 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, sent back as the dialog's
        // result.
        host.receiveResult(dialog, RESULT_OK, Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(READ_EXTERNAL_STORAGE))
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(grant)))
        // No GET_CONTENT intent means no picker opened, as after a refusal, so null is returned. A
        // settings page is left in nextStartedActivity.
        val picker = host.nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_GET_CONTENT } ?: return null
        assertEquals(110, picker.requestCode)
        // Uses the given request code, so a test can send a result the module must ignore.
        host.callOnActivityResult(requestCode, resultCode, data)
        return picker.intent
    }

    /**
     * The first file creates the clipData and the rest are added in order, so at least one file is
     * needed.
     */
    private fun picks(vararg files: File) = Intent().apply {
        clipData = ClipData.newRawUri(null, Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
    }

    private fun ok(vararg files: File) = """{"code":"0","data":[""" +
        files.joinToString(",") { """{"filePath":"$it","fileName":"${it.name}"}""" } + """],"errMsg":"fileselect:ok","detail":"文件读取成功"}"""

    private fun fail(code: String, detail: String) = listOf("""fail {"code":"$code","errMsg":"fileselect:fail","detail":"$detail"}""")

    @Test
    fun picksSeveralFilesInOrderDroppingMissingOnes() {
        // Picked as b, missing, a, the expected success lists b then a: order is kept and the
        // missing file is dropped.
        val picker = select(data = picks(b, missing, a))!!
        assertEquals("*/*", picker.type)
        assertEquals(setOf(Intent.CATEGORY_OPENABLE), picker.categories)
        assertEquals(true, picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals(listOf("success " + ok(b, a), "complete " + ok(b, a)), calls)
    }

    @Test
    fun picksOneFileFromData() {
        select(data = Intent().setData(Uri.fromFile(a)))
        assertEquals(listOf("success " + ok(a), "complete " + ok(a)), calls)
    }

    @Test
    fun filtersByMimetype() {
        options.mimetype = "application/pdf"
        assertEquals("application/pdf", select()!!.type)
    }

    @Test
    fun refusedPermissionFailsAndOpensSettingsOnlyWhenAsked() {
        // A refusal without the permission option gives no picker and no settings page, only a
        // fail with code 1001.
        assertNull(select(grant = -1))
        assertNull(host.nextStartedActivity)
        options.permission = true
        assertNull(select(grant = -1))
        val settings = host.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:uni.UNIE2ADBCE", settings.data.toString())
        assertEquals(fail("1001", "权限请求失败。请重新授权。") + fail("1001", "权限请求失败。请重新授权。"), calls)
    }

    @Test
    fun failsWhenNothingUsableWasPicked() {
        select(data = picks(missing))
        // A non-file URI fails like a missing file, with code 1002.
        select(data = Intent().setData(Uri.parse("http://host/a.txt")))
        assertEquals(fail("1002", "文件不存在") + fail("1002", "文件不存在"), calls)
    }

    @Test
    fun cancelledNullOrForeignResultsCallNothing() {
        // A cancelled result, null data and the foreign code 111 each end silently, without even
        // complete.
        select(data = picks(a), resultCode = RESULT_CANCELED)
        select(data = null)
        select(data = picks(a), requestCode = 111)
        assertEquals(listOf<String>(), calls)
    }

    @Test
    fun failsWithoutAppContext() {
        // getAppContext derives from uniActivity, so this removes the context, and the direct
        // fileSelectStart call must fail with 1003 before starting a picker.
        UTSAndroid.uniActivity = null
        fileSelectStart(options)
        assertNull(host.nextStartedActivityForResult)
        assertEquals(fail("1003", "AppContext不存在"), calls)
    }

    @Test
    fun scriptCallForwardsOptionsAndCallbacks() {
        val js = InfoOptionsJSONObject().apply {
            permission = true
            mimetype = "text/plain"
            success = options.success
            fail = options.fail
            complete = options.complete
        }
        // The script object's fields must carry through: its mimetype sets the picker type, and on
        // the refused run its permission flag opens settings.
        assertEquals("text/plain", select(data = picks(a)) { fileSelectByJs(js) }!!.type)
        select(grant = -1) { fileSelectByJs(js) }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.nextStartedActivity.action)
        assertEquals(listOf("success " + ok(a), "complete " + ok(a)) + fail("1001", "权限请求失败。请重新授权。"), calls)
    }
}
