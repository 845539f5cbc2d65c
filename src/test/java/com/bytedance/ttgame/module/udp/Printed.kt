package com.bytedance.ttgame.module.udp

import java.io.OutputStream
import java.io.PrintStream

/**
 * Keeps what is printed to System.out, where the stand-ins write, so that a test can wait for it.
 */
object Printed {
    private val text = StringBuffer()

    /**
     * This is installed once, on first use of Printed. Output still reaches the original stream.
     */
    init {
        val out = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
                text.append(String(b, off, len))
            }
        }, true))
    }

    fun clear() = text.setLength(0)

    /** The whole lines that start with prefix, without it. */
    fun lines(prefix: String) = text.toString().substringBeforeLast('\n').lines()
        .filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }

    /**
     * Polls every 20 ms. On timeout it returns the shorter list instead of failing.
     */
    fun await(prefix: String, count: Int, millis: Long = 5_000): List<String> {
        val until = System.currentTimeMillis() + millis
        while (lines(prefix).size < count && System.currentTimeMillis() < until) Thread.sleep(20)
        return lines(prefix)
    }
}
