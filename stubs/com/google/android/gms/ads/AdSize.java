// Stand-in for the ad SDK's banner sizes: only the standard banner that the screens ask for.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
