/*
 * Fail payload with code 1002, sent when no picked file resolves to an existing file.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSJSONObject

class FileNotFoundResult : UTSJSONObject() {
    var code:String = "1002";
    var errMsg:String = "fileselect:fail";
    var detail:String = "文件不存在"
}
