// Part of the tag stand-in: switches off Robolectric's own shadow of BasicTagTechnology, whose
// flags and canned answers would keep transceive away from SimulatedTag.
package de.ixvelin.nfc.stub;

import org.robolectric.annotation.Implements;

/** Empty shadow: Android's own connect, close and transceive run into the simulated tag. */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealBasicTagTechnology {
}
