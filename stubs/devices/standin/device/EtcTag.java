// Stand-in for the tag Android's NFC service hands an app when a card is tapped: an android.nfc.Tag with the IsoDep tech.
package standin.device;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class EtcTag {
    /** A tag of the card in the field (IsoDep only; its id is a fixed UID). */
    public static Tag tag() {
        ClassParameter<?>[] args = {
                ClassParameter.from(byte[].class, new byte[]{0x04, 0x45, 0x01, 0x22}),
                ClassParameter.from(int[].class, new int[]{TagTechnology.ISO_DEP}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()})};
        if (RuntimeEnvironment.getApiLevel() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            args = new ClassParameter<?>[]{args[0], args[1], args[2], ClassParameter.from(long.class, 0L)};
        }
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", args);
    }

    /** The intent foreground dispatch delivers for a tap: ACTION_TECH_DISCOVERED with the tag in EXTRA_TAG. */
    public static Intent intent() {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag());
    }
}
