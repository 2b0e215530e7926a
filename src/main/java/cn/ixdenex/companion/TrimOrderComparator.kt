/*
 * Sorts files by modification time for trimming; equal timestamps compare as zero.
 */
package cn.ixdenex.companion

import java.io.File

// Orders files newest first
class TrimOrderComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int =
        o2.lastModified().compareTo(o1.lastModified())
}
