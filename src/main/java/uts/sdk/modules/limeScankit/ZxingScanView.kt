/*
 * Full-screen overlay that scans codes: start attaches the view to the activity, opens the default
 * camera and feeds each preview frame's luminance plane to ZXing. The album button starts an image
 * picker with request code 1003, and the host must pass that result to onAlbumResult. Every exit
 * goes through finish, which releases the camera, detaches the view and hands back the callback
 * exactly once. As a result, the first outcome (a decoded frame, a decoded picture, cancel or a
 * failed open) is the only one reported.
 */
package uts.sdk.modules.limeScankit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Camera
import android.os.Build
import android.provider.MediaStore
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

/**
 * ZXing扫码View：相机预览帧交给ZXing识别，带相册和取消按钮，盖在当前Activity之上
 */
@Suppress("DEPRECATION")
class ZxingScanView(private val activity: Activity) : FrameLayout(activity), SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * onSuccess gets the decoded text and the scanType string from mapFormat; onFail gets a
     * message starting with "scanCode:fail".
     */
    interface ScanCallback {
        fun onSuccess(result: String, scanType: String)
        fun onFail(msg: String)
    }

    /**
     * Null before start opens a camera and again after finish, which is why the surface callbacks
     * check it.
     */
    private var camera: Camera? = null
    /**
     * Null once an outcome has been reported; finish takes and clears it, so later callers get
     * null and their ?. calls do nothing.
     */
    private var callback: ScanCallback? = null

    init {
        setBackgroundColor(Color.BLACK)
        val preview = SurfaceView(activity)
        // The preview can only be attached once the surface exists, so the camera is started from
        // surfaceCreated rather than from start.
        preview.holder.addCallback(this)
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val bar = LinearLayout(activity)
        bar.gravity = Gravity.CENTER
        bar.addView(Button(activity).apply {
            text = "相册"
            setOnClickListener { openAlbum() }
        })
        bar.addView(Button(activity).apply {
            text = "取消"
            // Cancel releases the camera and reports a failure with "cancel"; if a result was
            // already reported, nothing more is sent.
            setOnClickListener { finish()?.onFail("scanCode:fail cancel") }
        })
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * 打开相机开始扫码，结果交给 callback
     */
    fun start(callback: ScanCallback) {
        this.callback = callback
        // The view is attached before the camera opens, so a failing open still goes through
        // finish, which detaches it again.
        activity.addContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        try {
            // Camera.open returns null on a device without a back-facing camera. Turning that into
            // an exception sends it through the same catch, which reports "scanCode:fail no
            // camera".
            val cam = Camera.open() ?: throw RuntimeException("no camera")
            camera = cam
            // Frames only start arriving after startPreview in surfaceCreated; this registration
            // only names the receiver.
            cam.setPreviewCallback(this)
        } catch (e: RuntimeException) {
            finish()?.onFail("scanCode:fail " + e.message)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Returns when the open failed or finish already ran.
        val cam = camera ?: return
        cam.setPreviewDisplay(holder)
        cam.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Only the preview stops here; the camera stays open until finish releases it.
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        // The frame is built from the size the camera reports, so width and height match the bytes
        // in data. decode returns null for a frame without a code, and the next frame is tried.
        // The first frame that decodes calls finish.
        val size = cam.parameters.previewSize
        // 预览帧为NV21格式，其亮度平面在前
        val result = decode(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)) ?: return
        finish()?.onSuccess(result.text, mapFormat(result.barcodeFormat))
    }

    private fun openAlbum() {
        // The camera keeps previewing while the picker is open; 1003 is the code the host must
        // match before calling onAlbumResult.
        activity.startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1003)
    }

    /**
     * 相册选图结果（请求码1003）：识别所选图片；未选图片时继续扫码
     */
    fun onAlbumResult(resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Backing out of the picker returns here without calling finish, so the callback stays set
        // and camera scanning goes on.
        if (resultCode != Activity.RESULT_OK || uri == null) return
        val bitmap = try {
            // A null stream, an undecodable image or an exception while opening all give a null
            // bitmap, which is then reported as a failure.
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        val result = if (bitmap != null) decodeFromBitmap(bitmap) else null
        // If the camera path has already reported, finish returns null and this result is dropped.
        val cb = finish() ?: return
        if (result != null) {
            cb.onSuccess(result.text, mapFormat(result.barcodeFormat))
        } else {
            cb.onFail("scanCode:fail 未识别到码")
        }
    }

    /**
     * 关闭相机并移除View，返回尚未回调的 callback（只回调一次）
     */
    private fun finish(): ScanCallback? {
        // The preview callback is cleared before stopPreview and release, so no frame reaches
        // onPreviewFrame for a released camera.
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        (parent as? ViewGroup)?.removeView(this)
        // Take-and-clear: only the first finish returns the callback, so success and failure can
        // never both be reported.
        val cb = callback
        callback = null
        return cb
    }

    companion object {
        /**
         * Compares Build.MANUFACTURER case-insensitively with two fixed names.
         */
        fun isHuaweiDevice(): Boolean {
            return Build.MANUFACTURER.equals("HUAWEI", true) || Build.MANUFACTURER.equals("HONOR", true)
        }

        private fun decode(source: LuminanceSource): Result? {
            // A new reader is made for each call; TRY_HARDER makes ZXing spend more time looking
            // for a code.
            val reader = MultiFormatReader()
            reader.setHints(mapOf(DecodeHintType.TRY_HARDER to true))
            return try {
                // decodeWithState keeps the hints set above, while ZXing's plain decode would
                // reset them. Any ReaderException, such as no code found or a failed checksum,
                // becomes null.
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            } catch (e: ReaderException) {
                null
            }
        }

        /**
         * 用ZXing识别图片中的码，未识别到时返回 null
         */
        fun decodeFromBitmap(bitmap: Bitmap): Result? {
            // getPixels fills one ARGB int per pixel with a row stride of width, which is the
            // layout RGBLuminanceSource expects. A 240×240 picture needs 57,600 ints.
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
        }

        /**
         * ZXing码制转为 uni-app scanType 字符串（与 mapScanType 相同），其他码制按 QR_CODE
         */
        fun mapFormat(format: BarcodeFormat): String {
            // Formats in the list pass through under their enum name, for example EAN_13 becomes
            // "EAN_13". Every other format, such as MAXICODE or RSS_14, is reported as "QR_CODE".
            return when (format) {
                BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8,
                BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.PDF_417, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E -> format.name
                else -> "QR_CODE"
            }
        }
    }
}
