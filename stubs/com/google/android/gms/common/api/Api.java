// Stand-in for Google Play services (com.google.android.gms.common.api.Api): names an API a GoogleApiClient
// connects to.
package com.google.android.gms.common.api;

public class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
