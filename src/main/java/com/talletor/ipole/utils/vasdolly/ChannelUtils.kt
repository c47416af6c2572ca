package com.talletor.ipole.utils.vasdolly

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the channel that VasDolly wrote into the installed APK: first from the APK signing block
 * (v2 scheme, block id 0x881155ff), else from the ZIP comment (v1 scheme: channel bytes, their
 * length as a little-endian short, then the magic "ltlovezh"). Null when the APK carries none.
 */
object ChannelUtils {
    private const val CHANNEL_BLOCK_ID = 0x881155ff.toInt()
    private const val EOCD_SIGNATURE = 0x06054b50
    private const val SIG_BLOCK_MAGIC = "APK Sig Block 42"
    private val V1_MAGIC = "ltlovezh".toByteArray(Charsets.UTF_8)

    fun getChannel(context: Context): String? {
        val apk = File(context.applicationInfo?.sourceDir ?: return null)
        if (!apk.isFile) return null
        return try {
            RandomAccessFile(apk, "r").use { readV2(it) ?: readV1(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun read(file: RandomAccessFile, offset: Long, size: Int): ByteBuffer {
        val bytes = ByteArray(size)
        file.seek(offset)
        file.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }

    /** Offset of the end-of-central-directory record, found backwards past a comment of up to 64 KB. */
    private fun findEocd(file: RandomAccessFile): Long {
        val length = file.length()
        if (length < 22) return -1
        val searched = minOf(length, 22L + 0xffff).toInt()
        val tail = read(file, length - searched, searched)
        for (i in searched - 22 downTo 0) {
            if (tail.getInt(i) == EOCD_SIGNATURE && (tail.getShort(i + 20).toInt() and 0xffff) == searched - 22 - i) {
                return length - searched + i
            }
        }
        return -1
    }

    private fun readV2(file: RandomAccessFile): String? {
        val eocd = findEocd(file)
        if (eocd < 0) return null
        val centralDir = read(file, eocd + 16, 4).int.toLong() and 0xffffffffL
        if (centralDir < 32) return null
        val footer = read(file, centralDir - 24, 24)
        val magic = ByteArray(16).also { footer.position(8); footer.get(it) }
        if (String(magic, Charsets.US_ASCII) != SIG_BLOCK_MAGIC) return null
        val blockSize = footer.getLong(0)
        val pairsStart = centralDir - blockSize
        if (blockSize < 24 || pairsStart < 0) return null
        val pairs = read(file, pairsStart, (blockSize - 24).toInt())
        while (pairs.remaining() >= 12) {
            val pairLength = pairs.long
            val id = pairs.int
            val valueLength = (pairLength - 4).toInt()
            if (valueLength < 0 || valueLength > pairs.remaining()) return null
            if (id == CHANNEL_BLOCK_ID) {
                val value = ByteArray(valueLength)
                pairs.get(value)
                return String(value, Charsets.UTF_8)
            }
            pairs.position(pairs.position() + valueLength)
        }
        return null
    }

    private fun readV1(file: RandomAccessFile): String? {
        val length = file.length()
        if (length < V1_MAGIC.size + 2) return null
        val magic = ByteArray(V1_MAGIC.size)
        read(file, length - V1_MAGIC.size, V1_MAGIC.size).get(magic)
        if (!magic.contentEquals(V1_MAGIC)) return null
        val channelLength = read(file, length - V1_MAGIC.size - 2, 2).short.toInt()
        if (channelLength <= 0 || channelLength > length - V1_MAGIC.size - 2) return null
        val channel = ByteArray(channelLength)
        read(file, length - V1_MAGIC.size - 2 - channelLength, channelLength).get(channel)
        return String(channel, Charsets.UTF_8)
    }
}
