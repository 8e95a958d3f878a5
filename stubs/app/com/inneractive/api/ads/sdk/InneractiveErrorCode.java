// Stand-in for Inneractive ads SDK's InneractiveErrorCode; no ad service here.
package com.inneractive.api.ads.sdk;

public enum InneractiveErrorCode {
    NO_FILL
}
