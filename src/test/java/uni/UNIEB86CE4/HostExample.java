/*
 * Shared helpers for BluetoothModuleTest, plus one demo run. callback and utsCallback both route
 * into reply, which prints a line and appends it to the static replies list. await polls that list
 * while running the main looper, removing the first line that matches. broadcast, stateChanged and
 * bondChanged send system intents and deliver them before returning. feed, drain and
 * peerConnectsToServer act as the remote end through Robolectric socket shadows, and the scan
 * helpers feed pictures and camera frames to the scan plugin. run calls every plugin method in
 * order and only prints what comes back.
 */
package uni.UNIEB86CE4;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrevex.plugin.bluetooth.BluetoothModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

import uts.sdk.modules.limeScankit.IndexKt;
import uts.sdk.modules.limeScankit.ScanCodeOptionJSONObject;

import uni.UNIEB86CE4.wxapi.WXEntryActivity;

/**
 * Plays the uni-app runtime's part, and no more, under Robolectric: it builds an Activity, creates
 * the plugins as the runtime does, calls their methods with JSON options and with callbacks that
 * print each reply as one JSON line, and hands activity and permission results back. The radio,
 * the remote devices and the camera are Robolectric's shadows; the pictures are made by ZXing.
 * Run: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    /**
     * The one remote address both classes use, in the uppercase colon form.
     */
    static final String PEER = "00:11:22:33:AA:BB";
    /**
     * Written from reply, possibly on other threads, and read by await, so each access is
     * synchronized on the list itself. BluetoothModuleTest clears it before each test.
     */
    static final List<String> replies = new ArrayList<>();

    /** A JS callback that prints each reply as "name {json}" and keeps it for await. */
    static UniJSCallback callback(String name) {
        // invoke and invokeAndKeepAlive both record the same line, so one callback handed out for
        // repeated events (scan results, status changes) collects every event.
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                reply(name, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                reply(name, data);
            }
        };
    }

    static UTSCallback utsCallback(String name) {
        // Only the first argument is recorded.
        return args -> reply(name, args[0]);
    }

    static void reply(String name, Object data) {
        // Tests await prefixes that end in a space, so "received " does not match a line from
        // "received2".
        String line = name + " " + JSON.toJSONString(data);
        System.out.println(line);
        synchronized (replies) {
            replies.add(line);
        }
    }

    /** Runs the main looper until a reply starting with prefix arrives, and takes it. */
    static String await(String prefix) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, about five seconds. Each round first runs the
        // main looper so posted replies land. Lines are searched in arrival order and the first
        // match is removed, so two awaits on the same prefix take two successive replies.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (replies) {
                for (Iterator<String> it = replies.iterator(); it.hasNext(); ) {
                    String line = it.next();
                    if (line.startsWith(prefix)) {
                        it.remove();
                        return line;
                    }
                }
            }
            Thread.sleep(10);
        }
        // The failure message lists the replies still waiting, which shows what arrived instead.
        throw new AssertionError("no reply " + prefix + " in " + replies);
    }

    static BluetoothModule module(Activity activity) {
        BluetoothModule module = new BluetoothModule();
        // The module gets its SDK instance wrapping the activity before any method is called, as
        // the class comment says the runtime does.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        return module;
    }

    /** What Android sends: an intent with the action and its extras. */
    static void broadcast(Activity activity, Intent intent) {
        // sendBroadcast only queues delivery on the main looper; idling runs the registered
        // receivers, so their replies are recorded before the caller goes on.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void stateChanged(Activity activity, int state) {
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    static void bondChanged(Activity activity, BluetoothDevice device, int state) {
        broadcast(activity, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    static BluetoothA2dp a2dpProxy() {
        // Shadow.newInstanceOf makes a BluetoothA2dp without its real constructor. Registering it
        // with the shadow adapter is what lets the module obtain an A2DP proxy; without it, A2DP
        // calls report no service.
        BluetoothA2dp proxy = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, proxy);
        return proxy;
    }

    /** The peer's end of the server socket that the module's startServer listens on. */
    static BluetoothSocket peerConnectsToServer(BluetoothDevice peer) {
        // The module's static serverThread and its myServSocket field are read reflectively, so
        // the server must already be listening. Callers await the start reply first.
        // deviceConnected gives the pending accept a socket for the peer and returns that same
        // socket.
        Object serverThread = ReflectionHelpers.getStaticField(BluetoothModule.class, "serverThread");
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(serverThread, "myServSocket");
        return ((ShadowBluetoothServerSocket) Shadow.extract(serverSocket)).deviceConnected(peer);
    }

    static void feed(BluetoothSocket socket, byte[] bytes) throws Exception {
        // Bytes written to the shadow socket's feeder are what the module reads from its input
        // stream.
        shadowOf(socket).getInputStreamFeeder().write(bytes);
    }

    /** Bytes that reached the peer, as hex. */
    static String drain(BluetoothSocket socket) throws Exception {
        // Reads everything the module has written so far and empties the sink, so each drain
        // returns only the bytes since the previous one.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X gives two uppercase digits like ByteTool.Bytes2Hex, and a negative byte prints
            // unsigned: (byte) -1 becomes "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static Bitmap qrBitmap(String text) throws Exception {
        // Renders the QR matrix pixel by pixel into a 240×240 black-and-white bitmap, used for
        // album pictures.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /** A picture the user picks in the album, served under a content uri. */
    static Uri picture(Activity activity, Bitmap bitmap, String id) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap is stored as PNG bytes. The content resolver shadow serves a new stream over
        // those bytes for this uri each time it is opened, and id keeps the uris of different
        // pictures apart.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** A camera preview frame (NV21) of the given size with a QR code in it. */
    static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // NV21 holds a width×height luminance plane followed by width×height/2 bytes of chroma.
        // Filling with 0x80 sets neutral chroma before the luminance plane is overwritten.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Centers the 240-pixel code: for a 640×480 frame it starts at x 200 and y 120.
                // Every pixel outside it is white (0xFF).
                int mx = x - (width - 240) / 2;
                int my = y - (height - 240) / 2;
                boolean black = mx >= 0 && my >= 0 && mx < 240 && my < 240 && matrix.get(mx, my);
                frame[y * width + x] = black ? 0 : (byte) 0xFF;
            }
        }
        return frame;
    }

    /** The camera that the scanning view opened shows a frame. */
    static void cameraSees(String text) throws Exception {
        // The scan view's private camera is read reflectively. The frame is sized from the preview
        // size that camera reports, which is the size ZxingScanView.onPreviewFrame uses to read
        // the data.
        Camera camera = ReflectionHelpers.getField(IndexKt.get_zxingScanView(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Invokes the preview callback the view registered on the camera, as if the camera had
        // delivered this frame.
        shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height));
    }

    static void click(String word) {
        clickIn(IndexKt.get_zxingScanView(), word);
    }

    private static boolean clickIn(View view, String word) {
        // Depth-first search for the first Button whose text equals word; contentEquals is used
        // because getText returns a CharSequence. The result is false when no button matches.
        if (view instanceof Button && word.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickIn(((ViewGroup) view).getChildAt(i), word)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The runtime hands the result of the activity the plugin started back to UTS. */
    static void picked(Activity activity, Uri uri) {
        // Takes the most recent pending activity start, which supplies the request code the plugin
        // used, for example 1003 for the album. A null uri is sent as RESULT_CANCELED with no
        // intent, like a user backing out.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        UTSAndroid.INSTANCE.dispatchActivityResult(started.requestCode,
                uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    /**
     * Each of the three callbacks gets its own name suffix, so the printed lines show which of
     * success, fail and complete fired.
     */
    static ScanCodeOptionJSONObject scanOptions(String name) {
        ScanCodeOptionJSONObject options = new ScanCodeOptionJSONObject();
        options.setSuccess(utsCallback(name + ".success"));
        options.setFail(utsCallback(name + ".fail"));
        options.setComplete(utsCallback(name + ".complete"));
        return options;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        // The adapter starts off, so the first openBT has something to switch.
        shadowAdapter.setEnabled(false);
        BluetoothDevice peer = adapter.getRemoteDevice(PEER);
        shadowOf(peer).setName("Printer");
        // The A2DP proxy is installed before the module is made, so the later A2DP calls have one
        // to use.
        BluetoothA2dp a2dp = a2dpProxy();
        BluetoothModule bt = module(activity);

        System.out.println("== hasPermission: the user allows");
        bt.hasPermission(callback("hasPermission"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permissions are granted in the shadow application, and a matching all-granted result
        // is handed back to the module.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        bt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        await("hasPermission ");

        System.out.println("== isSupport, isOpen; registerGlobeEventListener");
        bt.isSupport(callback("isSupport"));
        bt.isOpen(callback("isOpen"));
        bt.registerGlobeEventListener(callback("globe"));

        System.out.println("== openBT, closeBT, with the broadcasts Android sends");
        bt.openBT(callback("openBT"));
        // The shadow adapter sends no state broadcast, so one is sent by hand after each switch,
        // which lets the global listener report it.
        stateChanged(activity, BluetoothAdapter.STATE_ON);
        bt.isOpen(callback("isOpen"));
        bt.closeBT(callback("closeBT"));
        stateChanged(activity, BluetoothAdapter.STATE_OFF);
        bt.openBT(callback("openBT"));
        stateChanged(activity, BluetoothAdapter.STATE_ON);

        System.out.println("== listBondedBT");
        shadowAdapter.setBondedDevices(Set.of(peer));
        bt.listBondedBT(callback("listBondedBT"));

        System.out.println("== searchBT, stopSearch");
        bt.searchBT(callback("searchBT"));
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(found).setName("Speaker");
        broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -58));
        // Discovery is cancelled before the finished broadcast, so the second searchBT finds no
        // discovery already running.
        adapter.cancelDiscovery();
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        bt.searchBT(callback("searchBT"));
        bt.stopSearch();
        System.out.println("discovering after stopSearch: " + adapter.isDiscovering());

        System.out.println("== pairBT, removeBond");
        bt.pairBT(JSON.parseObject("{\"mac\":\"00:11:22:33:44:55\"}"), callback("pairBT"));
        bondChanged(activity, found, BluetoothDevice.BOND_BONDING);
        // The broadcast alone does not change the shadow's bond state, so it is set first to match
        // what each broadcast announces.
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
        bondChanged(activity, found, BluetoothDevice.BOND_BONDED);
        bt.removeBond(JSON.parseObject("{\"mac\":\"00:11:22:33:44:55\"}"), callback("removeBond"));
        shadowOf(found).setBondState(BluetoothDevice.BOND_NONE);
        bondChanged(activity, found, BluetoothDevice.BOND_NONE);

        System.out.println("== A2DP and its broadcasts");
        // The adapter's A2DP state and the proxy's device list are both set, because
        // a2dpCallsUseTheProfileProxy sets both for isA2dpConnected and listA2dpBT to see a
        // connection.
        shadowAdapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        shadowOf(a2dp).addDevice(found, BluetoothProfile.STATE_CONNECTED);
        broadcast(activity, new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        reply("isA2dpConnected", bt.isA2dpConnected());
        bt.listA2dpBT(callback("listA2dpBT"));
        bt.connectA2dp(JSON.parseObject("{\"MACAddress\":\"00:11:22:33:44:55\"}"), callback("connectA2dp"));
        bt.disconnectA2dp(JSON.parseObject("{\"MACAddress\":\"00:11:22:33:44:55\"}"), callback("disconnectA2dp"));
        broadcast(activity, new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        bt.unregisterGlobeEventListener();

        System.out.println("== startServer, a peer connects and writes, sendServerData, stopServer");
        bt.startServer(JSON.parseObject("{\"uuid\":\"1101\"}"), callback("server"), callback("databack"));
        // Awaiting the start reply ensures serverThread and its socket exist before
        // peerConnectsToServer reads them; the second await waits for the accept.
        await("server {\"msg\":\"开起服务成功\"");
        BluetoothSocket client = peerConnectsToServer(peer);
        await("server {\"msg\":\"连接成功\"");
        feed(client, "hi".getBytes());
        await("databack ");
        for (String data : new String[]{"{\"bytes\":[1,2,255]}", "{\"hexStr\":\"A1B2\"}", "{\"utf8\":\"好\"}", "{\"gbk\":\"好\"}", "{\"ascii\":\"ok\"}"}) {
            bt.sendServerData(JSON.parseObject(data), callback("sendServerData"));
            System.out.println("peer received " + drain(client));
        }
        bt.stopServer(callback("stopServer"));

        System.out.println("== registerConnectStatusChangeCallback; connect");
        bt.registerConnectStatusChangeCallback(callback("status"));
        // Created before connect; the run then feeds and drains this socket as the peer's end of
        // the link.
        BluetoothSocket peerSocket = peer.createRfcommSocketToServiceRecord(null);
        bt.connect(JSON.parseObject("{\"MACAddress\":\"" + PEER + "\"}"), callback("connect"), callback("received"));
        await("connect ");

        System.out.println("== isConnected, checkConnect");
        reply("isConnected", bt.isConnected());
        bt.checkConnect(JSON.parseObject("{\"mac\":\"" + PEER + "\"}"), callback("checkConnect"));

        System.out.println("== the peer writes; resetReceivedCallback");
        feed(peerSocket, new byte[]{0x48, 0x69});
        await("received ");
        // resetReceivedCallback returns its Result directly, so that reply is recorded by hand,
        // while later bytes go to received2.
        reply("resetReceivedCallback", bt.resetReceivedCallback(callback("received2")));
        feed(peerSocket, "OK".getBytes());
        await("received2 ");

        System.out.println("== sendData in each format");
        for (String data : new String[]{"{\"bytes\":[1,2,255]}", "{\"hexStr\":\"A1B2\"}", "{\"utf8\":\"好\"}", "{\"gbk\":\"好\"}", "{\"ascii\":\"ok\"}"}) {
            JSONObject options = JSON.parseObject(data);
            options.put("mac", PEER);
            bt.sendData(options, callback("sendData"));
            System.out.println("peer received " + drain(peerSocket));
        }

        System.out.println("== sendBytes, sendHexStr, sendUtf8Str, sendGBKStr, sendAscallStr");
        bt.sendBytes(new short[]{1, 2, 255}, callback("sendBytes"));
        System.out.println("peer received " + drain(peerSocket));
        bt.sendHexStr("A1B2", callback("sendHexStr"));
        System.out.println("peer received " + drain(peerSocket));
        bt.sendUtf8Str("好", callback("sendUtf8Str"));
        System.out.println("peer received " + drain(peerSocket));
        bt.sendGBKStr("好", callback("sendGBKStr"));
        System.out.println("peer received " + drain(peerSocket));
        bt.sendAscallStr("ok", callback("sendAscallStr"));
        System.out.println("peer received " + drain(peerSocket));

        System.out.println("== disconnect, disconnectAll; unregister the callbacks");
        // Callbacks are dropped and both disconnect calls made before the final isConnected, which
        // reports on the state after disconnectAll.
        bt.unRegisterReceivedCallback();
        bt.disconnect(JSON.parseObject("{\"MACAddress\":\"" + PEER + "\"}"), callback("disconnect"));
        bt.disconnectAll(callback("disconnectAll"));
        bt.unRegisterConnectStatusChangeCallback();
        reply("isConnected", bt.isConnected());

        System.out.println("== scanCodeByJs: camera frame, album picture, cancel");
        // The scan plugin is given the activity, and camera and image permissions are granted up
        // front. The three scans then end by a camera frame, by an album picture and by cancel,
        // and each later scan starts after the earlier one has finished.
        UTSAndroid.INSTANCE.setUniActivity(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        IndexKt.scanCodeByJs(scanOptions("scanCode"));
        cameraSees("https://example.com/camera");
        IndexKt.scanCodeByJs(scanOptions("scanCode"));
        click("相册");
        picked(activity, picture(activity, qrBitmap("album code"), "1"));
        IndexKt.scanCodeByJs(scanOptions("scanCode"));
        click("取消");

        System.out.println("== decodeImageByJs: a picture with a code, one without");
        // The first picture holds a QR code. The blank 64×64 bitmap holds none, so that pick ends
        // in the fail callback.
        IndexKt.decodeImageByJs(scanOptions("decodeImage"));
        picked(activity, picture(activity, qrBitmap("picked code"), "2"));
        IndexKt.decodeImageByJs(scanOptions("decodeImage"));
        picked(activity, picture(activity, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), "3"));

        System.out.println("== ensureHuaweiPushDepsByJs");
        uts.sdk.modules.qyjHwpush.IndexKt.ensureHuaweiPushDepsByJs();
        System.out.println("ensureHuaweiPushDepsByJs returned");

        System.out.println("== WXEntryActivity from its manifest entry");
        // The activity is resolved through the package manager from its manifest entry, printing
        // its exported flag, then built and set up, printing whether it is still running.
        Intent intent = new Intent().setClassName(activity, WXEntryActivity.class.getName());
        ActivityInfo info = activity.getPackageManager().resolveActivity(intent, 0).activityInfo;
        System.out.println("resolved " + info.name + " exported=" + info.exported);
        Activity wx = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        System.out.println("WXEntryActivity resumed: " + !wx.isFinishing());
    }
}
