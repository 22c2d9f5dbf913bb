/*
 * Shares a bitmap to WeChat through the shared BaseApp.api handle, after checking that WeChat is
 * installed. The bitmap is encoded as PNG bytes and wrapped in an image message. It goes to the
 * timeline when scene is true and to a chat otherwise.
 */
package com.brivatra.utils

import android.graphics.Bitmap
import com.brivatra.app.BaseApp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import java.io.ByteArrayOutputStream

object WeChatShare {

    fun shareImage(bit: Bitmap, scene:Boolean) {

        if (!BaseApp.api.isWXAppInstalled()) {//微信未安装
            ToastUtils.showToast("您没有安装微信")
            return
        }

        val imageObject = WXImageObject()

        // Once WeChat is found to be installed, the caller's bitmap is recycled after encoding and
        // must not be used again.
        imageObject.imageData = toPngBytes(bit, true)

        val mediaMessage = WXMediaMessage(imageObject)

        val req = SendMessageToWX.Req()
        req.transaction = buildTransactionId("webpage")
        req.message = mediaMessage
        req.scene = if (scene) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        BaseApp.api.sendReq(req)
    }

    private fun buildTransactionId(type: String?): String {
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    private fun toPngBytes(bitmap: Bitmap, recycleSource: Boolean): ByteArray {

        val bos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)

        if (recycleSource) {
            bitmap.recycle()
        }

        val bytes = bos.toByteArray()

        try {
            bos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bytes
    }
}
