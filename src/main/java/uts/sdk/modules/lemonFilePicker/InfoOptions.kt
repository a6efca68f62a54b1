package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSJSONObject

/**
 * The options of fileSelect: permission opens the app's settings page when storage permission is
 * refused, mimetype replaces the picker's type, and each callback receives a result object.
 */
class InfoOptions(
	var permission:Boolean? = null,
	var mimetype:String? = null,
	var success:((res: Any) -> Unit)? = null,
	var fail:((res: Any) -> Unit)? = null,
	var complete:((res: Any) -> Unit)? = null,
)

/**
 * The same options as the script side hands them in, as a JSON object.
 */
class InfoOptionsJSONObject : UTSJSONObject() {
	var permission:Boolean? = null
	var mimetype:String? = null
	var success:((res: Any) -> Unit)? = null
	var fail:((res: Any) -> Unit)? = null
	var complete:((res: Any) -> Unit)? = null
}
