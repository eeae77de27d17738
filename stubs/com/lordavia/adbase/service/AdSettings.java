// Stand-in for the ad SDK's AdSettings (com.lordavia.adbase); no ads are served.
package com.lordavia.adbase.service;

public interface AdSettings {
    interface Listener {
    }
}
