/*
 * Remembers the ids of connections whose outbound chain contains a tag from proxies. onDownlink
 * then counts only downlink from those connections. onClosed and reset drop ids so the set does
 * not keep growing.
 */
package ru.zalratec.singbox

/**
 * Отбирает туннельный трафик: соединение считается туннельным, если его chain проходит через
 * один из outbound-тегов из [proxies]; учитывается только downlink таких соединений.
 */
internal class TunnelTrafficEvidence(private val proxies: Set<String>) {

    private val tunnelled = HashSet<String>()

    /** Видели соединение: помечаем его туннельным, если цепочка содержит один из тегов. */
    fun onConnection(id: String, chain: List<String>) {
        if (chain.isEmpty()) return
        // Example: with proxies {"proxy"}, the chain ["direct"] leaves the id unmarked, so a
        // later onDownlink for it returns false.
        if (chain.any { it in proxies }) tunnelled.add(id)
    }

    /** Закрыли — больше не нужен. */
    fun onClosed(id: String) {
        tunnelled.remove(id)
    }

    /** Считать ли этот downlink: только ненулевой и только у туннельного соединения. */
    fun onDownlink(id: String, down: Long): Boolean = down > 0 && id in tunnelled

    /** Забыть все учтённые соединения. */
    fun reset() {
        tunnelled.clear()
    }
}
