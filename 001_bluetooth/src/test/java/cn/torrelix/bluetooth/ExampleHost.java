package cn.torrelix.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The example: plays the uni-app host for BluetoothModule under Robolectric, which stands for
 * Android, the Bluetooth stack and the printer. It runs a script of JS calls (-Dscript=FILE, or the
 * shipped sample-script.txt) and prints every result as the page would get it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Cleared at the start of each run, so run returns only the output of its own script.
     */
    private final StringBuilder out = new StringBuilder();
    private Activity activity;
    private BluetoothModule module;
    /**
     * Only runScript sets this, so tests that call run directly print nothing to the console.
     */
    private boolean echo;

    @Test
    public void runScript() throws Exception {
        // An empty property, which is the default, selects the sample script on the classpath.
        String path = System.getProperty("script", "");
        String script = path.isEmpty()
                ? new String(getClass().getResourceAsStream("/sample-script.txt").readAllBytes(), StandardCharsets.UTF_8)
                : Files.readString(Paths.get(path));
        echo = true;
        run(script);
    }

    /**
     * Runs the script's lines in order and returns what they printed.
     */
    public String run(String script) throws Exception {
        // These are built on the first run only, so later runs on the same host keep the module's
        // state, such as its connections and callbacks. A second ExampleHost gets a module of its
        // own.
        if (module == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            module = new BluetoothModule();
            // Gives the module a UniSDKInstance that wraps the activity.
            module.mUniSDKInstance = new UniSDKInstance(activity);
        }
        out.setLength(0);
        for (String line : script.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            JSONArray call = JSON.parseArray(line);
            String name = call.getString(0);
            if (name.startsWith("device.") || name.startsWith("user.")) {
                standIn(name, call);
            } else {
                callModule(name, call);
            }
            // Runs after every line, so that callbacks posted by a call or a broadcast are printed
            // before the next line starts.
            settle();
        }
        return out.toString();
    }

    private void callModule(String name, JSONArray call) throws Exception {
        // Overloads are not told apart: the first annotated method with this name that getMethods
        // yields is the one called.
        for (Method method : BluetoothModule.class.getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // json walks the script's arguments from index 1 and callbacks numbers the callback
            // parameters. For a method taking (JSONObject, UniJSCallback, UniJSCallback) and the
            // line ["x", {}], the arguments are the object, x#0 and x#1.
            int json = 1;
            int callbacks = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    args[i] = callback(name + "#" + callbacks++);
                } else {
                    // fastjson converts the element to the parameter's type. A script with too few
                    // arguments passes null rather than failing.
                    args[i] = json < call.size() ? call.getObject(json, types[i]) : null;
                    json++;
                }
            }
            Object result = method.invoke(module, args);
            // Only methods with a return value print a return line. Void methods show up through
            // their callbacks alone.
            if (method.getReturnType() != void.class) print(name + " return " + JSON.toJSONString(result));
            return;
        }
        // Reached when no annotated method matches, so an unknown name stops the script.
        throw new IllegalArgumentException("no @UniJSMethod named " + name);
    }

    /**
     * The label and the kind of call are printed, so invoke and invokeAndKeepAlive can be told
     * apart in the output.
     */
    private UniJSCallback callback(String label) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(label + " invoke " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(label + " invokeAndKeepAlive " + JSON.toJSONString(data));
            }
        };
    }

    /**
     * The Bluetooth stack, the remote printer and the person at the phone.
     */
    private void standIn(String name, JSONArray call) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        switch (name) {
            case "device.bonded": {
                // The listed addresses, each marked bonded, become the adapter's whole bonded set.
                Set<BluetoothDevice> bonded = new HashSet<>();
                for (int i = 1; i < call.size(); i++) {
                    BluetoothDevice device = adapter.getRemoteDevice(call.getString(i));
                    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                    bonded.add(device);
                }
                shadowOf(adapter).setBondedDevices(bonded);
                break;
            }
            case "device.broadcast": {
                Intent intent = new Intent(call.getString(1));
                // A broadcast with no third element carries no extras, as for DISCOVERY_STARTED.
                JSONObject extras = call.size() > 2 ? call.getJSONObject(2) : new JSONObject();
                if (extras.containsKey("device")) {
                    BluetoothDevice device = adapter.getRemoteDevice(extras.getString("device"));
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    if (extras.containsKey("name")) {
                        shadowOf(device).setName(extras.getString("name"));
                        intent.putExtra(BluetoothDevice.EXTRA_NAME, extras.getString("name"));
                    }
                    if (extras.containsKey("bondState")) {
                        // The previous state is read before the device is changed, so a device at
                        // 11 given bondState 12 is announced with previous 11 and new 12.
                        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, device.getBondState());
                        shadowOf(device).setBondState(extras.getIntValue("bondState"));
                        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, extras.getIntValue("bondState"));
                    }
                }
                // Put as a short, because the receivers read it with getShortExtra and would miss
                // an int.
                if (extras.containsKey("rssi")) intent.putExtra(BluetoothDevice.EXTRA_RSSI, extras.getShortValue("rssi"));
                // Discovery is cancelled before receivers get DISCOVERY_FINISHED, so the adapter
                // no longer reports discovering while they handle it.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) adapter.cancelDiscovery();
                // delivered as the system would, without Robolectric's report of each broadcast
                for (BroadcastReceiver receiver : shadowOf(activity.getApplication()).getReceiversForIntent(intent)) {
                    receiver.onReceive(activity.getApplication(), intent);
                }
                break;
            }
            case "device.reply": {
                OutputStream feeder = shadowOf(socket(adapter)).getInputStreamFeeder();
                // The bytes go into the socket's input, where the module's reader takes them as
                // data from the printer.
                feeder.write(ByteTool.Hex2Bytes(call.getString(1)));
                feeder.flush();
                break;
            }
            case "device.received": {
                InputStream sink = shadowOf(socket(adapter)).getOutputStreamSink();
                // Reads exactly what is available, so everything the module wrote since the last
                // device.received is shown once and drained.
                print("device.received " + ByteTool.Bytes2Hex(sink.readNBytes(sink.available())));
                break;
            }
            case "user.permissions": {
                // Answers the activity's most recent permission request, so the module must
                // already have asked.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // true or false answers every permission; a list answers them in turn, [] cancels
                JSONArray answers = call.get(1) instanceof JSONArray ? call.getJSONArray(1) : null;
                // With a list, only as many permissions as there are answers are passed on, so
                // [true, false] passes the first two.
                String[] permissions = answers == null ? request.requestedPermissions
                        : Arrays.copyOf(request.requestedPermissions, answers.size());
                int[] results = new int[permissions.length];
                for (int i = 0; i < results.length; i++) {
                    boolean granted = answers == null ? call.getBooleanValue(1) : answers.getBooleanValue(i);
                    results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    // Granting them to the application as well means the module's later checks
                    // find them, so a second hasPermission succeeds.
                    if (granted) shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
                }
                // The results go straight to the module, together with the request's own code, as
                // the activity would forward them.
                module.onRequestPermissionsResult(request.requestCode, permissions, results);
                break;
            }
            default:
                throw new IllegalArgumentException("no stand-in named " + name);
        }
    }

    /**
     * Robolectric's one socket, the printer's side of every connection.
     */
    private static BluetoothSocket socket(BluetoothAdapter adapter) throws IOException {
        // The address and UUID are arbitrary, because the same socket is expected back whatever
        // they are.
        return adapter.getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Runs the main looper until nothing more happens for 100 ms, one second at most, so that
     * background I/O settles.
     */
    private void settle() throws InterruptedException {
        // Each round idles the main looper and then sleeps 10 ms. quiet counts the rounds in which
        // out did not grow, so the loop stops after 10 quiet rounds or 100 rounds in all. length
        // starts at -1, so the first round is never quiet.
        for (int round = 0, quiet = 0, length = -1; round < 100 && quiet < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = out.length() == length ? quiet + 1 : 0;
            length = out.length();
            Thread.sleep(10);
        }
        // A last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(String line) {
        // The buffer is always filled. The console echo happens only under runScript.
        if (echo) System.out.println(line);
        out.append(line).append('\n');
    }
}
