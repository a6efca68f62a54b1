/*
 * Checks how getRealPathFromURI and saveFileFromUri turn picked URIs into file paths, with
 * RowProvider serving every authority they query. Before each test, the three document authorities
 * also get the documents-provider filter, so their URIs count as document URIs, while media and
 * files stay plain providers. RowProvider's _data echoes the queried path, so each expected path
 * shows which URI and selection was used. copied registers content for a URI, so paths that copy
 * it produce a file reading bytes.
 */
package uts.sdk.modules.lemonFilePicker

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Stands in for the device's document and media providers: one row, found by its path and _id. */
class RowProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf("_data", "_display_name")).apply {
            // Example: querying the images table with _id=? and 42 gives
            // /external/images/media/42, while a query with no selection gives the bare URI path.
            addRow(arrayOf(uri.path + (if (selection == "_id=?") "/" + args!![0] else ""), displayName))
        }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Shared by every instance; registerProviders resets it, and the last test changes it.
         */
        var displayName = ""
    }
}

@RunWith(RobolectricTestRunner::class)
class RealPathTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = "com.android.externalstorage.documents"
    private val downloads = "com.android.providers.downloads.documents"
    private val media = "com.android.providers.media.documents"

    @Before
    fun registerProviders() {
        RowProvider.displayName = "dir/a.pdf"
        // Each provider is named P$i, and only indexes 0 to 2, the document authorities, get the
        // package-manager entry and filter.
        listOf(storage, downloads, media, "media", "files").forEachIndexed { i, authority ->
            val info = ProviderInfo().apply { this.authority = authority; packageName = context.packageName; name = "P$i" }
            Robolectric.buildContentProvider(RowProvider::class.java).create(info)
            if (i < 3) {
                shadowOf(context.packageManager).addOrUpdateProvider(info)
                shadowOf(context.packageManager).addIntentFilterForProvider(ComponentName(context, "P$i"), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
            }
        }
    }

    private fun path(uri: Uri) = getRealPathFromURI(context, uri)
    private fun doc(authority: String, id: String) = path(DocumentsContract.buildDocumentUri(authority, id))
    /**
     * After this, the shadow resolver returns these bytes from openInputStream for exactly this
     * URI.
     */
    private fun copied(uri: Uri) = uri.also { shadowOf(context.contentResolver).registerInputStream(it, ByteArrayInputStream("bytes".toByteArray())) }

    @Test
    fun resolvesPickedUrisToPaths() {
        // primary maps to the external storage directory, and another volume id such as 1234-5678
        // maps under /storage.
        assertEquals(Environment.getExternalStorageDirectory().absolutePath + "/Download/a.pdf", doc(storage, "primary:Download/a.pdf"))
        assertEquals("/storage/1234-5678/a.pdf", doc(storage, "1234-5678:a.pdf"))
        // image:42 yields the images table path plus /42, and the unknown type other yields an
        // empty string.
        assertEquals("/external/images/media/42", doc(media, "image:42"))
        assertEquals("/external/video/media/7", doc(media, "video:7"))
        assertEquals("/external/audio/media/9", doc(media, "audio:9"))
        assertEquals("", doc(media, "other:1"))
        // A plain content URI takes _data from an unfiltered query, and an unregistered authority
        // yields empty.
        assertEquals("/docs/a.pdf", path(Uri.parse("content://files/docs/a.pdf")))
        assertEquals("", path(Uri.parse("content://nobody/a.pdf")))
        assertEquals("/tmp/a.pdf", path(Uri.parse("file:///tmp/a.pdf")))
        assertEquals("", path(Uri.parse("http://host/a.pdf")))
    }

    @Test
    fun copiesDownloadsAndMediaDocumentsFromQOnly() {
        val download = copied(DocumentsContract.buildDocumentUri(downloads, "msf:1"))
        val document = copied(DocumentsContract.buildDocumentUri(media, "document:5"))
        // Before SDK_INT is lowered, both documents are copied, so each returned path reads back
        // the registered bytes.
        assertEquals("bytes", File(path(download)).readText())
        assertEquals("bytes", File(path(document)).readText())
        // At P, the download resolves to the public Downloads directory plus the display name
        // dir/a.pdf, and the media document yields empty.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/dir/a.pdf", path(download))
        assertEquals("", path(document))
    }

    @Test
    fun savesUnderDisplayNameInNewCacheFolder() {
        val uri = copied(Uri.parse("content://files/x"))
        val before = System.currentTimeMillis()
        val copy = File(saveFileFromUri(context, uri))
        assertEquals("bytes", copy.readText())
        // Only the last segment of the display name dir/a.pdf is kept.
        assertEquals("a.pdf", copy.name)
        assertEquals(context.externalCacheDir, copy.parentFile!!.parentFile)
        // The parent folder's name is a millisecond time taken during the call.
        assertTrue(copy.parentFile!!.name.toLong() in before..System.currentTimeMillis())
        RowProvider.displayName = ".."
        // With .. as the display name, an empty string comes back.
        assertEquals("", saveFileFromUri(context, uri))
    }
}
