/*
 * Orders config items by ascending percentage, breaking ties by name.
 */
package sdk.measurement.core.domain.video

class VideoTestComparator : Comparator<VideoConfigItem> {
    override fun compare(a: VideoConfigItem, b: VideoConfigItem): Int =
        compareValuesBy(a, b, { it.percentage }, { it.name })
}
