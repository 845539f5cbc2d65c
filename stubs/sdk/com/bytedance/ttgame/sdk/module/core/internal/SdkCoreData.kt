// Stand-in for the host SDK's event log, which no registry serves: it prints each event with its
// parameters.
package com.bytedance.ttgame.sdk.module.core.internal

import org.json.JSONObject

object SdkCoreData {
    fun getInstance() = this

    fun sendLog(event: String, params: JSONObject) = println("sendLog $event $params")
}
