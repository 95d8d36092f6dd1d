// Stand-in for a Bluetooth ETC card-reader box (蓝牙盒子) or BLE OBU: a GATT peripheral over Robolectric's Bluetooth shadows that runs the app's box protocol on the EtcCard it holds.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * The box. advertise() shows it to the LE scans running; it serves
 * the GATT service FEE7: frames written to FEC7 (ST 33 | SN | CTL | LEN | DATA | BCC) are gathered into
 * messages, each answered by indications on FEC8. Messages: A2 (frame size 0x61), C0 (serial), C2, C3
 * (card power-off) and the card channel A3 | type | len(2, LE) | TLV APDU list, run on the card in the
 * slot and answered B3 | status | count | len(2, LE) | TLV responses; an empty slot answers no data.
 * A test keys messages as the app's cmdTypes: a device command by its code, a card-channel one as
 * 0x100000 + type (so CmdHelper's 0x100001 balance read serves 0x100018 too). The rest is unknown to
 * the box and answered with status 01.
 * <p>
 * A box given a seKey (seed.json's seKeys under its serial) has a secure module, of SE id the serial
 * as 8 BCD bytes and MAC key K = seKey's halves XORed (as the card's DTK); MACs are EtcCard.mac. C4
 * answers B4 00 00 len(2, LE) | SE | R1 (16 random) | S1 = MAC_K(SE ‖ R1) | A1 01 (3DES). C5 brings
 * workKeyDes, workKeyMd, macKeyDes, macKeyMd, challenge, signature (each after a length byte): the
 * challenge must be R1 and the signature MAC_K(R1 ‖ workKeyDes ‖ macKeyDes); the session keys are
 * 3DES_ECB⁻¹(seKey, ..Des), each checked by its ..Md = MAC_key(R1). Then a session is open (B6 00;
 * a refusal B6 02) until C3, the next C4 or a new link: card-channel types 04, 05, 06 and 08 carry
 * TLV ‖ MAC_macKey(TLV), refused with status 02 when the MAC is wrong, and are answered with
 * responses ‖ MAC_workKey(responses). Types 01 and 02 stay plain, and so does every type outside a session.
 */
public class EtcBox {
    static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb"),
            WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb"),
            INDICATE = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb"),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int FRAME = 0x61;

    public final BluetoothDevice device;
    /** The card in the slot, or null. */
    public EtcCard card;
    /** Device serial, ASCII digits (C0). */
    public String serial = "4501230000000018";
    /** The secure module's 3DES key (16 bytes, hex), or null: no secure module. */
    public String seKey;
    /** A message the box answers with status 01 instead, and one on which the link drops unanswered (a cut-off); 0 none. */
    public int failOn, dropOn;
    /** How long after a link comes up the phone's stack refuses each write (another GATT operation outstanding), in ms; 0 none. */
    public long busyFor;
    /** The messages received, keyed as above. */
    public final List<Integer> received = new ArrayList<>();
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic indicate;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean powered;
    private int sn;
    /** The last C4's R1; the session keys, macKey null when no session is open. */
    private byte[] r1, workKey, macKey;
    private static final SecureRandom RANDOM = new SecureRandom();

    public EtcBox(String mac, String name, EtcCard card) {
        this.card = card;
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        indicate = new BluetoothGattCharacteristic(INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        indicate.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(indicate);
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The box advertises once: the LE scans running now (BluetoothLeScanner's and startLeScan's) see it. */
    public void advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
            }
        }
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The link drops (the box goes out of reach for a moment; a reconnect finds it again). */
    private void disconnect() {
        in.reset();
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** A phone's connectGatt: serve the GATT service and take each write (acknowledged a moment later, as over the air); the link comes up a moment later. */
    private void connected(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(indicate);
        in.reset();
        macKey = null;
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                air.post(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    frame(frame);
                });
            }
        });
        air.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
        if (busyFor > 0) {
            shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            air.postDelayed(() -> shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS), busyFor);
        }
    }

    private void frame(byte[] f) {
        int len = f[3] & 0xFF;
        if ((f[2] & 0x80) != 0) in.reset();
        in.write(f, 4, len);
        if ((f[2] & 0x7F) == 0) {
            byte[] m = in.toByteArray();
            in.reset();
            message(m);
        }
    }

    private void message(byte[] m) {
        int code = m[0] & 0xFF;
        int key = code == 0xA3 ? 0x100000 | m[1] & 0xFF : code;
        received.add(key);
        if (key == dropOn) {
            disconnect();
            return;
        }
        byte[] reply;
        boolean module = seKey != null && (code == 0xC4 || code == 0xC5);
        if (key == failOn || (code != 0xA3 && code != 0xA2 && code != 0xC0 && code != 0xC2 && code != 0xC3 && !module)) {
            reply = new byte[]{(byte) (0xB0 | code & 0x0F), 0x01, 0, 0, 0};
        } else if (code == 0xA2) {
            reply = new byte[]{(byte) 0xB2, 0, 2, FRAME, 0};
        } else if (code == 0xC0) {
            byte[] s = serial.getBytes();
            reply = EtcCard.concat(new byte[]{(byte) 0xB0, 0, (byte) s.length, 0}, s);
        } else if (code == 0xC2) {
            reply = new byte[]{(byte) 0xB2, 0, 0, 0, 0};
        } else if (code == 0xC3) {
            powered = false;
            macKey = null;
            reply = new byte[]{(byte) 0xB2, 0, 0, 0, 0};
        } else if (code == 0xC4) {
            r1 = new byte[16];
            RANDOM.nextBytes(r1);
            macKey = null;
            byte[] se = EtcCard.unhex(serial), body = EtcCard.concat(se, r1, EtcCard.mac(moduleKey(), EtcCard.concat(se, r1)), new byte[]{1});
            reply = EtcCard.concat(new byte[]{(byte) 0xB4, 0, 0, (byte) body.length, 0}, body);
        } else if (code == 0xC5) {
            reply = new byte[]{(byte) 0xB6, (byte) (open(m) ? 0 : 2), 0, 0, 0};
        } else {
            byte[] data = Arrays.copyOfRange(m, 4, 4 + (m[2] & 0xFF) + (m[3] & 0xFF) * 256);
            int type = key & 0xFF;
            if (macKey == null || type != 4 && type != 5 && type != 6 && type != 8) {
                reply = card(data, null);
            } else {
                byte[] cmd = Arrays.copyOf(data, data.length - 4);
                reply = Arrays.equals(EtcCard.mac(macKey, cmd), Arrays.copyOfRange(data, cmd.length, data.length))
                        ? card(cmd, workKey) : new byte[]{(byte) 0xB3, 2, 0, 0, 0};
            }
        }
        send(reply);
    }

    private byte[] moduleKey() {
        return EtcCard.dtk(EtcCard.unhex(seKey));
    }

    /** C5: opens a session when the challenge, the signature and both keys' check values hold. */
    private boolean open(byte[] m) {
        byte[][] p = new byte[6][];
        for (int i = 0, at = 1; i < 6; i++) {
            p[i] = Arrays.copyOfRange(m, at + 1, at + 1 + (m[at] & 0xFF));
            at += 1 + p[i].length;
        }
        if (r1 == null || !Arrays.equals(p[4], r1) || !Arrays.equals(p[5], EtcCard.mac(moduleKey(), EtcCard.concat(r1, p[0], p[2])))) return false;
        byte[] work = EtcCard.des3(Cipher.DECRYPT_MODE, EtcCard.unhex(seKey), p[0]), mac = EtcCard.des3(Cipher.DECRYPT_MODE, EtcCard.unhex(seKey), p[2]);
        if (!Arrays.equals(p[1], EtcCard.mac(work, r1)) || !Arrays.equals(p[3], EtcCard.mac(mac, r1))) return false;
        workKey = work;
        macKey = mac;
        return true;
    }

    /** Runs the TLV list 80 LL (TT LL APDU)* in order, stopping after a failed step whose tag lacks 0x80; the responses get their MAC under replyKey unless it is null. */
    private byte[] card(byte[] tlv, byte[] replyKey) {
        if (card == null) return new byte[]{(byte) 0xB3, 0, 0, 0, 0};
        if (!powered) {
            card.powerOn();
            powered = true;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        for (int i = 2; i + 1 < tlv.length; ) {
            int tag = tlv[i] & 0xFF, len = tlv[i + 1] & 0xFF;
            byte[] resp = card.transceive(Arrays.copyOfRange(tlv, i + 2, i + 2 + len));
            out.write(tag);
            out.write(resp.length);
            out.write(resp, 0, resp.length);
            count++;
            i += 2 + len;
            boolean ok = resp.length >= 2 && resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0;
            if (!ok && (tag & 0x80) == 0) break;
        }
        byte[] body = EtcCard.concat(new byte[]{(byte) 0x80, (byte) out.size()}, out.toByteArray());
        if (replyKey != null) body = EtcCard.concat(body, EtcCard.mac(replyKey, body));
        return EtcCard.concat(new byte[]{(byte) 0xB3, 0, (byte) count, (byte) body.length, (byte) (body.length >> 8)}, body);
    }

    /** Indicates the reply in frames of FRAME - 5 data bytes. */
    private void send(byte[] m) {
        int per = FRAME - 5, count = Math.max(1, (m.length + per - 1) / per);
        sn = (sn + 1) & 0xFF;
        for (int i = 0; i < count; i++) {
            int len = Math.min(per, m.length - i * per);
            byte[] f = new byte[len + 5];
            f[0] = 0x33;
            f[1] = (byte) sn;
            f[2] = (byte) ((i == 0 ? 0x80 : 0) | (count - 1 - i));
            f[3] = (byte) len;
            System.arraycopy(m, i * per, f, 4, len);
            for (int j = 1; j < len + 4; j++) f[len + 4] ^= f[j];
            air.post(() -> {
                indicate.setValue(f);
                app.onCharacteristicChanged(gatt, indicate, f);
            });
        }
    }
}
