/*
 * Lets a caller pick one or more files with the Android system picker and returns their local
 * paths to success, fail and complete callbacks. fileSelect asks for read-storage permission, and
 * once the result listener sees the grant, fileSelectStart opens a GET_CONTENT chooser and waits
 * for its activity result. Each returned URI goes through getRealPathFromURI. For storage,
 * downloads and media document URIs it builds a file path, queries the _data column, or copies the
 * content into the app's external cache. Only paths that exist as files reach SelectResult, and
 * both listeners remove themselves on their first call.
 */
package uts.sdk.modules.lemonFilePicker

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings

import androidx.core.app.ActivityCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.split
import io.dcloud.uts.utsArrayOf

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

// 原生文件选择
fun fileSelect(options: InfoOptions){

    // The listener is registered before the request so that it is in place for the grant result;
    // it unregisters on its first call, so each fileSelect call handles one permission result.
    UTSAndroid.onAppActivityRequestPermissionsResult { requestCode, permissions, grantResults ->
        // 删除监听器
        UTSAndroid.offAppActivityRequestPermissionsResult()
        // 比较的是装箱对象的引用
        if (requestCode !== 1001 && grantResults[0] === PackageManager.PERMISSION_DENIED) {
            // A denial reports code 1001 through fail; success and complete are not called on this
            // path.
            options.fail?.invoke(object : UTSJSONObject() {
                var code:String = "1001";
                var errMsg:String = "fileselect:fail";
                var detail:String = "权限请求失败。请重新授权。"
            })
            // Only when the caller sets permission to true is the user sent to this app's settings
            // page to grant the permission by hand.
            if (options.permission == true) {
                // 跳转到应用详情设置页
                var intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // The package scheme with this app's own package name targets its application
                // details page.
                intent.data = Uri.fromParts("package", UTSAndroid.getUniActivity()?.getPackageName(), "")
                UTSAndroid.getUniActivity()?.startActivity(intent)
            }
        } else {
            // 授权成功
            fileSelectStart(options)
        }
    }

    // Request code 1001 is the value the listener above compares against; the `!!` throws if there
    // is no current activity.
    ActivityCompat.requestPermissions(
        UTSAndroid.getUniActivity()!!,
        arrayOf(READ_EXTERNAL_STORAGE),
        1001
    )

}

fun fileSelectStart(options:InfoOptions){
    // Without an app context nothing is launched, and the run block below sends fail with code
    // 1003.
    UTSAndroid.getAppContext()?.let { context ->
        var intent = Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true) // 添加允许多选参数
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (options.mimetype != null) {
            intent.setType(options.mimetype)
        }
        // Request code 110 ties this launch to the check inside the result listener below.
        UTSAndroid.getUniActivity()?.startActivityForResult(intent, 110)

        // The listener removes itself at once, so a result with another request code, a cancel or
        // null data ends the request without any callback.
        UTSAndroid.onAppActivityResult {requestCode, resultCode, data ->
            // 删除监听器
            UTSAndroid.offAppActivityResult()
            if(requestCode == 110 && resultCode == Activity.RESULT_OK && data != null) { // 确保已执行startActivityForResult

                // With multiple selection the picker returns URIs in clipData; a single pick may
                // arrive only in data.data, which the else branch handles.
                val clipData = data.clipData

                // 第一项为占位，之后用 shift 移除
                var dataFiles = utsArrayOf(UTSJSONObject())

                // 处理返回多个文件的情况
                if (clipData != null) {
                    for (i in 0 until clipData.getItemCount()) {
                        val uri = clipData.getItemAt(i).uri
                        val filePath: String = getRealPathFromURI(context, uri)
                        val matchedFile = File(filePath)
                        // Paths that resolve to no existing file are skipped, so the result can
                        // list fewer files than were picked.
                        if (matchedFile.exists()) {
                            dataFiles.push(ClipFileItem(matchedFile))
                        }
                    }
                } else {
                    // 处理返回单个文件的情况
                    val uri = data.data
                    if (uri != null) {
                        val filePath: String = getRealPathFromURI(context, uri)
                        val matchedFile = File(filePath)
                        if (matchedFile.exists()) {
                            dataFiles.push(DataFileItem(matchedFile))
                        }
                    }
                }
                // Removing the placeholder leaves only real items, so length counts found files;
                // for example, two picks with one missing give length 1.
                dataFiles.shift()

                if (dataFiles.length > 0) {
                    // 路径传回uts
                    val res = SelectResult(dataFiles);
                    // success and complete receive the same SelectResult, in that order.
                    options.success?.invoke(res);
                    options.complete?.invoke(res);
                }else {
                    // An empty list after filtering, including when every pick failed to resolve,
                    // reports code 1002.
                    options.fail?.invoke(FileNotFoundResult())
                }
            }
        }
    }?: run {
        options.fail?.invoke(object : UTSJSONObject() {
            var code:String = "1003";
            var errMsg:String = "fileselect:fail";
            var detail:String = "AppContext不存在"
        })
    }
}

// 将 Uri 解析为本地文件路径
fun getRealPathFromURI(context: Context, uri: Uri): String {
    // Below KitKat, and for document URIs from other providers, the function falls through to the
    // final empty string.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId: String = DocumentsContract.getDocumentId(uri)
                // docId has the form type:relative path; for example, primary:Download/a.txt gives
                // the external storage root plus /Download/a.txt, while a volume id X gives
                // /storage/X/Download/a.txt.
                val split: UTSArray<String> = docId.split(":")
                val type: String = split[0]
                return if ("primary" == type) {
                    Environment.getExternalStorageDirectory().absolutePath + "/" + split[1]
                } else {
                    "/storage/" + type + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                console.log("文件选择器：【下载目录】DownloadsProvider");
                // From Android 10 the file is copied into the cache and the copy's path is
                // returned; older versions join the public Downloads folder with the display name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return saveFileFromUri(context, uri)
                } else {
                    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/"+getFileName(context, uri)
                }
            } else if (isMediaDocument(uri)) {
                val docId: String = DocumentsContract.getDocumentId(uri)
                val split: UTSArray<String> = docId.split(":")
                // For example, image:42 selects the images table, which is then queried with _id=?
                // and the argument 42.
                val type: String = split[0]
                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                } else if ("document" == type) {
                    // Documents have no media table here; from Android 10 they are copied, and on
                    // older versions the result is empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return saveFileFromUri(context, uri)
                    }
                    return ""
                }
                val selectionArgs: UTSArray<String> = utsArrayOf(split[1])
                // An unrecognised type leaves contentUri null, and the function returns an empty
                // string.
                if (contentUri != null) {
                    return getDataColumn(context, contentUri, "_id=?", selectionArgs)
                }
            }
        } else {
            // Plain content URIs are queried for _data with no filter, while file URIs already
            // carry the path.
            if ("content" == uri.getScheme()) {
                return getDataColumn(context, uri, null, null)
            } else if ("file" == uri.getScheme()) {
                return uri.getPath() as String
            }
        }
    }
    return ""
}

fun isExternalStorageDocument(uri: Uri): Boolean {
    return "com.android.externalstorage.documents" == uri.getAuthority()
}

fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.getAuthority()
}

fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.getAuthority()
}

/**
 * Reads the _data column of the first matching row; no cursor, no row or any thrown error yields
 * an empty string, and the cursor is closed in every case.
 */
fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: UTSArray<String>?): String  {
    var cursor: Cursor? = null
    val column = "_data"
    val projection = arrayOf(column)
    try {
        cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs?.toTypedArray(), null)
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(columnIndex)
        }
    } catch (e: Throwable) {
        console.log(e);
    } finally {
        if (cursor != null) cursor.close()
    }
    return ""
}

/**
 * Returns the first row's _display_name, or an empty string when the query gives no cursor or no
 * row; errors are logged.
 */
fun getFileName(context: Context, uri: Uri): String {
    val column = "_display_name"
    val projection = arrayOf(column)
    val cursor = context.getContentResolver().query(uri, projection, null, null, null)

    if (cursor != null) {
        try {
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(projection[0])
                return cursor.getString(columnIndex)
            }
        } catch (e: Throwable) {
            console.log(e);
        } finally {
            cursor.close()
        }
    }
    return ""
}

/**
 * Copies the content behind uri into a new folder under the external cache and returns the copy's
 * absolute path, or an empty string on any failure.
 */
fun saveFileFromUri(context: Context, uri: Uri): String {
    val contentResolver = context.contentResolver

    val cursor = contentResolver.query(uri, null, null, null, null)
    // A query with no row means the provider has nothing for this URI, so no copy is attempted.
    val hasRow = cursor != null && cursor.moveToFirst()
    cursor?.close()

    if (hasRow) {
        val displayName = getFileName(context, uri)

        var outputStream: FileOutputStream? = null
        var inputStream: InputStream? = null

        try {
            inputStream = contentResolver.openInputStream(uri)

            if (inputStream != null) {
                // 使用 uri 指向的输入流
                val folder = File(context.getExternalCacheDir()?.getAbsolutePath() + "/" +  System.currentTimeMillis())
                if (!folder.exists()){
                    folder.mkdir()
                }

                // File(displayName).name keeps only the last path segment of the display name.
                val savedFile = File(folder.path, File(displayName).name)
                // The copy must sit directly inside the folder; if its canonical parent differs,
                // the stream is closed and an empty string is returned.
                if (savedFile.canonicalFile.parentFile != folder.canonicalFile) {
                    inputStream.close()
                    return ""
                }
                outputStream = FileOutputStream(savedFile)
                // FileUtils.copy needs Android 10, and both callers reach this function only
                // behind their Q checks.
                FileUtils.copy(inputStream, outputStream)
                outputStream.close()
                inputStream.close()
                return savedFile.absolutePath
            }
        } catch (e: Throwable) {
            // Errors are logged and both streams are closed before falling through to the empty
            // result.
            console.log(e); // uri无法打开
            outputStream?.close()
            inputStream?.close()
        }
    }
    return ""
}

/**
 * Adapts the JSON options to InfoOptions, wrapping each callback so it forwards the result
 * unchanged; null-safe calls skip any callback that is missing.
 */
fun fileSelectByJs(options:InfoOptionsJSONObject){
    fileSelect(InfoOptions(
        options.permission,
        options.mimetype,
        fun(res: Any) {
            options.success?.invoke(res);
        },
        fun(res: Any) {
            options.fail?.invoke(res);
        },
        fun(res: Any) {
            options.complete?.invoke(res);
        }
    ))
}
