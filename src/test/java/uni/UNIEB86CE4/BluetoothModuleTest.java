/*
 * Robolectric tests that drive BluetoothModule through the HostExample helpers. Each call gets
 * named callbacks that append "name json" lines to the shared replies list. A test either compares
 * that list whole or takes lines one at a time with await, which also runs the main looper. setUp
 * clears the module's static fields, releases BTManager, cancels any server thread and empties
 * replies before each test, so earlier replies and connections cannot leak in. The remote device
 * is the shadow at PEER named "Printer", and its shadow sockets are fed and drained to act as the
 * other end.
 */
package uni.UNIEB86CE4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uni.UNIEB86CE4.HostExample.PEER;
import static uni.UNIEB86CE4.HostExample.await;
import static uni.UNIEB86CE4.HostExample.callback;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.wandersnail.bluetooth.BTManager;

import com.alibaba.fastjson.JSON;
import com.pelrevex.plugin.bluetooth.BluetoothModule;
import com.pelrevex.plugin.bluetooth.server.ServerThread;

import java.io.IOException;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    /**
     * Paired by index with FORMAT_BYTES: each options object names one encoding, and the entry at
     * the same index is the hex of the bytes the peer must receive. For example, "ok" in ASCII is
     * 6F 6B, and 好 is E5A5BD in UTF-8 and BAC3 in GBK.
     */
    private static final String[] FORMATS = {"{\"bytes\":[1,2,255]}", "{\"hexStr\":\"a1B2\"}",
            "{\"utf8\":\"好\"}", "{\"gbk\":\"好\"}", "{\"ascii\":\"ok\"}"};
    private static final String[] FORMAT_BYTES = {"0102FF", "A1B2", "E5A5BD", "BAC3", "6F6B"};

    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice peer;
    private BluetoothModule bt;

    @Before
    public void setUp() {
        // the manager and the module's callbacks are static and outlive a test
        BTManager.getInstance().release();
        BTManager.getInstance().destroy();
        // A server left listening by an earlier test is cancelled before the static fields are
        // nulled, so it cannot answer into this test.
        ServerThread server = ReflectionHelpers.getStaticField(BluetoothModule.class, "serverThread");
        if (server != null) {
            server.cancel();
        }
        // Clears every callback, the A2DP proxy and the server thread held statically by the
        // module, so each test starts with nothing registered.
        for (String field : new String[]{"scanback", "bondback", "globeback", "callback", "bluetoothA2dp", "serverThread"}) {
            ReflectionHelpers.setStaticField(BluetoothModule.class, field, null);
        }
        HostExample.replies.clear();
        // A fresh activity, an enabled adapter and a named peer; the module is built through
        // HostExample.module just as the demo run builds it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        peer = adapter.getRemoteDevice(PEER);
        shadowOf(peer).setName("Printer");
        bt = HostExample.module(activity);
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void assertNoReply(String prefix) {
        // Idling first delivers any reply still queued on the main looper. Only lines not already
        // taken by await are checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (String line : HostExample.replies) {
            assertFalse(line, line.startsWith(prefix));
        }
    }

    private BluetoothSocket connect() throws Exception {
        // Created before connecting; the tests then feed and drain this socket as the peer's end
        // of the link that the module opens to PEER.
        BluetoothSocket peerSocket = peer.createRfcommSocketToServiceRecord(null);
        bt.connect(JSON.parseObject("{\"MACAddress\":\"" + PEER + "\"}"), callback("connect"), callback("received"));
        assertTrue(await("connect ").contains("连接成功"));
        return peerSocket;
    }

    private static String reply(Object result) {
        // Serializes a Result returned directly by the module in the same way callback replies
        // are, so both can be checked with contains.
        return JSON.toJSONString(result);
    }

    /**
     * The module must ask for BLUETOOTH_CONNECT among its permissions. An int array of zeros means
     * every permission was PERMISSION_GRANTED (0), which must produce a success reply.
     */
    @Test
    public void hasPermissionAsksAndHandsTheAnswerBack() {
        bt.hasPermission(callback("permission"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Set.of(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        bt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(HostExample.replies.get(0).contains("\"success\":true"));
    }

    /**
     * One denial among the results is a refusal. An empty result, as after an interrupted request,
     * is reported the same way. Once BLUETOOTH_SCAN is granted, the next call answers success at
     * once.
     */
    @Test
    public void hasPermissionRefusedOrAlreadyHeld() {
        bt.hasPermission(callback("refused"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        bt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        bt.hasPermission(callback("interrupted"));
        bt.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        grant(Manifest.permission.BLUETOOTH_SCAN);
        bt.hasPermission(callback("held"));
        assertEquals("[refused {\"msg\":\"权限被拒绝！\",\"success\":false}, interrupted {\"msg\":\"权限被拒绝！\",\"success\":false},"
                + " held {\"msg\":\"已有权限！\",\"success\":true}]",
                HostExample.replies.toString());
    }

    /**
     * Support and open state are read from the adapter at each call: disabling the shadow adapter
     * flips isOpen, and marking Bluetooth unsupported flips isSupport.
     */
    @Test
    public void isSupportAndIsOpenFollowTheAdapter() {
        bt.isSupport(callback("support"));
        bt.isOpen(callback("open"));
        shadowOf(adapter).setEnabled(false);
        bt.isOpen(callback("closed"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        bt.isSupport(callback("none"));
        assertEquals("[support {\"msg\":\"支持蓝牙！\",\"success\":true}, open {\"msg\":\"蓝牙已打开\",\"success\":true},"
                + " closed {\"msg\":\"蓝牙未打开\",\"success\":false}, none {\"msg\":\"不支持蓝牙！\",\"success\":false}]",
                HostExample.replies.toString());
    }

    /**
     * The shadow adapter changes state directly on the module's enable and disable calls, so no
     * state broadcast is needed here.
     */
    @Test
    public void openAndCloseSwitchTheAdapter() {
        shadowOf(adapter).setEnabled(false);
        bt.openBT(callback("open"));
        assertTrue(adapter.isEnabled());
        bt.closeBT(callback("close"));
        assertFalse(adapter.isEnabled());
        assertTrue(HostExample.replies.toString().contains("close {\"msg\":\"蓝牙关闭操作已执行\",\"success\":true}"));
    }

    /**
     * The bonded device is reported with rssi 0 because the list comes without a signal reading.
     * With the adapter off, the list is refused.
     */
    @Test
    public void listBondedNeedsTheAdapterOn() {
        shadowOf(adapter).setBondedDevices(Set.of(peer));
        bt.listBondedBT(callback("bonded"));
        shadowOf(adapter).setEnabled(false);
        bt.listBondedBT(callback("off"));
        assertEquals("[bonded {\"data\":[{\"address\":\"" + PEER + "\",\"name\":\"Printer\",\"rssi\":0}],\"msg\":\"已配对列表\",\"success\":true},"
                + " off {\"msg\":\"请先打开蓝牙\",\"success\":false}]", HostExample.replies.toString());
    }

    /**
     * While discovery runs, a second searchBT is refused. The found device's short RSSI extra
     * (-61) arrives in data, and both the found and finished events go to the first search's
     * callback.
     */
    @Test
    public void searchReportsStartFoundDevicesAndStop() {
        grant(Manifest.permission.BLUETOOTH_SCAN);
        bt.searchBT(callback("scan"));
        assertTrue(adapter.isDiscovering());
        HostExample.broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        HostExample.broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, peer).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -61));
        bt.searchBT(callback("again"));
        HostExample.broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("[scan {\"msg\":\"开始搜索\",\"success\":true},"
                + " scan {\"data\":{\"address\":\"" + PEER + "\",\"name\":\"Printer\",\"rssi\":-61},\"msg\":\"发现蓝牙设备\",\"success\":true},"
                + " again {\"msg\":\"正在扫描，请勿重复开始扫描\",\"success\":false}, scan {\"msg\":\"停止搜索\",\"success\":true}]",
                HostExample.replies.toString());
        bt.stopSearch();
        assertFalse(adapter.isDiscovering());
    }

    /**
     * Without BLUETOOTH_SCAN, the reply carries errorCode 1 and the missing permission. With the
     * adapter off, the reply is a failure, and the following assertion shows the adapter is
     * enabled afterwards.
     */
    @Test
    public void searchFailsWithoutPermissionOrWithTheAdapterOff() {
        bt.searchBT(callback("noPermission"));
        assertFalse(adapter.isDiscovering());
        shadowOf(adapter).setEnabled(false);
        bt.searchBT(callback("off"));
        assertTrue(adapter.isEnabled());
        assertEquals("[noPermission {\"data\":{\"errorCode\":1,\"errorMsg\":\"lack of permission android.permission.BLUETOOTH_SCAN\"},"
                + "\"msg\":\"搜索失败\",\"success\":false}, off {\"msg\":\"扫描失败，请先开启蓝牙\",\"success\":false}]",
                HostExample.replies.toString());
    }

    /**
     * setCreatedBond(true) lets the shadow's createBond succeed. The BONDING and BONDED broadcasts
     * each produce a pair reply. A second bond attempt is refused because the device is bonded.
     * The BOND_NONE broadcast after removeBond reaches removeBond's callback with the same message
     * as a failed pairing.
     */
    @Test
    public void pairAndRemoveBondReportTheBondBroadcasts() {
        shadowOf(peer).setCreatedBond(true);
        bt.pairBT(JSON.parseObject("{\"mac\":\"" + PEER + "\"}"), callback("pair"));
        HostExample.bondChanged(activity, peer, BluetoothDevice.BOND_BONDING);
        HostExample.bondChanged(activity, peer, BluetoothDevice.BOND_BONDED);
        assertEquals(BluetoothDevice.BOND_BONDED, peer.getBondState());
        bt.createBond(JSON.parseObject("{\"mac\":\"" + PEER + "\"}"), callback("again"));
        bt.removeBond(JSON.parseObject("{\"mac\":\"" + PEER + "\"}"), callback("remove"));
        assertEquals(BluetoothDevice.BOND_NONE, peer.getBondState());
        HostExample.bondChanged(activity, peer, BluetoothDevice.BOND_NONE);
        assertEquals("[pair {\"msg\":\"配对中\",\"success\":true}, pair {\"msg\":\"成功配对\",\"success\":true},"
                + " again {\"msg\":\"该蓝牙设备已成功配对!\",\"success\":false}, remove {\"msg\":\"配对失败\",\"success\":false}]",
                HostExample.replies.toString());
    }

    /**
     * The three bond calls check their options before acting: null options, an empty mac, and
     * removeBond on a device that is not bonded.
     */
    @Test
    public void bondCallsCheckTheirOptions() {
        bt.pairBT(null, callback("null"));
        bt.createBond(JSON.parseObject("{\"mac\":\"\"}"), callback("empty"));
        bt.removeBond(JSON.parseObject("{\"mac\":\"" + PEER + "\"}"), callback("unbonded"));
        assertEquals("[null {\"msg\":\"options参数错误!\",\"success\":false}, empty {\"msg\":\"蓝牙mac不能为空!\",\"success\":false},"
                + " unbonded {\"msg\":\"该蓝牙设备未成功配对!\",\"success\":false}]", HostExample.replies.toString());
    }

    /**
     * STATE_TURNING_ON produces no reply, so OFF, ON and the A2DP connection give exactly three
     * lines. The OFF broadcast after unregistering must add nothing.
     */
    @Test
    public void globalListenerHearsTheAdapterAndA2dp() {
        bt.registerGlobeEventListener(callback("globe"));
        HostExample.stateChanged(activity, BluetoothAdapter.STATE_OFF);
        HostExample.stateChanged(activity, BluetoothAdapter.STATE_TURNING_ON);
        HostExample.stateChanged(activity, BluetoothAdapter.STATE_ON);
        HostExample.broadcast(activity, new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, peer).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        bt.unregisterGlobeEventListener();
        HostExample.stateChanged(activity, BluetoothAdapter.STATE_OFF);
        assertEquals("[globe {\"msg\":\"蓝牙已关闭\",\"success\":true}, globe {\"msg\":\"蓝牙已打开\",\"success\":true},"
                + " globe {\"msg\":\"A2dp已连接\",\"success\":true}]", HostExample.replies.toString());
    }

    /**
     * The proxy lists the peer, and the adapter reports A2DP connected. Per the assertions, a
     * lowercase MAC and a MAC written with '/' separators are both accepted by connectA2dp and
     * disconnectA2dp.
     */
    @Test
    public void a2dpCallsUseTheProfileProxy() {
        BluetoothA2dp a2dp = HostExample.a2dpProxy();
        shadowOf(a2dp).addDevice(peer, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        assertTrue(reply(bt.isA2dpConnected()).contains("当前A2DP已连接"));
        bt.listA2dpBT(callback("list"));
        bt.connectA2dp(JSON.parseObject("{\"MACAddress\":\"" + PEER.toLowerCase() + "\"}"), callback("connect"));
        bt.disconnectA2dp(JSON.parseObject("{\"MACAddress\":\"" + PEER.replace(':', '/') + "\"}"), callback("disconnect"));
        assertEquals("[list {\"data\":[{\"address\":\"" + PEER + "\",\"name\":\"Printer\",\"rssi\":0}],\"msg\":\"已连接列表\",\"success\":true},"
                + " connect {\"msg\":\"调用连接成功！\",\"success\":true}, disconnect {\"msg\":\"断开连接成功！\",\"success\":true}]",
                HostExample.replies.toString());
    }

    /**
     * Before any proxy is set, connectA2dp reports that the A2DP service is not connected. With a
     * proxy set, a four-part MAC is rejected as malformed and options without MACAddress as empty.
     */
    @Test
    public void a2dpCallsRefuseBadInput() {
        bt.connectA2dp(null, callback("noProxy"));
        assertTrue(reply(bt.isA2dpConnected()).contains("当前A2DP未连接"));
        HostExample.a2dpProxy();
        BTManager.getInstance().destroy();
        bt.connectA2dp(JSON.parseObject("{\"MACAddress\":\"00:11:22:33\"}"), callback("short"));
        bt.disconnectA2dp(JSON.parseObject("{\"uuid\":\"1101\"}"), callback("noMac"));
        assertEquals("[noProxy {\"msg\":\"当前未连接A2DP服务，请稍后再试!\",\"success\":false},"
                + " short {\"msg\":\"蓝牙MAC地址不正确！\",\"success\":false}, noMac {\"msg\":\"蓝牙MAC地址不能为空！\",\"success\":false}]",
                HostExample.replies.toString());
    }

    /**
     * The await ensures the server thread is listening before anything else. A send before any
     * peer connects fails. Incoming "hi" arrives as text, hex 6869 and base64 "aGk=". Each format
     * is then sent and checked byte for byte at the peer. An odd digit count ("A1B") is refused, a
     * second stopServer reports that no server is running, and so does a send after stopping.
     */
    @Test
    public void serverReceivesAndSends() throws Exception {
        bt.startServer(JSON.parseObject("{\"uuid\":\"1101\",\"bufferSize\":16}"), callback("server"), callback("databack"));
        await("server {\"msg\":\"开起服务成功\"");
        bt.sendServerData(JSON.parseObject(FORMATS[0]), callback("early"));
        assertTrue(await("early ").contains("\"msg\":\"发送失败！请重新连接！\",\"success\":false"));
        BluetoothSocket client = HostExample.peerConnectsToServer(peer);
        await("server {\"msg\":\"连接成功\"");
        HostExample.feed(client, "hi".getBytes());
        assertEquals("databack {\"data\":{\"string\":\"hi\",\"hexStr\":\"6869\",\"value\":\"aGk=\"},\"msg\":\"收到数据！\",\"success\":true}",
                await("databack "));
        for (int i = 0; i < FORMATS.length; i++) {
            bt.sendServerData(JSON.parseObject(FORMATS[i]), callback("send"));
            assertEquals("send {\"msg\":\"发送成功！\",\"success\":true}", await("send "));
            assertEquals(FORMAT_BYTES[i], HostExample.drain(client));
        }
        bt.sendServerData(JSON.parseObject("{\"hexStr\":\"A1B\"}"), callback("odd"));
        bt.stopServer(callback("stop"));
        bt.stopServer(callback("stopped"));
        bt.sendServerData(JSON.parseObject(FORMATS[0]), callback("none"));
        assertTrue(HostExample.replies.toString().endsWith("odd {\"msg\":\"16进制字符串错误\",\"success\":false},"
                + " stop {\"msg\":\"停止服务成功\",\"success\":true}, stopped {\"msg\":\"未开启服务\",\"success\":false},"
                + " none {\"msg\":\"未开启服务\",\"success\":false}]"));
    }

    /**
     * The short uuid "ffe0" is accepted. Disconnecting with the lowercase form of the MAC still
     * removes the connection, leaving BTManager with none.
     */
    @Test
    public void connectAndDisconnect() throws Exception {
        bt.connect(JSON.parseObject("{\"MACAddress\":\"" + PEER + "\",\"uuid\":\"ffe0\"}"), callback("connect"), callback("received"));
        assertTrue(await("connect ").contains("连接成功"));
        assertTrue(BTManager.getInstance().getFirstConnection().isConnected());
        bt.disconnect(JSON.parseObject("{\"MACAddress\":\"" + PEER.toLowerCase() + "\",\"uuid\":\"ffe0\"}"), callback("disconnect"));
        assertNull(BTManager.getInstance().getFirstConnection());
    }

    /**
     * The socket is set to throw "refused" on connect, and that message comes back as the
     * failure's data. A MAC written with dashes is rejected before any connection is tried.
     */
    @Test
    public void connectFailsWhenTheSocketDoes() throws Exception {
        BluetoothSocket peerSocket = peer.createRfcommSocketToServiceRecord(null);
        shadowOf(peerSocket).setConnectException(new IOException("refused"));
        peerSocket.close();
        bt.connect(JSON.parseObject("{\"MACAddress\":\"" + PEER + "\",\"uuid\":\"0000FFE0-0000-1000-8000-00805F9B34FB\"}"),
                callback("connect"), callback("received"));
        assertEquals("connect {\"data\":\"refused\",\"msg\":\"连接失败！\",\"success\":false}", await("connect "));
        bt.connect(JSON.parseObject("{\"MACAddress\":\"00-11-22-33-44-55\"}"), callback("dashes"), callback("received"));
        assertEquals("dashes {\"msg\":\"蓝牙MAC地址不正确！\",\"success\":false}", await("dashes "));
    }

    /**
     * isConnected follows the link. checkConnect with only the mac succeeds, while the same mac
     * with a full 128-bit uuid reports failure.
     */
    @Test
    public void isConnectedAndCheckConnectFollowTheConnection() throws Exception {
        assertTrue(reply(bt.isConnected()).contains("\"success\":false"));
        connect();
        assertTrue(reply(bt.isConnected()).contains("\"success\":true"));
        bt.checkConnect(JSON.parseObject("{\"mac\":\"" + PEER + "\"}"), callback("check"));
        bt.checkConnect(JSON.parseObject("{\"mac\":\"" + PEER + "\",\"uuid\":\"0000ffe0-0000-1000-8000-00805f9b34fb\"}"), callback("otherUuid"));
        assertEquals("check {\"msg\":\"当前socket连接可用！\",\"success\":true}", await("check "));
        assertTrue(await("otherUuid ").contains("\"success\":false"));
    }

    /**
     * Before a connection exists, resetReceivedCallback reports that there is none. Bytes 0x48
     * 0x69 arrive as "Hi", hex 4869 and base64 "SGk=". A newly registered callback takes the next
     * bytes. After unregistering, the sleep gives any late reply time to arrive before checking
     * that none did.
     */
    @Test
    public void receivedBytesReachTheRegisteredCallback() throws Exception {
        assertTrue(reply(bt.resetReceivedCallback(callback("early"))).contains("当前无可用连接"));
        BluetoothSocket peerSocket = connect();
        HostExample.feed(peerSocket, new byte[]{0x48, 0x69});
        assertEquals("received {\"data\":{\"string\":\"Hi\",\"hexStr\":\"4869\",\"value\":\"SGk=\"},\"msg\":\"读取成功！\",\"success\":true}",
                await("received "));
        bt.registerReceivedCallback(callback("second"));
        HostExample.feed(peerSocket, new byte[]{0x01});
        assertTrue(await("second ").contains("\"hexStr\":\"01\""));
        bt.unRegisterReceivedCallback();
        HostExample.feed(peerSocket, new byte[]{0x02});
        Thread.sleep(100);
        assertNoReply("second ");
    }

    /**
     * A null status callback is refused. Closing the peer's feeder ends the module's input, which
     * brings ACTION_ACL_DISCONNECTED after ACTION_ACL_CONNECTED and leaves a connection that is no
     * longer connected. disconnectAll then removes it without any status reply, because the
     * callback was unregistered first.
     */
    @Test
    public void connectionStateChangesReachTheStatusCallback() throws Exception {
        assertTrue(reply(bt.setConnectStatusChangeCallback(null)).contains("\"success\":false"));
        bt.registerConnectStatusChangeCallback(callback("status"));
        BluetoothSocket peerSocket = connect();
        shadowOf(peerSocket).getInputStreamFeeder().close();
        assertEquals("status {\"msg\":\"ACTION_ACL_CONNECTED\",\"success\":true}", await("status "));
        assertEquals("status {\"msg\":\"ACTION_ACL_DISCONNECTED\",\"success\":true}", await("status "));
        assertFalse(BTManager.getInstance().getFirstConnection().isConnected());
        bt.unRegisterConnectStatusChangeCallback();
        bt.disconnectAll(callback("all"));
        assertNull(BTManager.getInstance().getFirstConnection());
        assertNoReply("status ");
    }

    /**
     * The same five encodings as the server test, sent over the client connection with the peer's
     * mac in each options object.
     */
    @Test
    public void sendDataInEachFormatReachesThePeer() throws Exception {
        BluetoothSocket peerSocket = connect();
        for (int i = 0; i < FORMATS.length; i++) {
            com.alibaba.fastjson.JSONObject options = JSON.parseObject(FORMATS[i]);
            options.put("mac", PEER);
            bt.sendData(options, callback("send"));
            assertEquals("send {\"msg\":\"发送成功！\",\"success\":true}", await("send "));
            assertEquals(FORMAT_BYTES[i], HostExample.drain(peerSocket));
        }
    }

    /**
     * A send before connecting reports the socket closed. After connecting, invalid hex, an empty
     * bytes array and a missing mac are each refused with their own message.
     */
    @Test
    public void sendDataRefusesBadInput() throws Exception {
        bt.sendData(JSON.parseObject("{\"mac\":\"" + PEER + "\",\"utf8\":\"x\"}"), callback("notConnected"));
        connect();
        bt.sendData(JSON.parseObject("{\"mac\":\"" + PEER + "\",\"hexStr\":\"ZZ\"}"), callback("badHex"));
        bt.sendData(JSON.parseObject("{\"mac\":\"" + PEER + "\",\"bytes\":[]}"), callback("nothing"));
        bt.sendData(JSON.parseObject("{\"utf8\":\"x\"}"), callback("noMac"));
        assertEquals("[notConnected {\"msg\":\"当前socket连接已关闭，请重新连接！\",\"success\":false},"
                + " badHex {\"msg\":\"16进制字符串错误\",\"success\":false},"
                + " nothing {\"msg\":\"未发送有效数据，请至少填写一种有效格式\",\"success\":false},"
                + " noMac {\"msg\":\"蓝牙MAC地址不能为空！\",\"success\":false}]", HostExample.replies.toString());
    }

    /**
     * The shortcut senders take no mac and write to the connection just opened, refusing with
     * "please connect" before one exists. Short values 1, 2 and 255 reach the peer as bytes 01 02
     * FF. Invalid hex and an empty array are refused.
     */
    @Test
    public void sendShortcutsWriteToTheLastConnection() throws Exception {
        bt.sendUtf8Str("x", callback("first"));
        BluetoothSocket peerSocket = connect();
        bt.sendBytes(new short[]{1, 2, 255}, callback("send"));
        assertEquals("0102FF", HostExample.drain(peerSocket));
        bt.sendHexStr("a1b2", callback("send"));
        assertEquals("A1B2", HostExample.drain(peerSocket));
        bt.sendUtf8Str("好", callback("send"));
        assertEquals("E5A5BD", HostExample.drain(peerSocket));
        bt.sendGBKStr("好", callback("send"));
        assertEquals("BAC3", HostExample.drain(peerSocket));
        bt.sendAscallStr("ok", callback("send"));
        assertEquals("6F6B", HostExample.drain(peerSocket));
        bt.sendHexStr("XY", callback("badHex"));
        bt.sendBytes(new short[0], callback("empty"));
        assertTrue(HostExample.replies.toString().startsWith("[first {\"msg\":\"请先连接！\",\"success\":false}"));
        assertTrue(HostExample.replies.toString().endsWith("send {\"msg\":\"发送成功！\",\"success\":true},"
                + " badHex {\"msg\":\"16进制字符串错误\",\"success\":false}, empty {\"msg\":\"数据不能为空！\",\"success\":false}]"));
    }
}
