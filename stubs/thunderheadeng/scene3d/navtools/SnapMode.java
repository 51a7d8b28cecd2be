// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.navtools.SnapMode (not served
// by any registry), written from its callers.
package thunderheadeng.scene3d.navtools;

/** How a tool's pick filter is used when points are picked. */
public enum SnapMode {
    /** Any object can be hit; the filter is ignored. */
    ANY,
    /** Only hits the filter accepts count. */
    FILTERED_ONE_PASS,
    /** Hits the filter accepts count; when there are none, any hit counts. */
    FILTERED_TWO_PASS
}
