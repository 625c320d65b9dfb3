// Stand-in for a device: a simulated NFC tag with memory, answering through Android's own tag
// code (android.nfc.Tag and its tech classes) under Robolectric, in place of the NFC service.
package de.ixvelin.nfc.stub;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

/**
 * The tag's side of the NFC service: a tag that is always present and answers each command that
 * a tech class transceives. A null answer is a tag that does not answer, which Android reports
 * as a failed transceive.
 */
public abstract class SimulatedTag extends INfcTag.Default {

    private static final String TAG = "SimulatedTag";

    private final Tag tag;

    protected SimulatedTag(int technology, Bundle extras) {
        tag = new Tag(new byte[] {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, new int[] {technology}, new Bundle[] {extras}, 1, 1L, this);
    }

    /** The Android tag to hand to IsoDep.get, NfcA.get or NfcV.get. */
    public Tag getTag() {
        return tag;
    }

    /** Answers one command, or null when the tag does not answer. */
    protected abstract byte[] answer(byte[] command);

    /** The field is switched on: the tag starts from its power-on state. */
    protected void powerOn() {
    }

    @Override
    public int connect(int serviceHandle, int technology) {
        powerOn();
        return 0;
    }

    @Override
    public int reconnect(int serviceHandle) {
        powerOn();
        return 0;
    }

    @Override
    public boolean isPresent(int serviceHandle) {
        return true;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int serviceHandle, byte[] data, boolean raw) {
        byte[] response = answer(data);
        return response == null
                ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
    }
}
