/*
 * Loads a drawable resource and clears its flat outer backdrop before showing it.
 * loadWithoutBackground decodes and processes the image off the main thread, then sets the result
 * on the ImageView. eraseBackground copies the bitmap, averages the four corner colors and
 * flood-fills inward from the corners. Every connected pixel within tolerance of that average
 * becomes transparent.
 */
package com.telravia.digital

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

object LogoUtils {
    /**
     * Sets [imageView]'s drawable to [res], with the flat background that is
     * connected to the corners of the artwork flood-filled to transparent.
     *
     * Decoding and pixel work run on [Dispatchers.Default]. If the resource
     * cannot be decoded, the ImageView is left unchanged.
     */
    suspend fun loadWithoutBackground(
        imageView: ImageView,
        res: Int,
        tolerance: Int = 52,
    ) {
        val cutout = withContext(Dispatchers.Default) {
            val source = BitmapFactory.decodeResource(imageView.resources, res)
                ?: return@withContext null
            eraseBackground(source, tolerance)
        } ?: return
        imageView.setImageDrawable(BitmapDrawable(imageView.resources, cutout))
    }

    private fun eraseBackground(source: Bitmap, tolerance: Int): Bitmap {
        // The copy is mutable and ARGB_8888 so that setPixel works and can store zero alpha, even
        // if the decoded bitmap is immutable.
        val output = source.copy(Bitmap.Config.ARGB_8888, /*mutable*/ true)
        val width = output.width
        val height = output.height

        // Sample the four corners and flood-fill only where pixels match their
        // average. This removes the flat outer backdrop without hollowing out
        // same-colored details inside the mark.
        val corners = intArrayOf(
            output.getPixel(0, 0),
            output.getPixel(width - 1, 0),
            output.getPixel(0, height - 1),
            output.getPixel(width - 1, height - 1),
        )
        // Integer division truncates, so red corners of 250, 250, 250 and 251 sum to 1001 and
        // average to 250.
        val refR = corners.sumOf { Color.red(it) } / corners.size
        val refG = corners.sumOf { Color.green(it) } / corners.size
        val refB = corners.sumOf { Color.blue(it) } / corners.size

        // Pixels are marked when queued, not when cleared, so each pixel enters the queue at most
        // once.
        val visited = BooleanArray(width * height)
        val queue = ArrayDeque<Int>(width * height / 4)

        fun enqueue(x: Int, y: Int) {
            if (x !in 0 until width || y !in 0 until height) return
            val index = y * width + x
            if (visited[index]) return
            val pixel = output.getPixel(x, y)
            val difference =
                abs(Color.red(pixel) - refR) +
                    abs(Color.green(pixel) - refG) +
                    abs(Color.blue(pixel) - refB)
            // The limit applies to the summed channel differences. With a tolerance of 52 the sum
            // must be under 156, so a pixel that is off by 60 in every channel (sum 180) stops the
            // fill.
            if (difference < tolerance * 3) {
                visited[index] = true
                queue.addLast(index)
            }
        }

        // A corner that does not match the average is not seeded.
        enqueue(0, 0)
        enqueue(width - 1, 0)
        enqueue(0, height - 1)
        enqueue(width - 1, height - 1)

        // removeLast makes this a stack (depth-first), which changes only the visit order, not
        // which pixels are cleared. The explicit stack avoids recursion depth on large regions.
        while (queue.isNotEmpty()) {
            val index = queue.removeLast()
            val x = index % width
            val y = index / width
            output.setPixel(x, y, 0)
            enqueue(x - 1, y)
            enqueue(x + 1, y)
            enqueue(x, y - 1)
            enqueue(x, y + 1)
        }

        return output
    }
}
