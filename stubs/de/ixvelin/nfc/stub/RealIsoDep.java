// Part of the tag stand-in: switches off Robolectric's own shadow of IsoDep, whose canned
// answers would keep transceive away from SimulatedTag.
package de.ixvelin.nfc.stub;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

/** Empty shadow: Android's own IsoDep code runs into the simulated tag. */
@Implements(IsoDep.class)
public class RealIsoDep {
}
