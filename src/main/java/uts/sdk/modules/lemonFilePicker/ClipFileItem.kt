/*
 * JSON item that holds the path and name of one file picked through clipData.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSJSONObject

import java.io.File

class ClipFileItem(
  file:File,
) : UTSJSONObject()  {
	var filePath:String = file.toString()
	var fileName = file.getName()
}
