/*
 * Gathers launch statistics for a subprocess and serializes them to a JSONObject; onBindStart must
 * run before onRecBindResult, because the bind time is the gap between their timestamps.
 */
package com.garvitor.sepservice.stat

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class SubprocessStat(var launcherId: Int) {

    var processUseTime = 0

    var isReuse = 0

    var findKillService = false

    var bindProcessTime: Long? = null

    var serviceId = -1

    private var bindStartTime = 0L

    fun onBindStart() {
        bindStartTime = System.currentTimeMillis()
    }

    fun onRecBindResult() {
        bindProcessTime = System.currentTimeMillis() - bindStartTime
    }

    fun toJsonObj(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("findKillService", findKillService)
        jsonObject.put("processUseTime", processUseTime)
        jsonObject.put("isReuse", isReuse)
        jsonObject.put("launcherId", launcherId)
        jsonObject.put("sId", serviceId)
        // bindProcessTime stays null until onRecBindResult runs, so until then the key is left out
        // rather than written.
        if (bindProcessTime != null) {
            jsonObject.put("bindProcessTime", bindProcessTime)
        }
        return jsonObject
    }
}
