package si.ralvelix.hhone.utils

/** Joins a tag and a log text the way the app's log lines read: "tag - text". */
fun buildLog(tag: String, text: String): String = "$tag - $text"

/** Extends a tag with the name of the method that logs, e.g. "TransmissionParameters - setBitRate". */
fun appendTag(tag: String, suffix: String): String = "$tag - $suffix"
