/*
 * The service's side of the core's command server. The server asks nothing of it: the clients it
 * serves only follow the core and steer it through the service's own calls.
 */
package ru.zalratec.singbox

class CommandServerHandler : io.nekohasekai.libbox.CommandServerHandler
