// Stand-in for the ad SDK's InterstitialAdService (com.lordavia.adbase); no ads are served.
package com.lordavia.adbase.service;

public interface InterstitialAdService {
}
