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
        val ist = FileInputStream(src)
        val ost = FileOutputStream(dst)
        val buf = ByteArray(1024)
        while (true) {
            val l = ist.read(buf)
            if (l <= 0) break
            ost.write(buf, 0, l)
        }
        ist.close()
        ost.close()
    }

    // drops roughly the first megabyte of the file and keeps the rest
    fun trimFile(src: File) {
        val temp = File(src.parentFile, "temp")
        try {
            val ist = FileInputStream(src)
            val ost = FileOutputStream(temp)
            val buf = ByteArray(1024)
            var cPos: Int // current pos
            cPos = 0
            while (true) {
                val l = ist.read(buf)

                if (l <= 0) break
                cPos += l
                if (cPos > 1000000L) ost.write(buf, 0, l)
            }
            ist.close()
            ost.close()
            src.delete()
            temp.renameTo(src)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
