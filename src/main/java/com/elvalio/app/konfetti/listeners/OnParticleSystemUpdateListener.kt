package com.elvalio.app.konfetti.listeners

import com.elvalio.app.konfetti.KonfettiView
import com.elvalio.app.konfetti.ParticleSystem

/**
 * Told when a particle system starts on a [KonfettiView] and when it ends, with the number of
 * systems still active.
 */
interface OnParticleSystemUpdateListener {
    fun onParticleSystemStarted(view: KonfettiView, system: ParticleSystem, activeSystems: Int)
    fun onParticleSystemEnded(view: KonfettiView, system: ParticleSystem, activeSystems: Int)
}
