package com.brivatra.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object MediaUtils {
    private val externalStoragePath = Environment.getExternalStorageDirectory().path
    private val dataDirectoryPath = Environment.getDataDirectory().path
    private val externalStorageState = Environment.getExternalStorageState()
    private val audioWaveDirName = "audioWave"

    /**
     * Deletes a file or a whole directory tree, and does nothing if the path is missing. Children
     * are deleted first because a directory can only be removed once it is empty.
     */
    fun deleteRecursively(filePath: String) {
        val file = File(filePath)
        if (file.exists()) {
            if (file.isFile) {
                file.delete()
            } else {
                file.list().forEach {
                    deleteRecursively(filePath + File.separator + it)
                }
                file.delete()
            }
        }
    }

    /**
     * Writes bmp as a JPEG at quality 90 to DCIM/Camera/picName.jpg, replacing any file with that
     * name. It then adds the image to the media library and asks the scanner to index the file so
     * galleries list it. If the file cannot be written, it says so and stops there.
     */
    fun saveImageToGallery(bmp: Bitmap, picName: String, context: Context) {
        var fos: FileOutputStream? = null
        //获取系统 DCIM 的文件夹
        val dir = (Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + "Camera" + File.separator)
        //新建一个名字是 picName的文件
        val file = File(dir, "$picName.jpg");
        val fileName = file.toString();
        try {
            fos = FileOutputStream(fileName)
            //将图片压缩to流
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos)) throw IOException("$fileName was not written")
        } catch (e: Exception) {
            e.getStackTrace()
            ToastUtils.showToast("图片保存失败")
            return
        } finally {
            // Closed in finally so the stream is released even when compress throws.
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        //将图片保存to系统的 媒体库
        MediaStore.Images.Media.insertImage(context.contentResolver, bmp,
                fileName, null)
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(file)
        context.sendBroadcast(intent)
        ToastUtils.showToast("图片保存成功")
    }
}
