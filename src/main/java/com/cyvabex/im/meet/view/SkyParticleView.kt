/*
 * Draws a burst of white dots that fly outward from the view's centre and fade in as they go.
 * While spawning is true, each onDraw creates two to four Particle objects. Each one gets its own
 * ValueAnimator, whose ParticleUpdateListener copies the animated fraction into the particle.
 * onDraw then places and fades each dot from that fraction and calls invalidate while any particle
 * is alive, so drawing keeps itself going. Each particle's animator removes it from the shared
 * list when it ends. The speed set through setSpeed, from 0 to 1, shortens particle lifetimes and
 * raises the spawn rate.
 */
package com.cyvabex.im.meet.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import java.util.Random

class SkyParticleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint: Paint = Paint()
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    /**
     * Read only when a Particle is built, so a new value affects later particles and not ones
     * already in flight.
     */
    private var speed: Float = 0.toFloat()
    private val center: PointF = PointF()
    private val particles: MutableList<Particle> = mutableListOf()
    private var spawning = true

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        this.viewWidth = widthSize
        this.viewHeight = heightSize

        center.x = 1.0f * widthSize / 2
        center.y = 1.0f * heightSize / 2
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This spawns two particles per frame, three when speed is above 0.4 and four when it is
        // above 0.7.
        if (spawning) {
            spawnParticle()
            spawnParticle()
            if (speed > .4) spawnParticle()
            if (speed > .7) spawnParticle()
        }
        for (particle in particles) {
            paint.alpha = particle.getAlpha()
            val point = particle.position
            canvas?.drawCircle(point.x, point.y, particle.radius, paint)
        }
        // Redrawing continues until the animators have removed every particle, after which the
        // view stays idle until something else invalidates it.
        if (particles.size > 0) {
            invalidate()
        }
    }

    fun setSpeed(newSpeed: Float) {
        // Values outside 0 to 1 are ignored silently and the previous speed is kept.
        if (newSpeed > 1 || newSpeed < 0) {
            return
        }
        speed = newSpeed
    }

    private fun spawnParticle() {
        val particle = Particle(viewWidth, viewHeight, speed)
        // Only the animated fraction is read, through ParticleUpdateListener, so the fraction runs
        // from 0 to 1 over the particle's duration.
        val animator = ValueAnimator.ofFloat(1f)
        animator.duration = particle.duration
        animator.addUpdateListener(ParticleUpdateListener(particle))
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Removing the particle on end keeps the list bounded, so each particle is drawn
                // only while its animator runs.
                particles.remove(particle)
            }
        })
        animator.start()
        particles.add(particle)
    }

    internal class Particle(width: Int, height: Int, speed: Float) {
        /**
         * For a 400 by 800 view, maxRadius is 400 and minRadius is 100, so distance falls between
         * 100 and 400 pixels from the centre.
         */
        private val maxRadius: Int = maxOf(width, height) / 2
        private val minRadius: Int = minOf(width, height) / 4
        private val viewWidth: Int = width
        private val viewHeight: Int = height

        var fraction: Float = 0f
        var radius: Float = 1f
        val distance: Float = minRadius + (maxRadius -minRadius)*Random().nextFloat()
        val angle: Double = (360 * Random().nextFloat()).toDouble()
        /**
         * This gives an alpha between 200 and 254.
         */
        private val baseAlpha: Int = Random().nextInt(55) + 200
        /**
         * The base duration is 2000 to 2999 ms, minus 2000 times speed; at speed 0.5 that is 1000
         * to 1999 ms, and at speed 1 it is 0 to 999 ms.
         */
        val duration = (Random().nextInt(1000) + 2000 - 2000 * speed).toLong()

        init {
            // The radius is 0, 1 or 2 pixels.
            radius = Random().nextInt(3).toFloat()
        }

        val position: PointF
            get() = PointF(
                (viewWidth / 2 + distance * Math.cos(Math.toRadians(angle)) * fraction).toFloat(),
                (viewHeight / 2 + distance * Math.sin(Math.toRadians(angle)) * fraction).toFloat()
            )

        fun getAlpha(): Int {
            // The dot stays invisible for the first fifth of its flight, then brightens linearly;
            // for example, base 220 at fraction 0.5 gives 110.
            if (fraction < 0.2) {
                return 0
            }
            return (baseAlpha * fraction).toInt()
        }
    }

    private class ParticleUpdateListener internal constructor(private val particle: Particle) :
        ValueAnimator.AnimatorUpdateListener {

        override fun onAnimationUpdate(animation: ValueAnimator) {
            particle.fraction = animation.animatedFraction
        }

    }
}
