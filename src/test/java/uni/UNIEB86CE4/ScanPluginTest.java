/*
 * Drives the scan plugin's two script entry points, scanCodeByJs and decodeImageByJs, under
 * Robolectric, and feeds them camera frames, button clicks and picked pictures through
 * HostExample. Each call is tagged with the name given to scanOptions, and its replies are
 * recorded in the static HostExample.replies. Every test checks the whole recorded sequence at
 * once, in which each success or fail reply is followed by a complete reply carrying the same
 * errMsg.
 */
package uni.UNIEB86CE4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uni.UNIEB86CE4.HostExample.scanOptions;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;

import io.dcloud.uts.UTSAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import uts.sdk.modules.limeScankit.IndexKt;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanPluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The reply list is static, so clearing it keeps one test's replies out of the next test's
        // assertion.
        HostExample.replies.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin reaches its activity through UTSAndroid, so this must be set before any
        // IndexKt call.
        UTSAndroid.INSTANCE.setUniActivity(activity);
        // Both permissions start granted; the last test revokes them to reach the
        // permission-denied replies.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void scanCodeDecodesACameraFrame() throws Exception {
        IndexKt.scanCodeByJs(scanOptions("scan"));
        HostExample.cameraSees("camera text");
        assertEquals("[scan.success {\"charSet\":\"UTF-8\",\"errMsg\":\"scanCode:ok\",\"result\":\"camera text\",\"scanType\":\"QR_CODE\"},"
                + " scan.complete {\"errMsg\":\"scanCode:ok\"}]", HostExample.replies.toString());
        // No scan view is left behind once the scan has replied.
        assertNull(IndexKt.get_zxingScanView());
    }

    @Test
    public void scanCodeAlbumAndCancel() throws Exception {
        IndexKt.scanCodeByJs(scanOptions("album"));
        HostExample.click("相册");
        // A null pick while the scan is open produces no reply, as the expected list shows, so the
        // album can be opened again.
        HostExample.picked(activity, null);
        HostExample.click("相册");
        HostExample.picked(activity, HostExample.picture(activity, HostExample.qrBitmap("album text"), "1"));
        IndexKt.scanCodeByJs(scanOptions("blank"));
        HostExample.click("相册");
        // A blank 50x50 bitmap has no code, so it produces the fail reply and then the complete
        // reply.
        HostExample.picked(activity, HostExample.picture(activity, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), "2"));
        IndexKt.scanCodeByJs(scanOptions("cancel"));
        HostExample.click("取消");
        assertEquals("[album.success {\"charSet\":\"UTF-8\",\"errMsg\":\"scanCode:ok\",\"result\":\"album text\",\"scanType\":\"QR_CODE\"},"
                + " album.complete {\"errMsg\":\"scanCode:ok\"},"
                + " blank.fail {\"errMsg\":\"scanCode:fail 未识别到码\"}, blank.complete {\"errMsg\":\"scanCode:fail 未识别到码\"},"
                + " cancel.fail {\"errMsg\":\"scanCode:fail cancel\"}, cancel.complete {\"errMsg\":\"scanCode:fail cancel\"}]",
                HostExample.replies.toString());
        // After the success, the no-code failure and the cancel, the content view has no children,
        // so every scan screen was removed.
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void decodeImageDecodesThePickedPicture() throws Exception {
        IndexKt.decodeImageByJs(scanOptions("decode"));
        HostExample.picked(activity, HostExample.picture(activity, HostExample.qrBitmap("picked text"), "3"));
        assertEquals("[decode.success {\"charSet\":\"UTF-8\",\"errMsg\":\"decodeImage:ok\",\"result\":\"picked text\",\"scanType\":\"QR_CODE\"},"
                + " decode.complete {\"errMsg\":\"decodeImage:ok\"}]", HostExample.replies.toString());
    }

    @Test
    public void decodeImageFailsWithoutCodePictureOrPermission() throws Exception {
        IndexKt.decodeImageByJs(scanOptions("blank"));
        HostExample.picked(activity, HostExample.picture(activity, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), "4"));
        IndexKt.decodeImageByJs(scanOptions("cancel"));
        // Unlike the album inside scanCode, a null pick here ends the call with a cancel failure.
        HostExample.picked(activity, null);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the camera denied, scanCode fails at once, without any frame or click.
        IndexKt.scanCodeByJs(scanOptions("noCamera"));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Camera stays denied, and image access is now also denied, so decodeImage fails before a
        // picture is picked.
        IndexKt.decodeImageByJs(scanOptions("denied"));
        assertEquals("[blank.fail {\"errMsg\":\"decodeImage:fail 未识别到码\"}, blank.complete {\"errMsg\":\"decodeImage:fail 未识别到码\"},"
                + " cancel.fail {\"errMsg\":\"decodeImage:fail cancel\"}, cancel.complete {\"errMsg\":\"decodeImage:fail cancel\"},"
                + " noCamera.fail {\"errMsg\":\"scanCode:fail permission denied\"}, noCamera.complete {\"errMsg\":\"scanCode:fail permission denied\"},"
                + " denied.fail {\"errMsg\":\"decodeImage:fail permission denied\"}, denied.complete {\"errMsg\":\"decodeImage:fail permission denied\"}]",
                HostExample.replies.toString());
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
