// Stand-in for the GPU image library's filter group (GPUImageFilterGroup, shipped obfuscated as
// jp.co.cyberagent.android.gpuimage.d). It keeps the filters added to it, in order, and draws nothing.
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class d extends c {

    public final List<c> filters = new ArrayList<>();

    /**
     * Adds a filter to the group.
     */
    public void a(c filter) {
        filters.add(filter);
    }
}
