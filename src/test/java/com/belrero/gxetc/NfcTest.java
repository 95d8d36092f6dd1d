package com.belrero.gxetc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.belrero.nfc.reader.ReaderManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.device.EtcCard;
import standin.device.ShadowEtcIsoDep;

/** A phone with NFC on, whose IsoDep reaches the stand-in card held to it; the card is taken away after each case. */
@Config(shadows = ShadowEtcIsoDep.class)
public abstract class NfcTest extends AppTest {

    @Before
    public void nfcOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @After
    public void takeCardAway() {
        ShadowEtcIsoDep.place(null);
        ReaderManager.destory();
    }

    /** The seed card of that number, held to the phone. */
    protected static EtcCard card(String cardNo) {
        EtcCard card = seededCard(cardNo);
        ShadowEtcIsoDep.place(card);
        return card;
    }
}
