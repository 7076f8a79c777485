package ru.zalratec.singbox

/**
  Пара селекторов шлюза: открытый и закрытый.
 */
data class GateSelector(val open: String, val closed: String)
