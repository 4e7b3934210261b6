package nz.co.ralvavia.cobratv.scheduling

/** A start time together with its padded recording window. */
data class Occurrence(
    /** The unpadded start time, as epoch ms. */
    val startMs: Long,
    /** Start of the padded window, as epoch ms. */
    val paddedStartMs: Long,
    /** End of the padded window, as epoch ms. */
    val paddedEndMs: Long,
)
