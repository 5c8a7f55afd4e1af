package com.elvalio.app.konfetti.models

/**
 * The size of a particle in dp; a heavier particle falls faster.
 */
data class Size(val sizeInDp: Int, val mass: Float = 5f)
