/*
 * Expects the decoder to ask for a keyframe when delta frames arrive before any keyframe, at most
 * once per 350 ms, and to stop asking once a keyframe arrives.
 */
package com.aldavel.video

import com.aldavel.protocol.VideoFramePayload
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoDecoderTest {
    @Test
    fun deltaFramesBeforeAKeyframeAskForOneAtMostEvery350Ms() {
        var requests = 0
        val decoder = VideoDecoder({ _, _ -> }, { requests++ })
        decoder.enqueueAccessUnit(VideoFramePayload(1, false, ByteArray(4)), 0L)
        decoder.enqueueAccessUnit(VideoFramePayload(2, false, ByteArray(4)), 0L)
        assertEquals(1, requests)
        // Waiting 360 ms, past the 350 ms limit, lets frame 3 ask again, taking the count from 1
        // to 2.
        Thread.sleep(360)
        decoder.enqueueAccessUnit(VideoFramePayload(3, false, ByteArray(4)), 0L)
        assertEquals(2, requests)
        decoder.enqueueAccessUnit(VideoFramePayload(4, true, ByteArray(4)), 0L)
        decoder.enqueueAccessUnit(VideoFramePayload(5, false, ByteArray(4)), 0L)
        assertEquals(2, requests)
        decoder.release()
    }
}
