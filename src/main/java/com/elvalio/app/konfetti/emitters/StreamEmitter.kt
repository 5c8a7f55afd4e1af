package com.elvalio.app.konfetti.emitters

/**
 * Emits [particlesPerSecond] particles for [emittingTime] ms, or for ever with [INDEFINITE].
 */
class StreamEmitter(private val particlesPerSecond: Int, private val emittingTime: Long) {

    private var elapsedMs = 0f
    private var pending = 0f

    /**
     * Returns how many particles are due after [deltaTime] more seconds.
     */
    fun createParticles(deltaTime: Float): Int {
        elapsedMs += deltaTime * 1000
        if (isFinished()) return 0
        pending += particlesPerSecond * deltaTime
        val count = pending.toInt()
        pending -= count
        return count
    }

    fun isFinished(): Boolean = emittingTime != INDEFINITE && elapsedMs >= emittingTime

    companion object {
        const val INDEFINITE = -1L
    }
}
