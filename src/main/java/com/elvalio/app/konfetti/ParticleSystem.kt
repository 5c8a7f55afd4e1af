/*
 * Collects the settings of a confetti burst through chainable setters that each return the same
 * instance. streamFor then turns them into a RenderSystem and hands this object to the
 * KonfettiView. At that point an empty colour, shape or size list falls back to one default, and a
 * null maximum position falls back to the minimum. doneEmitting reads the render system, so it
 * must only be called after streamFor.
 */
package com.elvalio.app.konfetti

import com.elvalio.app.konfetti.emitters.StreamEmitter
import com.elvalio.app.konfetti.models.Shape
import com.elvalio.app.konfetti.models.Size

/**
 * Configures one burst of confetti on a [KonfettiView]; [streamFor] starts it.
 */
class ParticleSystem(private val konfettiView: KonfettiView) {

    private val colors = mutableListOf<Int>()
    private val shapes = mutableListOf<Shape>()
    private val sizes = mutableListOf<Size>()
    private var minAngle = 0.0
    /**
     * The default range of 0 to 359 degrees sends particles in nearly every direction.
     */
    private var maxAngle = 359.0
    /**
     * Both bounds default to 1, so without setSpeed every particle moves at 1 pixel per frame.
     */
    private var minSpeed = 1f
    private var maxSpeed = 1f
    private var fadeOut = true
    /**
     * Lifetime in ms; when fadeOut is on, RenderSystem also fades the alpha over this span.
     */
    private var timeToLive = 2000L
    private var rotation = true
    private var minX = 0f
    private var maxX: Float? = null
    private var minY = 0f
    private var maxY: Float? = null

    /** Milliseconds between the start and the first drawn frame. */
    val delay = 0L

    /**
     * Reading it, or calling doneEmitting, before streamFor throws
     * UninitializedPropertyAccessException.
     */
    lateinit var renderSystem: RenderSystem
        private set

    fun addColors(vararg colors: Int): ParticleSystem = apply { this.colors.addAll(colors.toList()) }

    /** Particles leave between these two angles, in degrees, 0 pointing right and 90 down. */
    fun setDirection(minDegrees: Double, maxDegrees: Double): ParticleSystem = apply {
        minAngle = minDegrees
        maxAngle = maxDegrees
    }

    /**
     * A single value sets both bounds, so every particle gets exactly that speed.
     */
    fun setSpeed(speed: Float): ParticleSystem = setSpeed(speed, speed)

    fun setSpeed(minSpeed: Float, maxSpeed: Float): ParticleSystem = apply {
        this.minSpeed = minSpeed
        this.maxSpeed = maxSpeed
    }

    fun setFadeOutEnabled(fade: Boolean): ParticleSystem = apply { fadeOut = fade }

    fun setTimeToLive(timeInMs: Long): ParticleSystem = apply { timeToLive = timeInMs }

    fun setRotationEnabled(enabled: Boolean): ParticleSystem = apply { rotation = enabled }

    fun addShapes(vararg shapes: Shape): ParticleSystem = apply { this.shapes.addAll(shapes) }

    fun addSizes(vararg sizes: Size): ParticleSystem = apply { this.sizes.addAll(sizes) }

    /** Particles start anywhere in this area; a null maximum makes it a line. */
    fun setPosition(minX: Float, maxX: Float?, minY: Float, maxY: Float?): ParticleSystem = apply {
        // For example, setPosition(100f, null, 0f, 500f) gives every particle an x of exactly 100
        // and a y anywhere from 0 to 500.
        this.minX = minX
        this.maxX = maxX
        this.minY = minY
        this.maxY = maxY
    }

    /**
     * Emits [particlesPerSecond] for [emittingTime] ms ([StreamEmitter.INDEFINITE] for ever).
     */
    fun streamFor(particlesPerSecond: Int, emittingTime: Long) {
        // Angles, speeds, lifetime and positions are read here, so setting them later does not
        // change a burst that is already running.
        renderSystem = RenderSystem(
            StreamEmitter(particlesPerSecond, emittingTime),
            colors.ifEmpty { listOf(0xFFFFD700.toInt()) }, shapes.ifEmpty { listOf(Shape.Square) },
            sizes.ifEmpty { listOf(Size(16)) }, minAngle, maxAngle, minSpeed, maxSpeed,
            fadeOut, timeToLive, rotation, minX, maxX ?: minX, minY, maxY ?: minY,
            konfettiView.resources.displayMetrics.density, konfettiView
        )
        konfettiView.start(this)
    }

    fun doneEmitting(): Boolean = renderSystem.isDoneEmitting()
}
