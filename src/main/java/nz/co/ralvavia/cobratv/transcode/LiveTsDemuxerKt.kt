@file:JvmName("LiveTsDemuxerKt")

package nz.co.ralvavia.cobratv.transcode

/** Unsigned byte at [i] as an Int. */
internal fun u(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF

/** Shared empty payload for an exhausted carry buffer (no per-feed alloc). */
internal val EMPTY = ByteArray(0)
