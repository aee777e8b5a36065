/*
 * Feeds simulated accelerometer readings to the library's shake detector and checks that a count
 * is reported only after a quiet pause. Then it plays PCM packets through AudioPlayer and compares
 * the bytes that reach the shadow AudioTrack.
 */
package com.torlerel.zpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;

import cn.fensadex.common.CommonTool;
import cn.fensadex.utility.AudioPlayer;
import cn.fensadex.utility.SensorManager;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorSoundTest {
    @Test
    public void shakesAreCountedAndPcmPacketsPlay() throws Exception {
        AppRunner.start();
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) CommonTool.appContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered with the shadow sensor service before the detector
        // starts, so the detector has a sensor to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        List<Integer> shakes = new CopyOnWriteArrayList<Integer>();
        SensorManager shake = new SensorManager();
        shake.setListener(shakes::add);
        shake.start();
        // The first three readings each have one strong axis, 20, -25 and 19; the last is close to
        // rest.
        float[][] moves = { { 20, 0, 0 }, { 0, -25, 0 }, { 0, 0, 19 }, { 1, 1, 9 } };
        for (float[] move : moves)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(move).build());
        // No count is reported while the shaking is still going on.
        assertTrue(shakes.isEmpty());
        Thread.sleep(650);
        // After 650 ms with no readings, one more resting reading makes the detector report a
        // single value, 3, matching the three strong readings.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 1, 1, 9 }).build());
        assertEquals("[3]", shakes.toString());
        shake.stop();
        // stop unregisters the detector, leaving the sensor service with no listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every buffer written to the track must be at 8000 Hz; its bytes are collected so they
        // can be compared afterwards.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            assertEquals(8000, format.getSampleRate());
            played.write(data, 0, data.length);
        });
        AudioPlayer player = new AudioPlayer();
        assertTrue(player.initialize());
        assertTrue(player.start());
        assertTrue(player.isPlaying());
        byte[] packet = new byte[320];
        for (int i = 0; i < packet.length; i++)
            packet[i] = (byte) i;
        // The second argument is the byte count to play. 160 plays the first half of the packet
        // and 0 plays nothing, so only bytes 0 to 159 reach the track.
        player.onDataPacket(packet, 160);
        player.onDataPacket(packet, 0);
        player.stop();
        assertArrayEquals(java.util.Arrays.copyOf(packet, 160), played.toByteArray());
    }
}
