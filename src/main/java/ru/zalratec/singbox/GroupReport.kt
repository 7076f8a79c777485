/*
 * Decides whether one group test result is worth reporting, returning the selected member at most
 * once per run. ask and forget manage pending request moments. take sets a floor from the latest
 * request, or from the last report when no request is pending, and records what it reported.
 */
package ru.zalratec.singbox

import org.json.JSONObject

/**
  Чем отчитаться по итогу одной проверки группы — или нечем.
 */
class GroupReport(private val ordered: Boolean = false) {

    class Member(val tag: String, val delayMs: Int, val testedAt: Long)

    // Моменты просьб обновить сводку (мс).
    private val questions = ArrayList<Long>()

    /** Просим обновить сводку: запоминаем момент, после которого она что-то скажет о нас. */
    fun ask(epochMillis: Long) { questions.add(epochMillis) }

    /** Просьба отпала. */
    fun forget(epochMillis: Long) { questions.remove(epochMillis) }

    /**
      null — ещё рано или уже нечего говорить.
     */
    fun take(selected: String, members: List<Member>): Member? {
        // A selected tag with no positive delay yields null and leaves all state untouched.
        val choice = members.firstOrNull { it.tag == selected && it.delayMs > 0 } ?: return null
        // Без ordered берём самый свежий штамп группы, с ordered — штамп выбранного.
        val finished = if (ordered) choice.testedAt else members.maxOf { it.testedAt }

        // Отчитываемся только о прогоне не раньше последней просьбы (или прошлого отчёта).
        var floor = if (questions.isNotEmpty()) questions.last() / 1000 else reportedAt
        // Example: after ask(5_000_000) the floor is 5000, so a run stamped 4999 is not reported
        // and the request stays pending.
        if (finished < floor) return null
        // Без просьб уже сказанное не повторяем.
        if (questions.isEmpty() && choice.tag == reportedTag && finished == reportedAt) return null
        // Reporting clears every pending request, so the next take uses the reported stamp as its
        // floor.
        reportedTag = choice.tag; reportedAt = finished; questions.clear()
        return choice
    }

    private var reportedTag: String? = null
    private var reportedAt = 0L

    companion object {
        const val GROUP_TAG = "auto"

        fun isOrdered(config: String): Boolean {
            val outbounds =
                try {
                    JSONObject(config).optJSONArray("outbounds")
                } catch (e: Exception) {
                    null // конфиг не JSON — как без флага
                } ?: return false
            for (i in 0 until outbounds.length()) {
                val item = outbounds.optJSONObject(i) ?: continue
                if (item.optString("type") != "urltest" || item.optString("tag") != GROUP_TAG) continue
                // Only a JSON boolean true counts; a string "true" or a missing key gives false.
                // The first "auto" urltest entry decides.
                return item.opt("ordered") == true
            }
            return false
        }
    }
}
