/*
 * Success payload with code 0 that carries the existing file items the picker resolved.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

class SelectResult(
  data:UTSArray<UTSJSONObject>,
) : UTSJSONObject()  {
	var code:String = "0";
	var data:UTSArray<UTSJSONObject> = data
	var errMsg:String = "fileselect:ok";
	var detail:String = "文件读取成功"
}
