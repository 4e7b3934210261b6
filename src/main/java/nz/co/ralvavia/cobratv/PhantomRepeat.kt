package nz.co.ralvavia.cobratv

/**
 * Classifies key events that arrive with a repeat count above zero but name
 * an input device that is no longer present.
 *
 * A genuine first press always carries `repeatCount == 0`, so the check
 * never matches it. Genuine auto-repeat from a connected keyboard is kept by
 * the `devicePresent` clause.
 */
object PhantomRepeat {
    /** `devicePresent` = the device with `deviceId` is still connected. */
    fun isOrphanedRepeat(repeatCount: Int, deviceId: Int, devicePresent: Boolean): Boolean =
        repeatCount > 0 && deviceId >= 0 && !devicePresent
}
