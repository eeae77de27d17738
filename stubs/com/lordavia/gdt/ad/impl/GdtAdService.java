// Stand-in for the GDT (Tencent) ad SDK's base service; no ads are served.
package com.lordavia.gdt.ad.impl;

import com.lordavia.adbase.service.BaseAdService;

public class GdtAdService implements BaseAdService {
}
