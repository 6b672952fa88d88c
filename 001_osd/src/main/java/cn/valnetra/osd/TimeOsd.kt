/*
 * Keeps a left-top overlay's text set to the formatted current time, refreshing it inside
 * isChanged once 1000 ms have elapsed.
 */
package cn.valnetra.osd

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class TimeOsd : Osd(OsdType.LEFT_TOP) {

    var dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    private var startTime = 0L

    override fun isChanged(videoWidth: Int, videoHeight: Int): Boolean {
        // startTime starts at zero, so the first call always refreshes.
        val isChanged = System.currentTimeMillis() - startTime >= 1000
        if (isChanged) {
            startTime = System.currentTimeMillis()
            setOsdText(dateFormat.format(System.currentTimeMillis()))
        }
        return isChanged || super.isChanged(videoWidth, videoHeight)
    }
}
