/*
 * Exposes classic Bluetooth to uni-app JavaScript: switching the adapter on and off, checking
 * permissions, discovering devices, bonding, opening socket connections and sending bytes, with
 * every answer wrapped in a Result and passed to a UniJSCallback. Most entry points first call
 * initAdapter, which initializes the shared BTManager singleton once and registers a bond-state
 * receiver. Asynchronous events return through the interfaces this class implements. Discovery
 * events go to scanback, bond events (from the receiver and from onConnectionStateChanged) go to
 * bondback, link changes go to connectStatusChangeCallback, and incoming data goes to callback.
 * Each new request overwrites the matching field, so only the latest caller of each kind receives
 * events. The connection must be made with connect first: sendData looks it up by MAC and UUID,
 * while the sendXxx methods write to BTManager's last connection.
 */
package cn.torrelix.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cn.torrelix.bluetooth.model.ExtendedBluetoothDevice;
import cn.torrelix.bluetooth.model.Result;
import cn.wandersnail.bluetooth.BTManager;
import cn.wandersnail.bluetooth.ConnectCallback;
import cn.wandersnail.bluetooth.Connection;
import cn.wandersnail.bluetooth.DiscoveryListener;
import cn.wandersnail.bluetooth.EventObserver;
import cn.wandersnail.bluetooth.UUIDWrapper;
import cn.wandersnail.bluetooth.WriteCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 蓝牙接口
 */
public class BluetoothModule extends UniModule implements DiscoveryListener, EventObserver, BondCallback {
    /**
     * Log tag for the discovery and connection-state trace lines below.
     */
    String TAG = "TORRELIX_BLUETOOTH_PRINT";
    /**
     * Holds the hasPermission caller until onRequestPermissionsResult answers request 1029. It is
     * then cleared, so each request gets exactly one reply.
     */
    private UniJSCallback permissionCallback;
    /**
     * Receives incoming data in onRead. It is set by a successful connect (its databack), by
     * resetReceivedCallback and by registerReceivedCallback. Every connection created here reports
     * to this one field.
     */
    private UniJSCallback callback;
    /**
     * Latest caller of createBond, pairBT or removeBond. It is invoked with invokeAndKeepAlive so
     * the same JS callback can see several bond stages, for example "配对中" followed by "成功配对".
     */
    private UniJSCallback bondback;
    /**
     * Caller of the running discovery. It is kept alive for the start and found-device events, and
     * released and cleared on stop or error.
     */
    private UniJSCallback scanback;
    private UniJSCallback connectStatusChangeCallback = null;//蓝牙连接状态变化回调
    private DecimalFormat format = new DecimalFormat("0.00");

    /**
     * Receives bond broadcasts and forwards them to a BondCallback held through a SoftReference,
     * so this receiver does not keep the module strongly reachable. Every dispatch re-reads get()
     * and drops the event if the reference has been cleared.
     */
    private static class MyBtReceiver extends BroadcastReceiver {
        private SoftReference<BondCallback> callbackSoftReference;

        public MyBtReceiver(BondCallback callback) {
            callbackSoftReference = new SoftReference<>(callback);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond states map to callbacks: BOND_BONDING to startBond, BOND_BONDED to
                // BondSuccess, BOND_NONE to BondFailed, or to BondRemoved when it follows
                // BOND_BONDED, as after removeBond.
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    if (device != null) {
                        // A missing extra yields -1, which matches none of the branches below, so
                        // the broadcast is ignored.
                        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                        if (state == BluetoothDevice.BOND_BONDING) {
                            if (callbackSoftReference.get() != null) {
                                callbackSoftReference.get().startBond(device);
                            }
                        } else if (state == BluetoothDevice.BOND_BONDED) {
                            if (callbackSoftReference.get() != null) {
                                callbackSoftReference.get().BondSuccess(device);
                            }
                        } else if (state == BluetoothDevice.BOND_NONE) {
                            if (callbackSoftReference.get() != null) {
                                // Falling to BOND_NONE from BOND_BONDED means an existing bond was
                                // removed. Any other path, such as from BOND_BONDING, means the
                                // pairing attempt failed.
                                if (intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1) == BluetoothDevice.BOND_BONDED) {
                                    callbackSoftReference.get().BondRemoved(device);
                                } else {
                                    callbackSoftReference.get().BondFailed(device);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so a single receiver serves every module instance. It is created only by the
     * initAdapter call that actually initializes BTManager, and the bond methods repoint its
     * reference to whichever module called them.
     */
    private static MyBtReceiver btReceiver;

    /**
     * Lazily sets up the singleton. It returns true only on the call that performs initialization
     * and false once BTManager reports it is initialized, so the receiver is registered once. Both
     * the manager and the receiver use the application context, so they outlive the calling
     * activity.
     */
    private boolean initAdapter() {
        synchronized (this) {
            if (BTManager.getInstance().isInitialized()) return false;
            BTManager.getInstance().initialize((Application) mUniSDKInstance.getContext().getApplicationContext());

            IntentFilter filter = new IntentFilter();
            // Register for broadcasts on bond state change
            btReceiver = new MyBtReceiver(this);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mUniSDKInstance.getContext().getApplicationContext().registerReceiver(btReceiver, filter);
            return true;
        }
    }

    @UniJSMethod(uiThread = true)
    @SuppressLint("MissingPermission")
    public void closeBT(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        // The null check short-circuits before disable(). disable() returning false means the
        // request could not be started; true only means it was accepted, not that the radio is
        // already off.
        if (BTManager.getInstance().getBluetoothAdapter() == null || !BTManager.getInstance().getBluetoothAdapter().disable()) {
            callback.invoke(new Result(false, "蓝牙关闭失败"));
        } else {
            callback.invoke(new Result(true, "蓝牙关闭操作已执行"));
        }
    }

    @UniJSMethod(uiThread = true)
    public void checkConnect(JSONObject param, UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result(false, "options参数错误！"));
            return;
        }
        // Unlike connect and disconnect, which read "MACAddress", this method reads the address
        // from the "mac" key.
        String mac = param.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result(false, "蓝牙MAC地址不能为空！"));
            return;
        } else {
            // Requires six two-digit hex groups, each separated by '/', a whitespace character or
            // ':'. For example, "00:11:22:aa:BB:cc" passes, as does the mixed form "00
            // 11:22/33:44:55". "001122334455" and "00-11-22-33-44-55" fail.
            if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
                callback.invoke(new Result(false, "蓝牙MAC地址不正确！"));
                return;
            }
        }
        String uuid = param.getString("uuid");
        // An empty uuid selects the library's default UUID. Otherwise the text is lowercased and
        // parsed with UUID.fromString, which throws IllegalArgumentException on malformed input.
        Connection connection = BTManager.getInstance().getConnection(mac, TextUtils.isEmpty(uuid) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uuid.toLowerCase())));
        // A connection counts as usable only if it exists, reports connected and has not been
        // released. sendData skips the released test.
        if (connection == null || !connection.isConnected() || connection.isReleased()) {
            callback.invoke(new Result(false, "当前socket连接已关闭，请重新连接！"));
        } else {
            callback.invoke(new Result(true, "当前socket连接可用！"));
        }
    }

    @UniJSMethod(uiThread = true)
    public void connect(JSONObject param, UniJSCallback callback, UniJSCallback databack) {
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result(false, "options参数错误！"));
            return;
        }
        String mac = param.getString("MACAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result(false, "蓝牙MAC地址不能为空！"));
            return;
        } else {
            if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
                callback.invoke(new Result(false, "蓝牙MAC地址不正确！"));
                return;
            }
        }
        String uuid = param.getString("uuid");
        // Passing this as the EventObserver routes the connection's reads and state changes to
        // onRead and onConnectionStateChanged below.
        Connection connection = BTManager.getInstance().createConnection(mac, TextUtils.isEmpty(uuid) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uuid.toLowerCase())), this);
        //创建连接
        if (connection == null) {
            callback.invoke(new Result(false, "创建连接失败，请检查参数！"));
            return;
        }
        connection.connect(new ConnectCallback() {
            @Override
            public void onSuccess() {
                // The data callback is replaced only on success, so a failed attempt leaves any
                // earlier receiver in place.
                BluetoothModule.this.callback = databack;
                callback.invoke(new Result(true, "连接成功！"));
            }

            @Override
            public void onFail(String mac, Throwable err) {
                // The failing MAC from the library is returned as the Result's data.
                callback.invoke(new Result(false, "连接失败！", mac));
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void createBond(JSONObject param, UniJSCallback callback) {
        if (callback == null) return;
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result(false, "options参数错误!"));
            return;
        }
        initAdapter();
        String mac = param.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result(false, "蓝牙mac不能为空!"));
            return;
        }
        // Pairing starts only from BOND_NONE. Any other state, including BOND_BONDING, gets the
        // "already paired" reply.
        if (BTManager.getInstance().getBondState(mac) == BluetoothDevice.BOND_NONE) {
            bondback = callback;
            // Points the shared static receiver at this instance so bond broadcasts reach the
            // bondback just stored.
            btReceiver.callbackSoftReference = new SoftReference<>(this);
            BTManager.getInstance().createBond(mac);
        } else {
            callback.invoke(new Result(false, "该蓝牙设备已成功配对!"));
        }
    }

    @UniJSMethod(uiThread = true)
    public void disconnect(JSONObject param, UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result(false, "options参数错误！"));
            return;
        }
        String mac = param.getString("MACAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result(false, "蓝牙MAC地址不能为空！"));
            return;
        } else {
            if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
                callback.invoke(new Result(false, "蓝牙MAC地址不正确！"));
                return;
            }
        }
        String uuid = param.getString("uuid");
        // Success is reported right after the release call, without any check that a matching
        // connection existed.
        BTManager.getInstance().releaseConnection(mac, TextUtils.isEmpty(uuid) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uuid.toLowerCase())));
        callback.invoke(new Result(true, "已断开连接！"));
    }

    @UniJSMethod(uiThread = true)
    public void disconnectAll(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        BTManager.getInstance().releaseAllConnections();
        callback.invoke(new Result(true, "断开所有连接成功"));
    }

    /**
     * 检查是否有相关权限
     */
    @UniJSMethod(uiThread = true)
    public void hasPermission(UniJSCallback callback) {
        if (callback == null) return;
        ArrayList<String> permissions = new ArrayList<>();
        // On API 31 and above only BLUETOOTH_SCAN is checked. If it is missing, the scan,
        // advertise and connect permissions plus both location permissions are requested together.
        // On API 23–30 each location permission is checked and added on its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//sdk 31
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//sdk 23 Android 6.0(M)
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            //系统版本低于6.0，默认有权限！
            callback.invoke(new Result(true, "系统版本低于6.0，默认有权限！"));
            return;
        }
        if (permissions.size() > 0) {
            permissionCallback = callback;
            // The context is cast to Activity to show the system dialog. The code 1029 must match
            // the one tested in onRequestPermissionsResult.
            ActivityCompat
                    .requestPermissions(
                            ((Activity) mUniSDKInstance.getContext()),
                            permissions.toArray(new String[0]),
                            1029);
        } else {
            // An empty list means nothing was missing, so the answer is immediate and
            // permissionCallback is left untouched.
            callback.invoke(new Result(true, "已有权限！"));
        }
    }


    /**
     * 判断当前socket是否可用
     */
    @UniJSMethod(uiThread = false)
    public Result isConnected() {
        // Tests that the first connection exists and is connected. As a uiThread=false method it
        // returns its Result to JS synchronously.
        Connection connection = BTManager.getInstance().getFirstConnection();
        // Only the first connection held by BTManager is tested; any others are not considered.
        if (connection != null && connection.isConnected()) {
            return new Result(true, "当前socket连接可用！");
        } else {
            return new Result(false, "当前socket连接已关闭，请重新连接！");
        }
    }


    /**
     * 判断蓝牙是否打开
     */
    @UniJSMethod(uiThread = true)
    public void isOpen(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        // Asks the library, not the adapter directly, whether the radio is on.
        if (BTManager.getInstance().isBluetoothOn()) {
            callback.invoke(new Result(true, "蓝牙已打开"));
        } else {
            callback.invoke(new Result(false, "蓝牙未打开"));
        }
    }

    /**
     * 判断设备是否支持蓝牙
     */
    @UniJSMethod(uiThread = true)
    public void isSupport(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        // A null adapter after initialization means the device has no Bluetooth hardware.
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result(false, "不支持蓝牙！"));
        } else {
            callback.invoke(new Result(true, "支持蓝牙！"));
        }
    }


    /**
     * 获取已配对列表
     */
    @UniJSMethod(uiThread = true)
    public void listBondedBT(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        // The bonded-device query needs the radio on, so a disabled adapter is answered like a
        // missing one.
        if (BTManager.getInstance().getBluetoothAdapter() == null || !BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
            callback.invoke(new Result(false, "请先打开蓝牙"));
            return;
        } else {
            ArrayList<ExtendedBluetoothDevice> array = new ArrayList<>();
            //获取本机已配对的蓝牙设备
            for (BluetoothDevice device : BTManager.getInstance().getBluetoothAdapter().getBondedDevices()) {
                // Each bonded device is wrapped for JSON transfer; no RSSI is set, unlike in
                // onDeviceFound.
                array.add(new ExtendedBluetoothDevice(device));
            }
            callback.invoke(new Result(true, "已配对列表", array));
        }
    }

    /**
     * 发送数据
     */
    @UniJSMethod(uiThread = true)
    public void sendData(JSONObject config, UniJSCallback callback) {
        if (callback == null) return;
        if (config == null || config.isEmpty()) {
            callback.invoke(new Result(false, "options参数错误！"));
            return;
        }
        String mac = config.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result(false, "蓝牙MAC地址不能为空！"));
            return;
        } else {
            if (!mac.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
                callback.invoke(new Result(false, "蓝牙MAC地址不正确！"));
                return;
            }
        }
        String uuid = config.getString("uuid");
        // The connection is looked up, never created, so connect must have succeeded first for
        // this MAC and UUID.
        Connection connection = BTManager.getInstance().getConnection(mac, TextUtils.isEmpty(uuid) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uuid.toLowerCase())));
        if (connection == null || !connection.isConnected()) {
            callback.invoke(new Result(false, "当前socket连接已关闭，请重新连接！"));
            return;
        }
        // Payload sources are tried in a fixed order and the first non-empty one is sent: bytes,
        // hexStr, utf8, gbk, ascii.
        JSONArray byteList = config.getJSONArray("bytes");
        if (byteList == null || byteList.isEmpty()) {
            String text = config.getString("hexStr");
            if (TextUtils.isEmpty(text)) {
                text = config.getString("utf8");
                if (TextUtils.isEmpty(text)) {
                    String gbk = config.getString("gbk");
                    if (!TextUtils.isEmpty(gbk)) {
                        try {
                            // The encoding is chosen by charset name. An
                            // UnsupportedEncodingException is returned as data in a failed Result.
                            writeDataImpl(connection, gbk.getBytes("gbk"), callback);
                        } catch (UnsupportedEncodingException e) {
                            callback.invoke(new Result(false, "gbk转码失败！", e.getMessage()));
                        }
                    } else {
                        String ascii = config.getString("ascii");
                        if (TextUtils.isEmpty(ascii)) {
                            callback.invoke(new Result(false, "未发送有效数据，请至少填写一种有效格式"));
                        } else {
                            // US_ASCII encoding swaps characters outside 0–127 for '?'.
                            writeDataImpl(connection, ascii.getBytes(StandardCharsets.US_ASCII), callback);
                        }
                    }
                } else {
                    // In this branch "text" now holds the utf8 field, not hexStr.
                    writeDataImpl(connection, text.getBytes(StandardCharsets.UTF_8), callback);
                }
            } else {
                // A non-empty hexStr wins even when utf8 or the other fields are also set. A
                // string that ByteTool cannot turn into at least one byte is rejected rather than
                // sent.
                byte[] bytes = ByteTool.Hex2Bytes(text);
                if (bytes == null || bytes.length == 0) {
                    callback.invoke(new Result(false, "16进制字符串错误"));
                } else {
                    writeDataImpl(connection, bytes, callback);
                }
            }
        } else {
            byte[] data = new byte[byteList.size()];
            for (int i = 0; i < byteList.size(); i++) {
                // Each number keeps only its low 8 bits. For example, 255 gives 0xFF, 256 gives
                // 0x00 and -1 gives 0xFF, so values outside 0–255 wrap instead of being refused.
                data[i] = (byte) (byteList.getShort(i) & 0xFF);
            }
            writeDataImpl(connection, data, callback);
        }
    }


    @UniJSMethod(uiThread = true)
    @SuppressLint("MissingPermission")
    public void openBT(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();

        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result(false, "蓝牙打开失败"));
        } else {
            boolean isOpen = BTManager.getInstance().getBluetoothAdapter().isEnabled();
            if (isOpen) {
                callback.invoke(new Result(true, "蓝牙已是打开状态"));
            } else {
                // enable() only starts the switch and its return value is ignored. The reply is
                // sent before the adapter actually turns on.
                BTManager.getInstance().getBluetoothAdapter().enable();
                callback.invoke(new Result(true, "蓝牙打开操作已执行"));
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void sendUtf8Str(String data, UniJSCallback callback) {
        if (callback == null) return;
        if (TextUtils.isEmpty(data)) {
            callback.invoke(new Result(false, "数据不能为空！"));
            return;
        }
        // The sendXxx methods write to BTManager's last connection, whatever device that is; they
        // take no MAC or UUID.
        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result(false, "请先连接！"));
            return;
        }
        // getBytes() with no argument uses the platform default charset, which is UTF-8 on
        // Android.
        BTManager.getInstance().getLastConnection().write(null, data.getBytes(), new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice device, String s, byte[] bytes, boolean success) {
                if (success) {
                    callback.invoke(new Result(true, "发送成功！"));
                } else {
                    callback.invoke(new Result(false, "发送失败！请重新连接！"));
                }
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void sendHexStr(String data, UniJSCallback callback) {
        if (callback == null) return;
        if (TextUtils.isEmpty(data)) {
            callback.invoke(new Result(false, "数据不能为空！"));
            return;
        }
        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result(false, "请先连接！"));
            return;
        }
        // The same hex parsing and empty-result check as sendData's hexStr path.
        byte[] bytes = ByteTool.Hex2Bytes(data);
        if (bytes == null || bytes.length == 0) {
            callback.invoke(new Result(false, "16进制字符串错误"));
        } else {
            BTManager.getInstance().getLastConnection().write(null, bytes, new WriteCallback() {
                @Override
                public void onWrite(BluetoothDevice device, String s, byte[] bytes, boolean success) {
                    if (success) {
                        callback.invoke(new Result(true, "发送成功！"));
                    } else {
                        callback.invoke(new Result(false, "发送失败！请重新连接！"));
                    }
                }
            });
        }
    }

    @UniJSMethod(uiThread = true)
    public void sendGBKStr(String data, UniJSCallback callback) {
        if (callback == null) return;
        if (TextUtils.isEmpty(data)) {
            callback.invoke(new Result(false, "数据不能为空！"));
            return;
        }
        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result(false, "请先连接！"));
            return;
        }
        try {
            // "gbk" is looked up by name. If the platform lacks it, the exception path below
            // reports the failure and nothing is written.
            BTManager.getInstance().getLastConnection().write(null, data.getBytes("gbk"), new WriteCallback() {
                @Override
                public void onWrite(BluetoothDevice device, String s, byte[] bytes, boolean success) {
                    if (success) {
                        callback.invoke(new Result(true, "发送成功！"));
                    } else {
                        callback.invoke(new Result(false, "发送失败！请重新连接！"));
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.invoke(new Result(false, "发送失败！", e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void sendAscallStr(String data, UniJSCallback callback) {
        if (callback == null) return;
        if (TextUtils.isEmpty(data)) {
            callback.invoke(new Result(false, "数据不能为空！"));
            return;
        }
        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result(false, "请先连接！"));
            return;
        }
        // Characters outside 7-bit ASCII become '?' in the sent bytes.
        BTManager.getInstance().getLastConnection().write(null, data.getBytes(StandardCharsets.US_ASCII), new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice device, String s, byte[] bytes, boolean success) {
                if (success) {
                    callback.invoke(new Result(true, "发送成功！"));
                } else {
                    callback.invoke(new Result(false, "发送失败！请重新连接！"));
                }
            }
        });
    }


    @UniJSMethod(uiThread = true)
    public void sendBytes(short[] byts, UniJSCallback callback) {
        if (callback == null) return;
        if (byts == null || byts.length == 0) {
            callback.invoke(new Result(false, "数据不能为空！"));
            return;
        }
        if (BTManager.getInstance().getLastConnection() == null) {
            callback.invoke(new Result(false, "请先连接！"));
            return;
        }
        byte[] bytes = new byte[byts.length];
        for (int i = 0; i < byts.length; i++) {
            // Shorts are reduced to their low byte the same way as in sendData. For example, 0x1FF
            // becomes 0xFF.
            bytes[i] = (byte) (byts[i] & 0xFF);
        }
        BTManager.getInstance().getLastConnection().write(null, bytes, new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice device, String s, byte[] bytes, boolean success) {
                if (success) {
                    callback.invoke(new Result(true, "发送成功！"));
                } else {
                    callback.invoke(new Result(false, "发送失败！请重新连接！"));
                }
            }
        });
    }


    @UniJSMethod(uiThread = true)
    public void pairBT(JSONObject param, UniJSCallback callback) {
        if (callback == null) return;
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result(false, "options参数错误!"));
            return;
        }
        initAdapter();
        String mac = param.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result(false, "蓝牙mac不能为空!"));
            return;
        }
        // Behaves the same as createBond: it starts only from BOND_NONE, stores bondback and
        // repoints the shared receiver.
        if (BTManager.getInstance().getBondState(mac) == BluetoothDevice.BOND_NONE) {
            bondback = callback;
            btReceiver.callbackSoftReference = new SoftReference<>(this);
            BTManager.getInstance().createBond(mac);
        } else {
            callback.invoke(new Result(false, "该蓝牙设备已成功配对!"));
        }
    }

    @UniJSMethod(uiThread = true)
    public void removeBond(JSONObject param, UniJSCallback callback) {
        if (callback == null) return;
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result(false, "options参数错误!"));
            return;
        }
        initAdapter();
        String mac = param.getString("mac");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result(false, "蓝牙mac不能为空!"));
            return;
        }
        // Removal starts only from BOND_BONDED. Its result arrives through the BOND_NONE
        // broadcast, which is reported as BondRemoved.
        if (BTManager.getInstance().getBondState(mac) == BluetoothDevice.BOND_BONDED) {
            bondback = callback;
            btReceiver.callbackSoftReference = new SoftReference<>(this);
            BTManager.getInstance().removeBond(mac);
        } else {
            callback.invoke(new Result(false, "该蓝牙设备未成功配对!"));
        }
    }


    /**
     * 设置蓝牙连接状态变化的回调方法
     */
    @UniJSMethod(uiThread = false)
    public Result setConnectStatusChangeCallback(UniJSCallback callback) {
        // Runs off the UI thread and returns its Result synchronously.
        // registerConnectStatusChangeCallback sets the same field but returns nothing and ignores
        // a null callback.
        if (callback == null) {
            return new Result(false, "回调不能为空，否则无法接受到数据！");
        }
        connectStatusChangeCallback = callback;
        return new Result(true, "重置回调成功！");
    }

    @UniJSMethod(uiThread = true)
    public void registerConnectStatusChangeCallback(UniJSCallback callback) {
        if (callback == null) return;
        // Replaces any earlier listener, so only one JS callback receives link events at a time.
        connectStatusChangeCallback = callback;
    }

    @UniJSMethod(uiThread = true)
    public void unRegisterConnectStatusChangeCallback() {
        // After this, onConnectionStateChanged still reports bond stages to bondback but drops
        // connect and disconnect events.
        connectStatusChangeCallback = null;
    }

    /**
     * 重置接收蓝牙数据的回调方法
     */
    @UniJSMethod(uiThread = false)
    public Result resetReceivedCallback(UniJSCallback callback) {
        if (callback == null) {
            return new Result(false, "回调不能为空，否则无法接受到数据！");
        }
        // Unlike registerReceivedCallback, this refuses to install the callback unless at least
        // one connection exists.
        if (BTManager.getInstance().getFirstConnection() == null) {
            return new Result(false, "当前无可用连接，请确保是否已连接！");
        }
        this.callback = callback;
        return new Result(true, "重置回调成功！");
    }

    /**
     * 注册接收蓝牙数据的回调方法
     */
    @UniJSMethod(uiThread = true)
    public void registerReceivedCallback(UniJSCallback callback) {
        if (callback == null) return;
        this.callback = callback;
    }

    @UniJSMethod(uiThread = true)
    public void unRegisterReceivedCallback() {
        // Incoming data is dropped in onRead until a new data callback is set.
        this.callback = null;
    }

    /**
     * 开始搜索
     */
    @UniJSMethod(uiThread = true)
    @SuppressLint("MissingPermission")
    public void searchBT(UniJSCallback callback) {
        if (callback == null) return;
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            callback.invoke(new Result(false, "初始化蓝牙设备失败"));
            return;
        }
        if (!BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
            // When the radio is off this starts turning it on but still answers with failure and
            // does not scan. The caller has to retry once the adapter is enabled.
            BTManager.getInstance().getBluetoothAdapter().enable();
            callback.invoke(new Result(false, "扫描失败，请先开启蓝牙"));
        } else {
            // A running discovery is not restarted, so the earlier scanback keeps receiving
            // results.
            if (BTManager.getInstance().isDiscovering()) {
                callback.invoke(new Result(false, "正在扫描，请勿重复开始扫描"));
                return;
            } else {
                scanback = callback;
                // The listener is added before startDiscovery so the start event and first found
                // devices reach scanback.
                BTManager.getInstance().addDiscoveryListener(this);
                BTManager.getInstance().startDiscovery();
            }
        }
    }

    /**
     * 停止搜索
     */
    @UniJSMethod(uiThread = true)
    public void stopSearch() {
        initAdapter();
        // The listener is detached from discovery events before the scan is stopped.
        BTManager.getInstance().removeDiscoveryListener(this);
        if (BTManager.getInstance().isDiscovering()) BTManager.getInstance().stopDiscovery();
    }


    /**
     * Shared write path for sendData. It converts the library's per-write success flag into a
     * Result for the caller that asked for this one write.
     */
    protected void writeDataImpl(Connection connection, byte[] data, UniJSCallback callback) {
        connection.write(null, data, new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice device, String s, byte[] bytes, boolean success) {
                if (success) {
                    callback.invoke(new Result(true, "发送成功！"));
                } else {
                    callback.invoke(new Result(false, "发送失败！请重新连接！"));
                }
            }
        });
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers for the request code used by hasPermission; other codes go only to the
        // superclass.
        if (requestCode == 1029) {
            if (permissionCallback != null) {
                // Granted only if every requested permission is; an interrupted request has no results.
                boolean granted = grantResults.length > 0;
                // One denied permission makes the whole answer a refusal. For example, results of
                // granted, denied and granted give false.
                for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    permissionCallback.invoke(new Result(true, "已经获得权限！"));
                } else {
                    permissionCallback.invoke(new Result(false, "权限被拒绝！"));
                }
                permissionCallback = null;
            }
        }
    }

    @Override
    public void BondSuccess(BluetoothDevice device) {
        if (bondback != null) {
            // Kept alive because more bond broadcasts, such as a later removal, can follow for the
            // same caller.
            bondback.invokeAndKeepAlive(new Result(true, "成功配对"));
        }
    }

    @Override
    public void BondFailed(BluetoothDevice device) {
        if (bondback != null) {
            bondback.invokeAndKeepAlive(new Result(false, "配对失败"));
        }
    }

    @Override
    public void BondRemoved(BluetoothDevice device) {
        if (bondback != null) {
            bondback.invokeAndKeepAlive(new Result(true, "取消配对成功"));
        }
    }

    @Override
    public void startBond(BluetoothDevice device) {
        if (bondback != null) {
            bondback.invokeAndKeepAlive(new Result(true, "配对中"));
        }
    }

    @Override
    public void onDiscoveryStart() {
        Log.d(TAG, "onDiscoveryStart");
        if (scanback != null) {
            scanback.invokeAndKeepAlive(new Result(true, "开始搜索"));
        }
    }


    @Override
    public void onDiscoveryError(int errorCode, String message) {
        Log.d(TAG, "onDiscoveryError");
        if (scanback != null) {
            JSONObject ret = new JSONObject();
            ret.put("errorCode", errorCode);
            ret.put("errorMsg", message);
            // The errorCode and message go back as data. invoke without keep-alive ends the
            // session, and scanback is cleared so a new searchBT can take it.
            scanback.invoke(new Result(false, "搜索失败", ret));
            scanback = null;
        }
    }


    @Override
    public void onDiscoveryStop() {
        Log.d(TAG, "onDiscoveryStop");
        if (scanback != null) {
            // A stop finishes the scan the same way as an error, only with a successful Result.
            scanback.invoke(new Result(true, "停止搜索"));
            scanback = null;
        }
    }


    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        Log.d(TAG, "onDeviceFound");
        //扫描到设备
        if (scanback != null) {
            // Each found device is sent at once with its RSSI; nothing is collected or
            // de-duplicated here.
            ExtendedBluetoothDevice dev = new ExtendedBluetoothDevice(device);
            dev.setRssi(rssi);
            scanback.invokeAndKeepAlive(new Result(true, "发现蓝牙设备", dev));
        }
    }

    @Override
    public void onConnectionStateChanged(BluetoothDevice device, UUIDWrapper uuid, int state) {
        Log.d(TAG, "onConnectionStateChanged" + state);
        // 0、5：连接断开；2、3：配对状态；4：已连接
        switch (state) {
            case 0:
                if (connectStatusChangeCallback != null) {
                    connectStatusChangeCallback.invokeAndKeepAlive(new Result(true, "ACTION_ACL_DISCONNECTED"));
                }
                break;
            // States 2 and 3 feed the same bond messages as the broadcast receiver, so bondback
            // can hear a stage from both sources.
            case 2:
                if (bondback != null) {
                    bondback.invokeAndKeepAlive(new Result(true, "配对中"));
                }
                break;
            case 3:
                if (bondback != null) {
                    bondback.invokeAndKeepAlive(new Result(true, "成功配对"));
                }
                break;
            // State 5 gives the same disconnected message as state 0. Any state not listed here is
            // ignored.
            case 5:
                if (connectStatusChangeCallback != null) {
                    connectStatusChangeCallback.invokeAndKeepAlive(new Result(true, "ACTION_ACL_DISCONNECTED"));
                }
                break;
            case 4:
                if (connectStatusChangeCallback != null) {
                    connectStatusChangeCallback.invokeAndKeepAlive(new Result(true, "ACTION_ACL_CONNECTED"));
                }
                break;
        }
    }

    @Override
    public void onRead(BluetoothDevice device, UUIDWrapper uuid, byte[] value) {
        if (callback != null) {
            JSONObject ret = new JSONObject();
            // The same bytes are sent three ways: as a hex string from ByteTool, as the raw array,
            // and decoded with the platform default charset.
            ret.put("hexStr", ByteTool.Bytes2Hex(value));
            ret.put("value", value);
            ret.put("string", new String(value));
            // Kept alive so one registered callback receives every later read from every
            // connection that reports here.
            callback.invokeAndKeepAlive(new Result(true, "读取成功！", ret));
        }
    }

    @Override
    public void onWrite(BluetoothDevice device, UUIDWrapper uuid, String hex, byte[] value, boolean success) {

    }
}
