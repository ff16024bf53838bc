package io.torverel.commons.android.logs

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object FileUtils {

    // if src file does not exist, an exception will be thrown, so handle it properly
    fun copyFile(src: File, dst: File) {
        FileInputStream(src).use { ist ->
            FileOutputStream(dst).use { ost ->
                val buf = ByteArray(1024)
                while (true) {
                    val l = ist.read(buf)
                    if (l <= 0) break
                    ost.write(buf, 0, l)
                }
            }
        }
    }

    // drops roughly the first megabyte of the file and keeps the rest
    fun trimFile(src: File) {
        val temp = File(src.parentFile, "temp")
        try {
            FileInputStream(src).use { ist ->
                FileOutputStream(temp).use { ost ->
                    val buf = ByteArray(1024)
                    var cPos: Int // current pos
                    cPos = 0
                    while (true) {
                        val l = ist.read(buf)

                        if (l <= 0) break
                        cPos += l
                        if (cPos > 1000000L) ost.write(buf, 0, l)
                    }
                }
            }
            src.delete()
            temp.renameTo(src)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
