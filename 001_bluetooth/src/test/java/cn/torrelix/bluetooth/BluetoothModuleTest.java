package cn.torrelix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import cn.wandersnail.bluetooth.BTManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Each job through BluetoothModule as the host joins it, then the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    private static final String CONNECT = "[\"openBT\"]\n[\"connect\", {\"MACAddress\":\"AA:BB:CC:DD:EE:01\"}]\n";
    private static final String CONNECTED = "openBT#0 invoke {\"success\":true,\"msg\":\"蓝牙打开操作已执行\"}\n"
            + "connect#0 invoke {\"success\":true,\"msg\":\"连接成功！\"}\n";
    private final ExampleHost host = new ExampleHost();

    /**
     * BTManager lives for the process while Robolectric makes a new Application for each test.
     */
    @Before
    public void newManager() throws Exception {
        Field instance = BTManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void adapter() throws Exception {
        assertEquals("""
                isSupport#0 invoke {"success":true,"msg":"支持蓝牙！"}
                isOpen#0 invoke {"success":false,"msg":"蓝牙未打开"}
                openBT#0 invoke {"success":true,"msg":"蓝牙打开操作已执行"}
                isOpen#0 invoke {"success":true,"msg":"蓝牙已打开"}
                openBT#0 invoke {"success":true,"msg":"蓝牙已是打开状态"}
                closeBT#0 invoke {"success":true,"msg":"蓝牙关闭操作已执行"}
                isOpen#0 invoke {"success":false,"msg":"蓝牙未打开"}
                """, host.run("""
                ["isSupport"]
                ["isOpen"]
                ["openBT"]
                ["isOpen"]
                ["openBT"]
                ["closeBT"]
                ["isOpen"]
                """));
    }

    @Test
    public void permissionGranted() throws Exception {
        assertEquals("""
                hasPermission#0 invoke {"success":true,"msg":"已经获得权限！"}
                hasPermission#0 invoke {"success":true,"msg":"已有权限！"}
                """, host.run("""
                ["hasPermission"]
                ["user.permissions", true]
                ["hasPermission"]
                """));
    }

    @Test
    public void permissionRefused() throws Exception {
        assertEquals("""
                hasPermission#0 invoke {"success":false,"msg":"权限被拒绝！"}
                hasPermission#0 invoke {"success":false,"msg":"权限被拒绝！"}
                hasPermission#0 invoke {"success":false,"msg":"权限被拒绝！"}
                """, host.run("""
                ["hasPermission"]
                ["user.permissions", false]
                ["hasPermission"]
                ["user.permissions", []]
                ["hasPermission"]
                ["user.permissions", [true, false, true, true, true]]
                ["user.permissions", true]
                """));
    }

    @Test
    public void discovery() throws Exception {
        assertEquals("""
                searchBT#0 invoke {"success":false,"msg":"扫描失败，请先开启蓝牙"}
                searchBT#0 invoke {"success":false,"msg":"正在扫描，请勿重复开始扫描"}
                searchBT#0 invokeAndKeepAlive {"success":true,"msg":"开始搜索"}
                searchBT#0 invokeAndKeepAlive {"success":true,"msg":"发现蓝牙设备","data":{"name":"P1","address":"AA:BB:CC:DD:EE:01","rssi":-40}}
                searchBT#0 invoke {"success":true,"msg":"停止搜索"}
                """, host.run("""
                ["searchBT"]
                ["searchBT"]
                ["searchBT"]
                ["device.broadcast", "android.bluetooth.adapter.action.DISCOVERY_STARTED"]
                ["device.broadcast", "android.bluetooth.device.action.FOUND", {"device":"AA:BB:CC:DD:EE:01","name":"P1","rssi":-40}]
                ["device.broadcast", "android.bluetooth.adapter.action.DISCOVERY_FINISHED"]
                """));
        assertEquals("", host.run("""
                ["searchBT"]
                ["stopSearch"]
                ["device.broadcast", "android.bluetooth.device.action.FOUND", {"device":"AA:BB:CC:DD:EE:02","rssi":-50}]
                """));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        newManager();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("""
                searchBT#0 invoke {"success":false,"msg":"初始化蓝牙设备失败"}
                """, host.run("""
                ["searchBT"]
                """));
    }

    @Test
    public void bondedList() throws Exception {
        String out = host.run("""
                ["listBondedBT"]
                ["device.bonded", "AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"]
                ["device.broadcast", "android.bluetooth.device.action.FOUND", {"device":"AA:BB:CC:DD:EE:01","name":"P1"}]
                ["openBT"]
                ["listBondedBT"]
                """);
        assertTrue(out, out.startsWith("listBondedBT#0 invoke {\"success\":false,\"msg\":\"请先打开蓝牙\"}\n"));
        assertTrue(out, out.contains("{\"name\":\"P1\",\"address\":\"AA:BB:CC:DD:EE:01\",\"rssi\":0}"));
        assertTrue(out, out.contains("{\"address\":\"AA:BB:CC:DD:EE:02\",\"rssi\":0}"));
    }

    @Test
    public void pairing() throws Exception {
        assertEquals("""
                removeBond#0 invoke {"success":false,"msg":"该蓝牙设备未成功配对!"}
                createBond#0 invokeAndKeepAlive {"success":true,"msg":"配对中"}
                createBond#0 invokeAndKeepAlive {"success":true,"msg":"成功配对"}
                pairBT#0 invoke {"success":false,"msg":"该蓝牙设备已成功配对!"}
                removeBond#0 invokeAndKeepAlive {"success":true,"msg":"取消配对成功"}
                pairBT#0 invokeAndKeepAlive {"success":true,"msg":"配对中"}
                pairBT#0 invokeAndKeepAlive {"success":false,"msg":"配对失败"}
                """, host.run("""
                ["openBT"]
                ["removeBond", {"mac":"AA:BB:CC:DD:EE:01"}]
                ["createBond", {"mac":"AA:BB:CC:DD:EE:01"}]
                ["device.broadcast", "android.bluetooth.device.action.BOND_STATE_CHANGED", {"device":"AA:BB:CC:DD:EE:01","bondState":11}]
                ["device.broadcast", "android.bluetooth.device.action.BOND_STATE_CHANGED", {"device":"AA:BB:CC:DD:EE:01","bondState":12}]
                ["pairBT", {"mac":"AA:BB:CC:DD:EE:01"}]
                ["removeBond", {"mac":"AA:BB:CC:DD:EE:01"}]
                ["device.broadcast", "android.bluetooth.device.action.BOND_STATE_CHANGED", {"device":"AA:BB:CC:DD:EE:01","bondState":10}]
                ["pairBT", {"mac":"AA:BB:CC:DD:EE:02"}]
                ["device.broadcast", "android.bluetooth.device.action.BOND_STATE_CHANGED", {"device":"AA:BB:CC:DD:EE:02","bondState":11}]
                ["device.broadcast", "android.bluetooth.device.action.BOND_STATE_CHANGED", {"device":"AA:BB:CC:DD:EE:02","bondState":10}]
                """).replace("openBT#0 invoke {\"success\":true,\"msg\":\"蓝牙打开操作已执行\"}\n", ""));
        // another page's module gets the events of its own request
        assertEquals("""
                createBond#0 invokeAndKeepAlive {"success":true,"msg":"配对中"}
                """, new ExampleHost().run("""
                ["createBond", {"mac":"AA:BB:CC:DD:EE:03"}]
                ["device.broadcast", "android.bluetooth.device.action.BOND_STATE_CHANGED", {"device":"AA:BB:CC:DD:EE:03","bondState":11}]
                """));
    }

    @Test
    public void connections() throws Exception {
        assertEquals(CONNECTED + """
                registerConnectStatusChangeCallback#0 invokeAndKeepAlive {"success":true,"msg":"ACTION_ACL_CONNECTED"}
                checkConnect#0 invoke {"success":true,"msg":"当前socket连接可用！"}
                isConnected return {"success":true,"msg":"当前socket连接可用！"}
                disconnect#0 invoke {"success":true,"msg":"已断开连接！"}
                registerConnectStatusChangeCallback#0 invokeAndKeepAlive {"success":true,"msg":"ACTION_ACL_DISCONNECTED"}
                checkConnect#0 invoke {"success":false,"msg":"当前socket连接已关闭，请重新连接！"}
                isConnected return {"success":false,"msg":"当前socket连接已关闭，请重新连接！"}
                disconnectAll#0 invoke {"success":true,"msg":"断开所有连接成功"}
                """, host.run("""
                ["registerConnectStatusChangeCallback"]
                """ + CONNECT + """
                ["checkConnect", {"mac":"AA:BB:CC:DD:EE:01","uuid":"00001101-0000-1000-8000-00805F9B34FB"}]
                ["isConnected"]
                ["disconnect", {"MACAddress":"AA:BB:CC:DD:EE:01"}]
                ["checkConnect", {"mac":"AA:BB:CC:DD:EE:01"}]
                ["isConnected"]
                ["disconnectAll"]
                """));
    }

    @Test
    public void macPattern() throws Exception {
        assertEquals("""
                checkConnect#0 invoke {"success":false,"msg":"当前socket连接已关闭，请重新连接！"}
                checkConnect#0 invoke {"success":false,"msg":"当前socket连接已关闭，请重新连接！"}
                checkConnect#0 invoke {"success":false,"msg":"蓝牙MAC地址不正确！"}
                checkConnect#0 invoke {"success":false,"msg":"蓝牙MAC地址不正确！"}
                checkConnect#0 invoke {"success":false,"msg":"蓝牙MAC地址不能为空！"}
                connect#0 invoke {"success":false,"msg":"创建连接失败，请检查参数！"}
                """, host.run("""
                ["checkConnect", {"mac":"AA:BB:CC:DD:EE:FF"}]
                ["checkConnect", {"mac":"aa bb/cc:dd ee:ff"}]
                ["checkConnect", {"mac":"AABBCCDDEEFF"}]
                ["checkConnect", {"mac":"AA-BB-CC-DD-EE-FF"}]
                ["checkConnect", {"mac":""}]
                ["connect", {"MACAddress":"aa bb/cc:dd ee:ff"}]
                """));
    }

    @Test
    public void connectionStatus() throws Exception {
        assertEquals("""
                setConnectStatusChangeCallback return {"success":true,"msg":"重置回调成功！"}
                """ + CONNECTED + """
                setConnectStatusChangeCallback#0 invokeAndKeepAlive {"success":true,"msg":"ACTION_ACL_CONNECTED"}
                createBond#0 invokeAndKeepAlive {"success":true,"msg":"配对中"}
                createBond#0 invokeAndKeepAlive {"success":true,"msg":"配对中"}
                createBond#0 invokeAndKeepAlive {"success":true,"msg":"成功配对"}
                createBond#0 invokeAndKeepAlive {"success":true,"msg":"成功配对"}
                """, host.run("""
                ["setConnectStatusChangeCallback"]
                """ + CONNECT + """
                ["createBond", {"mac":"AA:BB:CC:DD:EE:01"}]
                ["device.broadcast", "android.bluetooth.device.action.BOND_STATE_CHANGED", {"device":"AA:BB:CC:DD:EE:01","bondState":11}]
                ["device.broadcast", "android.bluetooth.device.action.BOND_STATE_CHANGED", {"device":"AA:BB:CC:DD:EE:01","bondState":12}]
                """));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")
                .createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().close();
        assertEquals("""
                registerConnectStatusChangeCallback#0 invokeAndKeepAlive {"success":true,"msg":"ACTION_ACL_DISCONNECTED"}
                """, host.run("""
                ["registerConnectStatusChangeCallback"]
                """));
        assertEquals("", host.run("""
                ["unRegisterConnectStatusChangeCallback"]
                ["disconnect", {"MACAddress":"AA:BB:CC:DD:EE:01"}]
                """).replace("disconnect#0 invoke {\"success\":true,\"msg\":\"已断开连接！\"}\n", ""));
    }

    @Test
    public void sendToNamedConnection() throws Exception {
        assertEquals(CONNECTED + """
                sendData#0 invoke {"success":true,"msg":"发送成功！"}
                sendData#0 invoke {"success":true,"msg":"发送成功！"}
                sendData#0 invoke {"success":true,"msg":"发送成功！"}
                sendData#0 invoke {"success":true,"msg":"发送成功！"}
                sendData#0 invoke {"success":true,"msg":"发送成功！"}
                sendData#0 invoke {"success":false,"msg":"16进制字符串错误"}
                sendData#0 invoke {"success":false,"msg":"16进制字符串错误"}
                sendData#0 invoke {"success":false,"msg":"未发送有效数据，请至少填写一种有效格式"}
                device.received 1B402CFF000A0BC3A9C4E341
                """, host.run(CONNECT + """
                ["sendData", {"mac":"AA:BB:CC:DD:EE:01","bytes":[27,64,300,-1,256],"hexStr":"99","utf8":"x"}]
                ["sendData", {"mac":"AA:BB:CC:DD:EE:01","bytes":[],"hexStr":"0a 0B","utf8":"x"}]
                ["sendData", {"mac":"AA:BB:CC:DD:EE:01","utf8":"é","gbk":"x"}]
                ["sendData", {"mac":"AA:BB:CC:DD:EE:01","gbk":"你","ascii":"x"}]
                ["sendData", {"mac":"AA:BB:CC:DD:EE:01","ascii":"A"}]
                ["sendData", {"mac":"AA:BB:CC:DD:EE:01","hexStr":"1B4"}]
                ["sendData", {"mac":"AA:BB:CC:DD:EE:01","hexStr":"1G"}]
                ["sendData", {"mac":"AA:BB:CC:DD:EE:01"}]
                ["device.received"]
                """));
    }

    @Test
    public void sendToLastConnection() throws Exception {
        assertEquals("""
                sendUtf8Str#0 invoke {"success":false,"msg":"请先连接！"}
                sendBytes#0 invoke {"success":false,"msg":"请先连接！"}
                sendData#0 invoke {"success":false,"msg":"当前socket连接已关闭，请重新连接！"}
                """ + CONNECTED + """
                sendUtf8Str#0 invoke {"success":true,"msg":"发送成功！"}
                sendHexStr#0 invoke {"success":true,"msg":"发送成功！"}
                sendHexStr#0 invoke {"success":false,"msg":"16进制字符串错误"}
                sendGBKStr#0 invoke {"success":true,"msg":"发送成功！"}
                sendAscallStr#0 invoke {"success":true,"msg":"发送成功！"}
                sendBytes#0 invoke {"success":true,"msg":"发送成功！"}
                device.received 68690D0AC4E33F2C01
                """, host.run("""
                ["sendUtf8Str", "hi"]
                ["sendBytes", [1]]
                ["sendData", {"mac":"AA:BB:CC:DD:EE:01","utf8":"x"}]
                """ + CONNECT + """
                ["sendUtf8Str", "hi"]
                ["sendHexStr", "0D0A"]
                ["sendHexStr", "0D0"]
                ["sendGBKStr", "你"]
                ["sendAscallStr", "é"]
                ["sendBytes", [300, 1]]
                ["device.received"]
                """));
    }

    @Test
    public void receive() throws Exception {
        assertEquals("""
                resetReceivedCallback return {"success":false,"msg":"当前无可用连接，请确保是否已连接！"}
                """ + CONNECTED + """
                connect#1 invokeAndKeepAlive {"success":true,"msg":"读取成功！","data":{"string":"OK","hexStr":"4F4B","value":"T0s="}}
                resetReceivedCallback return {"success":true,"msg":"重置回调成功！"}
                resetReceivedCallback#0 invokeAndKeepAlive {"success":true,"msg":"读取成功！","data":{"string":"\\u0001A","hexStr":"0141","value":"AUE="}}
                registerReceivedCallback#0 invokeAndKeepAlive {"success":true,"msg":"读取成功！","data":{"string":"A","hexStr":"41","value":"QQ=="}}
                """, host.run("""
                ["resetReceivedCallback"]
                """ + CONNECT + """
                ["device.reply", "4F4B"]
                ["resetReceivedCallback"]
                ["device.reply", "0141"]
                ["registerReceivedCallback"]
                ["device.reply", "41"]
                ["unRegisterReceivedCallback"]
                ["device.reply", "42"]
                """));
    }
}
