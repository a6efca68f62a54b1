/*
 * JSON item that holds the path and name of a file picked on its own.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSJSONObject

import java.io.File

class DataFileItem(
  file:File,
) : UTSJSONObject()  {
	var filePath:String = file.toString()
	var fileName = file.getName()
}
