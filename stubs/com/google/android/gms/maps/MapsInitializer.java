// Stand-in for Google Maps' MapsInitializer: Google Play services is absent here, so there is
// nothing to set up; initialize always reports success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
