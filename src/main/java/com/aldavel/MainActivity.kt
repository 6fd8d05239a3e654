/*
 * Runs the client from one screen: a connect panel that builds a ClientSession from the typed
 * host, port and transport, and a stream panel shown once the session reports it is connected. The
 * VideoDecoder and TouchController are made once in onCreate and reach the session only through
 * the session field, so each new connection is picked up without rebuilding them. Session
 * callbacks that touch views go through runOnUiThread, while video callbacks go straight to the
 * decoder. A disconnect returns to the connect panel and shows the session's message.
 */
package com.aldavel

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.HapticFeedbackConstants
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.aldavel.input.TouchController
import com.aldavel.net.ClientSession
import com.aldavel.net.DiscoveredHost
import com.aldavel.protocol.TransportMode
import com.aldavel.video.VideoDecoder

/**
 * Connect screen, then the stream screen: joins ClientSession, VideoDecoder and TouchController.
 */
class MainActivity : Activity() {
    /**
     * Null until the first valid connect; each later connect stops the old session and replaces
     * it.
     */
    private var session: ClientSession? = null
    private lateinit var decoder: VideoDecoder
    private lateinit var status: TextView
    private lateinit var latency: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        status = requireViewById(R.id.status)
        latency = requireViewById(R.id.latency)
        val surfaceView = requireViewById<SurfaceView>(R.id.surface)

        // These lambdas read session when they fire, so acks and keyframe requests go to the
        // current session and are dropped while it is null.
        decoder = VideoDecoder(
            onFrameRendered = { frameId, captureUs -> session?.sendFrameAck(frameId, captureUs) },
            onRequestKeyframe = { session?.requestKeyframe() },
            onDecoderError = { message -> runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() } }
        )
        // The decoder holds the surface only between surfaceCreated and surfaceDestroyed; size
        // changes are ignored.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = decoder.attachSurface(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = decoder.detachSurface()
        })

        val touch = TouchController(
            surfaceView,
            onSend = { event -> session?.sendTouch(event) },
            onHaptic = { surfaceView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }
        )
        touch.attach()
        val modeButton = requireViewById<Button>(R.id.mode)
        modeButton.text = touch.processor.mode.label
        // The mode lives in the processor; the label is rewritten after each change so the button
        // and the mode stay in step.
        modeButton.setOnClickListener {
            touch.processor.mode = touch.processor.mode.next()
            modeButton.text = touch.processor.mode.label
        }
        requireViewById<Button>(R.id.connect).setOnClickListener { connect() }
    }

    private fun connect() {
        val hostText = requireViewById<EditText>(R.id.host).text.toString().trim()
        val port = requireViewById<EditText>(R.id.port).text.toString().trim().toIntOrNull()
        // toIntOrNull gives null for empty or non-numeric text such as "abc", which stops here
        // with a message and leaves any running session alone.
        if (port == null) {
            status.text = getString(R.string.invalid_port)
            return
        }
        val target = DiscoveredHost(hostText, hostText, port)
        val mode = if (requireViewById<RadioButton>(R.id.usb).isChecked) TransportMode.USB else TransportMode.WIFI
        // Stops the previous session so only one runs from this screen.
        session?.stop()
        status.text = getString(R.string.connecting)
        session = ClientSession(
            applicationContext, target.host, target.port, mode,
            onPairingRequired = { answer -> runOnUiThread { askPin(answer) } },
            onConnected = { runOnUiThread { showStream(true) } },
            onVideoConfig = decoder::onVideoConfig,
            onVideoFrame = decoder::enqueueAccessUnit,
            onLatencyUpdated = { rttMs, e2eMs ->
                runOnUiThread { latency.text = getString(R.string.latency, rttMs, e2eMs) }
            },
            onDisconnected = { message ->
                runOnUiThread {
                    status.text = message
                    showStream(false)
                }
            },
        ).also { it.start() }
    }

    /**
     * The dialog has only an OK button, so answer runs only when OK is tapped, with the field's
     * text as typed.
     */
    private fun askPin(answer: (String) -> Unit) {
        val pinField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.pin_hint)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.pairing_title)
            .setView(pinField)
            .setPositiveButton(android.R.string.ok) { _, _ -> answer(pinField.text.toString()) }
            .show()
    }

    private fun showStream(streaming: Boolean) {
        requireViewById<View>(R.id.connect_panel).visibility = if (streaming) View.GONE else View.VISIBLE
        requireViewById<View>(R.id.stream_panel).visibility = if (streaming) View.VISIBLE else View.GONE
    }

    /**
     * The session stops before the decoder is released because its video callbacks point into the
     * decoder.
     */
    override fun onDestroy() {
        session?.stop()
        decoder.release()
        super.onDestroy()
    }
}
