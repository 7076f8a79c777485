/*
 * The start example, not a test: it starts the app under Robolectric as Android would and plays
 * its JavaScript side from typed lines (README tells how to run it).
 *
 *   Module.method arg, arg, ...   calls that method of the module the React host registered, with
 *                                 JSON arguments (a JSON object given for a string is passed as
 *                                 its text); a promise goes last where the method takes one
 *   ok | cancel                   answers the VPN consent dialog
 *   wait <ms>                     lets that much time pass
 *
 * It prints what each call returned or how its promise settled, and every event sent to
 * JavaScript as it comes. Lines come from standard input, or from the file named on the command
 * line.
 */
package ru.zalratec.mobileapp

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.lang.reflect.Method
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val host = AppHost { name, data -> println("event $name $data") }
        println("started: ${host.app.javaClass.simpleName}, modules ${host.host.nativeModules.keys}")
        val input = System.getProperty(INPUT)?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        val pending = ArrayList<Pair<String, PromiseImpl>>()
        for (raw in input.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                when {
                    line == "ok" || line == "cancel" -> host.answerConsent(line == "ok")
                    line.startsWith("wait ") -> Thread.sleep(line.removePrefix("wait ").trim().toLong())
                    else -> call(host, line)?.let { pending.add(line.substringBefore(' ') to it) }
                }
            } catch (e: Exception) {
                println("  failed: $e")
            }
            // A promise settles, or waits for the consent dialog that its call opened.
            val until = System.currentTimeMillis() + SETTLE_MS
            while (pending.any { !it.second.isSettled } && !host.dialogOpen() && System.currentTimeMillis() < until) {
                host.pump()
                Thread.sleep(20)
            }
            host.pump()
            if (host.dialogOpen()) println("  the VPN consent dialog is open: ok or cancel")
            pending.removeAll { (call, promise) -> promise.isSettled.also { if (it) println("  $call: $promise") } }
        }
    }

    /** Calls the method; gives its promise, or prints what it returned. */
    private fun call(host: AppHost, line: String): PromiseImpl? {
        val name = line.substringBefore(' ')
        val module: Any = host.module(name.substringBefore('.'))
        val method = module.javaClass.methods.first { it.name == name.substringAfter('.') && isReactMethod(it) }
        val args = JSONArray("[" + line.substringAfter(' ', "") + "]")
        var promise: PromiseImpl? = null
        val values = method.parameterTypes.mapIndexed { i, type ->
            val value = if (args.isNull(i)) null else args.get(i)
            when {
                type == Promise::class.java -> PromiseImpl().also { promise = it }
                type == String::class.java -> value?.toString()
                type == Int::class.javaPrimitiveType -> (value as Number).toInt()
                type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
                type == ReadableMap::class.java -> JavaOnlyMap(value as JSONObject)
                else -> value
            }
        }
        val result = method.invoke(module, *values.toTypedArray())
        if (promise == null) println("  returned ${result ?: "nothing"}")
        return promise
    }

    private fun isReactMethod(method: Method): Boolean =
        generateSequence<Class<*>>(method.declaringClass) { it.superclass }.any { cls ->
            cls.declaredMethods.any { it.name == method.name && it.isAnnotationPresent(ReactMethod::class.java) }
        }

    companion object {
        private const val INPUT = "example.input"
        private const val SETTLE_MS = 30_000L

        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull { it.isNotBlank() }?.let { System.setProperty(INPUT, File(it).absolutePath) }
            val result = JUnitCore.runClasses(StartExample::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
