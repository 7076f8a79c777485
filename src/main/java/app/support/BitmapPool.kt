/*
 * Keeps bitmaps for reuse, indexed by their byte size, under a byte limit. put adds reusable
 * bitmaps to the store's reusable set and files each one into a per-size bucket. Buckets form a
 * doubly linked list with the most recently filled size at its head. get first evicts the oldest
 * entries while the byte count is over the limit, then takes a bitmap of the requested size or
 * allocates a new one. The reusable set and the buckets are each locked on their own monitor, and
 * the running count is locked on the pool.
 */
package app.support

import android.content.res.TypedArray
import android.graphics.Bitmap
import android.util.SparseArray

import com.facebook.imageutils.BitmapUtil

import java.util.LinkedList

import pool.Bucket
import pool.Pool
import pool.PoolStats
import store.BitmapLruStore
import structures.SparseBucketMap

class BitmapPool : Pool {
    @JvmField val mStore: Any
    @JvmField val mStats: Any
    @JvmField val mMaxSize: Int
    @JvmField var mCurrentSize: Int = 0

    constructor(maxSize: Int, stats: PoolStats) {
        this.mStore = BitmapLruStore(23)
        this.mMaxSize = maxSize
        this.mStats = stats
    }

    constructor(stats: StyledComponent, bucketMap: SparseBucketMap) {
        this.mStore = BitmapLruStore(23)
        this.mStats = stats
        val typedArray = bucketMap.head as TypedArray
        this.mMaxSize = typedArray.getResourceId(28, 0)
        this.mCurrentSize = typedArray.getResourceId(53, 0)
    }

    override fun put(value: Any?) {
        val bitmap = value as Bitmap
        val size = BitmapUtil.getSizeInBytes(bitmap)
        // A bitmap larger than the limit is dropped without touching the store or the count; a
        // bitmap of exactly mMaxSize bytes is still accepted.
        if (size > this.mMaxSize) return
        val store = this.mStore as BitmapLruStore
        if (BitmapLruStore.isReusable(bitmap)) {
            @Suppress("UNCHECKED_CAST")
            val reusable = synchronized(store) { (store.reusable as HashSet<Any>).add(bitmap) }
            if (reusable) {
                // File the bitmap into the bucket for its byte size and move that bucket to the head
                val buckets = store.buckets as SparseBucketMap
                val bucketSize = BitmapUtil.getSizeInBytes(bitmap)
                synchronized(buckets) {
                    var bucket = (buckets.map as SparseArray<*>).get(bucketSize) as Bucket?
                    if (bucket == null) {
                        val list = LinkedList<Any?>()
                        bucket = Bucket()
                        bucket.prev = null
                        bucket.size = bucketSize
                        bucket.items = list
                        bucket.next = null
                        @Suppress("UNCHECKED_CAST")
                        (buckets.map as SparseArray<Any>).put(bucketSize, bucket)
                    }
                    bucket.items.addLast(bitmap)
                    // Move-to-front: the bucket is unlinked and pushed at the head, so head always
                    // holds the size filed most recently; a bucket already at the head stays where
                    // it is.
                    if ((buckets.head as Bucket?) !== bucket) {
                        buckets.unlink(bucket)
                        val oldHead = buckets.head as Bucket?
                        if (oldHead == null) {
                            buckets.head = bucket
                            buckets.tail = bucket
                        } else {
                            bucket.next = oldHead
                            oldHead.prev = bucket
                            buckets.head = bucket
                        }
                    }
                }
            }
        }
        // Reached for every bitmap within the limit, reusable or not, and also for a duplicate.
        synchronized(this) { this.mCurrentSize += size }
    }

    override fun get(size: Int): Any? {
        synchronized(this) {
            if (this.mCurrentSize > this.mMaxSize) {
                synchronized(this) {
                    // Eviction stops when the count is back within mMaxSize or pollOldest returns
                    // null.
                    while (this.mCurrentSize > this.mMaxSize) {
                        val next = (this.mStore as BitmapLruStore).pollOldest() as Bitmap? ?: break
                        val smallSize = BitmapUtil.getSizeInBytes(next)
                        this.mCurrentSize -= smallSize
                    }
                }
            }
            val hit = (this.mStore as BitmapLruStore).take(size)
            // take returns null on a miss; the fallback bitmap is 1 pixel wide and size pixels
            // tall in ALPHA_8, at one byte per pixel, so it holds exactly size bytes.
            if (hit != null) {
                val bytes = BitmapUtil.getSizeInBytes(hit)
                this.mCurrentSize -= bytes
                return hit
            }
            // Nothing cached for this size: allocate a new bitmap of the requested byte count
            return Bitmap.createBitmap(1, size, Bitmap.Config.ALPHA_8)
        }
    }
}
