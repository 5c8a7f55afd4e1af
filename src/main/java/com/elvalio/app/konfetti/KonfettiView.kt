package com.elvalio.app.konfetti

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.elvalio.app.konfetti.listeners.OnParticleSystemUpdateListener

/**
 * `KonfettiView` is a custom View that displays Konfetti particle systems.
 *
 * @constructor Creates a Kotlin Konfetti View.
 */
open class KonfettiView : View {

    private val systems = mutableListOf<ParticleSystem>()
    private var timer = TimerIntegration()
    var onParticleSystemUpdateListener: OnParticleSystemUpdateListener? = null

    /**
     * Returns if the Konfetti View has particle systems running.
     */
    val isActive: Boolean
        get() = systems.isNotEmpty()

    /**
     * Returns active particle systems.
     */
    val activeSystems: List<ParticleSystem>
        get() = systems

    /**
     * Create a particle system for this `KonfettiView`.
     *
     * @return [ParticleSystem] helper to configure the particle system's parameters.
     */
    fun build(): ParticleSystem {
        return ParticleSystem(this)
    }

    /**
     * Renders the active particle systems on the canvas.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Delta is read once per frame and shared by every system, so all systems advance by the
        // same step.
        val dt = timer.getDeltaTime()

        // Iterate in reverse order in order to be able to remove an element from the list.
        for (i in systems.indices.reversed()) {
            val system = systems[i]

            // createdAt is compared with System.currentTimeMillis(), so it and delay are
            // wall-clock milliseconds.
            val time = timer.getTotalTimeRunning(system.renderSystem.createdAt)
            // A system still inside its delay draws nothing but can still be removed below.
            if (time >= system.delay) {
                system.renderSystem.render(canvas, dt)
            }

            if (system.doneEmitting()) {
                systems.removeAt(i)
                this.onParticleSystemUpdateListener?.onParticleSystemEnded(this, system, systems.size)
            }
        }

        // Frames are requested only while systems remain. The timer reset stops the next first
        // frame from receiving the idle gap as its delta.
        if (systems.size != 0) {
            invalidate()
        } else {
            timer.reset()
        }
    }

    /**
     * Start a particle system on this `KonfettiView`.
     */
    fun start(particleSystem: ParticleSystem) {
        systems.add(particleSystem)
        this.onParticleSystemUpdateListener?.onParticleSystemStarted(this, particleSystem, systems.size)
        // This restarts the frame loop, which halts once the list is empty.
        invalidate()
    }

    /**
     * Stop a particle system on this `KonfettiView`.
     */
    fun stop(particleSystem: ParticleSystem) {
        systems.remove(particleSystem)
        this.onParticleSystemUpdateListener?.onParticleSystemEnded(this, particleSystem, systems.size)
    }

    /**
     * Reset this `KonfettiView` by removing all the particle systems.
     */
    fun reset() {
        // Unlike stop(), this notifies no listener.
        systems.clear()
    }

    /**
     * Stop emitting particles gracefully.
     */
    fun stopGracefully() {
        for (system in systems) {
            // Only new emission stops. Each system is removed later in onDraw once doneEmitting()
            // is true.
            system.renderSystem.setEnabled(false)
        }
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Integrates the particle systems time.
     */
    class TimerIntegration {

        // -1 means no previous frame, so the first delta after a reset is about 0.
        private var previousTime: Long = -1

        /**
         * Reset the timer integration.
         */
        fun reset() {
            previousTime = -1
        }

        /**
         * Get the delta time in seconds since the last frame.
         *
         * @return float
         */
        fun getDeltaTime(): Float {
            if (previousTime == -1L) {
                previousTime = System.nanoTime()
            }

            val time = System.nanoTime()
            // Example: 16_000_000 ns gives 16f ms, which returns 0.016 s.
            val delta = (time - previousTime) / 1_000_000f
            previousTime = time

            return delta / 1_000
        }

        /**
         * Get the total time running since the `startTime`.
         *
         * @param startTime per system.
         * @return long
         */
        fun getTotalTimeRunning(startTime: Long): Long {
            return System.currentTimeMillis() - startTime
        }
    }
}
