/*
 * Robolectric tests drive MainActivity through its lifecycle and check what it does through
 * Android shadows: speech recognizer intents, text-to-speech language and output, notification
 * volume and permission requests. Most tests grant RECORD_AUDIO and then call setup, which runs
 * create, start and resume. The helpers always read the most recently created recognizer and
 * text-to-speech instance, so assertions see whichever one the activity made last. Idling the main
 * looper lets delayed steps run, such as listening again after a result or an error.
 */
package jp.co.miralia.android.mgvoicetranslatorsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * After the activity replaces its recognizer, this returns the shadow of the new one, not the
     * first.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Permission is granted before setup so the activity finds the microphone allowed and listens
     * without requesting it.
     */
    private static ActivityController<MainActivity> launchWithMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void launchShowsTextViewSetsUpJapaneseSpeechAndListens() {
        // Japanese is registered as available before the activity picks a language, and onInit is
        // fired by hand so the success path runs.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        MainActivity activity = launchWithMicrophone().get();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertTrue(activity.findViewById(R.id.textview) instanceof TextView);
        assertEquals(Locale.JAPAN, tts().getCurrentLanguage());
        Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        // The default of 0 makes a missing extra fail the check for exactly one result.
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
    }

    @Test
    public void withoutMicrophoneAsksForItAndListensOnceResumed() {
        // Only create runs and no permission is granted, so the activity must ask for RECORD_AUDIO
        // with code 1000 and not yet listen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();

        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        assertNull(recognizer().getLastRecognizerIntent());

        // Granting afterwards and then resuming shows that listening starts on resume, not only in
        // create.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.start().resume();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer().getLastRecognizerIntent().getAction());
    }

    @Test
    public void resultIsShownSpokenAndListeningGoesOnWithNewRecognizer() {
        MainActivity activity = launchWithMicrophone().get();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("こんにちは")));

        shadowOf(first).triggerOnResults(results);
        // Listening waits until the result has been spoken.
        assertSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Idling runs the steps queued after the result, including speaking it and creating a
        // fresh recognizer.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("こんにちは", ((TextView) activity.findViewById(R.id.textview)).getText().toString());
        assertEquals("こんにちは", tts().getLastSpokenText());
        // QUEUE_FLUSH means a new result cuts off any speech still playing.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts().getQueueMode());
        // The old recognizer is destroyed and a different instance now does the listening.
        assertTrue(shadowOf(first).isDestroyed());
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer().getLastRecognizerIntent().getAction());
    }

    @Test
    public void recognitionErrorsListenAgain() {
        launchWithMicrophone();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A listed code and an unlisted one; the shadow marks the recognizer stopped until it listens again.
        for (int error : new int[] {SpeechRecognizer.ERROR_NO_MATCH, 999}) {
            // Destroying first makes a later isDestroyed of false show that listening really began
            // again.
            recognizer.destroy();
            shadowOf(recognizer).triggerOnError(error);
            // Advancing 500 ms of looper time lets a delayed retry run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertFalse(shadowOf(recognizer).isDestroyed());
        }
    }

    @Test
    public void notificationsAreMutedWhileInFront() {
        // Volume 5 is set before launch so the test can tell muting (0) from restoring (5).
        audio().setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ActivityController<MainActivity> controller = launchWithMicrophone();
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // Pausing restores the volume and destroys the recognizer; resuming mutes again and
        // creates a new one, which recognizer() then returns.
        controller.pause();
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(recognizer().isDestroyed());

        controller.resume();
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertFalse(recognizer().isDestroyed());
    }

    @Test
    public void closeReleasesRecognizerRestoresVolumeAndShutsDownSpeech() {
        audio().setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // A full teardown must release the recognizer, put the volume back and shut down
        // text-to-speech.
        launchWithMicrophone().pause().stop().destroy();

        assertTrue(recognizer().isDestroyed());
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(tts().isShutdown());
    }
}
