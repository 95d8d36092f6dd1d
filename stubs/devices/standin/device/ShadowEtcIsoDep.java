// Stand-in for the phone's NFC reader: a Robolectric shadow of android.nfc.tech.IsoDep that talks to the EtcCard in the field.
package standin.device;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Register it with @Config(shadows = ShadowEtcIsoDep.class). A test puts a card in the field with
 * {@link #place} and hands the app a tag from {@link EtcTag}; place(null) takes the card away (the
 * field is static: a test empties it when it ends). connect() powers the card up; when the card
 * leaves the field, or another takes its place, the connection is lost: isConnected() turns false
 * and transceive throws IOException, as a real IsoDep does. (IsoDep's connect, isConnected and
 * close run BasicTagTechnology's, whose shadow dispatches to these.)
 */
@Implements(IsoDep.class)
public class ShadowEtcIsoDep extends ShadowBasicTagTechnology {
    /** The card held to the phone, or null. */
    private static EtcCard field;
    private EtcCard connected;

    public static void place(EtcCard card) { field = card; }

    @Override @Implementation
    protected void connect() throws IOException {
        if (field == null) throw new IOException("Tag was lost.");
        field.powerOn();
        connected = field;
    }

    @Override @Implementation
    protected boolean isConnected() { return connected != null && connected == field; }

    @Override @Implementation
    protected void close() { connected = null; }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (connected == null) throw new IllegalStateException("Call connect() first!");
        if (connected != field) throw new IOException("Tag was lost.");
        return field.transceive(data);
    }
}
