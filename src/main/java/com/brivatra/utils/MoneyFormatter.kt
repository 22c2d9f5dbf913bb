package com.brivatra.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat

/**
 * Small helpers the screens share: amounts and phone numbers for display, device facts, calls,
 * images and sizes.
 */
object MoneyFormatter {

    private const val qrSize = 400
    private const val maxImageSide = 1280

    /**
     * Two decimals, as amounts are shown: 12.5 gives "12.50".
     */
    fun formatMoney(money: Double): String {
        return DecimalFormat("0.00").format(money)
    }

    /**
     * Called once the amount field was cut back to the limit: closes the keyboard, so no more
     * digits go in.
     */
    fun hideKeyboard(context: Context, et: EditText) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(et.windowToken, 0)
    }

    /**
     * Hides the middle four digits: "13812345678" gives "138****5678". Shorter text is returned as
     * it is.
     */
    fun maskPhone(phone: String): String {
        if (phone.length < 11) {
            return phone
        }
        return phone.substring(0, 3) + "****" + phone.substring(7)
    }

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    fun isValidPhone(phone: String): Boolean {
        return Regex("^1[3-9]\\d{9}$").matches(phone)
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    fun getDeviceInfo(context: Context): String {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE +
                " " + context.resources.displayMetrics.widthPixels + "x" + context.resources.displayMetrics.heightPixels
    }

    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /**
     * Calls the number at once; the caller has the CALL_PHONE permission.
     */
    @SuppressLint("MissingPermission")
    fun callPhone(context: Context, phone: String) {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
        context.startActivity(intent)
    }

    /**
     * Scales the picture down so that its longer side is at most 1280 px, for upload.
     */
    fun compress(bitmap: Bitmap): Bitmap {
        val side = Math.max(bitmap.width, bitmap.height)
        if (side <= maxImageSide) {
            return bitmap
        }
        val scale = maxImageSide.toFloat() / side
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }

    /**
     * Writes the picture as a JPEG at quality 80 and returns the file.
     */
    fun saveToFile(bitmap: Bitmap, path: String): File {
        val file = File(path)
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        return file
    }

    /**
     * A 400 px QR code of content with logo, if there is one, drawn in its middle at logoSize px square.
     */
    fun createQrCode(content: String, logo: Bitmap?, logoSize: Int): Bitmap {
        val hints = HashMap<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = "utf-8"
        // The highest level, so the code still reads with the logo covering its middle.
        hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
        hints[EncodeHintType.MARGIN] = 1
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, qrSize, qrSize, hints)
        val pixels = IntArray(qrSize * qrSize)
        for (y in 0 until qrSize) {
            for (x in 0 until qrSize) {
                pixels[y * qrSize + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val qr = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888)
        qr.setPixels(pixels, 0, qrSize, 0, 0, qrSize, qrSize)
        val canvas = Canvas(qr)
        val left = ((qrSize - logoSize) / 2).toFloat()
        if (logo != null) canvas.drawBitmap(Bitmap.createScaledBitmap(logo, logoSize, logoSize, true), left, left, null)
        return qr
    }

    /**
     * Rounds to the nearest pixel.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }
}
