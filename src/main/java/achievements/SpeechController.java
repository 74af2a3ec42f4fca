package achievements;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

/**
 * Controller for the Android speech recognizer.
 * Starts and stops recognition and passes censored results to a listener.
 */
public class SpeechController implements RecognitionListener {

	public CallbackHolder callbackHolder;
	public SpeechRecognizer recognizer;
	public ArrayList<String> slangs;
	/**
	 * Passed as EXTRA_LANGUAGE; only applied when a recognizer is created.
	 */
	public String language = "en";
	public int maxResults = 1;
	/**
	 * Set at start, cleared by an error or the first result; onResults only reports text while it
	 * is true.
	 */
	public boolean listening;

	/**
	 * Returns the callback holder, creating it when needed
	 *
	 * @return callback ptr
	 */
	public final CallbackHolder getCallbackHolder() {
		// Created lazily so a listener can be set before any recognition starts.
		if (callbackHolder != null) return callbackHolder;
		callbackHolder = new CallbackHolder();
		return callbackHolder;
	}

	/**
	 * Checks if device support speech recognition.
	 *
	 * @param context - application context
	 * @return true if feature is here and recognition can be done
	 */
	public boolean isRecognitionAvailable(Context context) {
		return SpeechRecognizer.isRecognitionAvailable(context);
	}

	/**
	 * Starts listening to the microphone, or stops an active recognizer.
	 *
	 * @param context - activity to run this from
	 */
	public void startListening(Context context) {

		logging.Logger.getInstance().i("sdfjifrekuvhbrke", "call open speech");
		if (slangs == null) {
			// Loaded once; a failed load leaves an empty list and later calls do not retry.
			slangs = loadSlangs(context);
		}

		if (recognizer == null) {
			try {
				// Set before creation so a result arriving early is still accepted.
				listening = true;
				recognizer = SpeechRecognizer.createSpeechRecognizer(context);
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
				// Read at start time, so setMaxResults only affects the next session.
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
				intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
				intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
				recognizer.setRecognitionListener(this);
				recognizer.startListening(intent);
			} catch (SecurityException se) {
				// A denied microphone permission leaves no recognizer, so the next call tries to
				// create one again.
				recognizer = null;
			}
		} else {
			// A second call while a recognizer exists acts as a toggle and stops it.
			stopRecognizer();
			// Restarts only if the previous session had ended by an error or result.
			if (!listening) {
				startListening(context);
			}
		}
	}

	/**
	 * Destroy speech recognizer
	 */
	public void stopRecognizer() {

		try {
			if (recognizer != null) {
				recognizer.stopListening();
				recognizer.destroy();
			}

		} catch (IllegalArgumentException arg) {
		}

		// Cleared even if destroy threw, so the next start makes a new recognizer.
		recognizer = null;
		if (callbackHolder != null && CallbackHolder.getListener(callbackHolder) != null) {
			// onFinished fires on every stop, including when no recognizer existed.
			CallbackHolder.getListener(callbackHolder).onFinished();
		}
	}

	/**
	 * Masks the first slang word found in the speech text with "*", keeping its first letter
	 *
	 * @param speechText - string with text
	 * @return censored text
	 */
	public final String censorSlangs(String speechText) {
		try {
			for (String b : slangs) {
				// slangs is sorted longest first, so a longer word is masked in preference to a
				// shorter word it contains.
				if (b.equalsIgnoreCase(speechText) || speechText.contains(b)) {
					// Example: "damn" becomes "d***"; every occurrence of that one word is
					// replaced, then the loop stops.
					speechText = speechText.replace(b, b.substring(0, 1) + b.substring(1).replaceAll(".", "*"));
					break;
				}
			}
		} catch (Exception ex) {
		}
		return speechText;
	}

	/**
	 * Loads the slang words from application assets, longest first
	 *
	 * @param context - context ptr
	 * @return list of slang words
	 */
	public final ArrayList<String> loadSlangs(Context context) {
		ArrayList<String> slangs = new ArrayList<>();
		try {
			AssetManager manager = context.getAssets();
			if (manager != null) {
				InputStream inputStream = manager.open("slangs.txt");
				Scanner scanner = new Scanner(inputStream);
				while (scanner.hasNext()) {
					// Tokens are split on whitespace, so each slang entry is a single word.
					slangs.add(scanner.next().trim());
				}
				scanner.close();
				inputStream.close();
			}
			// Sorts by length only, longest first; ties keep their file order because the sort is
			// stable.
			Collections.sort(slangs, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					if (o1.length() == o2.length()) {
						return 0;
					} else if (o1.length() > o2.length()) {
						return -1;
					} else {
						return 1;
					}
				}
			});
		} catch (Exception ex) {
		}
		return slangs;
	}

	/**
	 * Set speech language
	 * Standard is en
	 *
	 * @param language - language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Sets bunch of speech results that will be returned in onResults function
	 *
	 * @param maxResults - maximum number of results
	 */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * Sets the listener for recognition events
	 *
	 * @param resultListener - callback ptr
	 */
	public void setResultListener(ResultListener resultListener) {
		CallbackHolder.setListener(getCallbackHolder(), resultListener);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		logging.Logger.getInstance().i("sdfjifrekuvhbrke", "onReadyForSpeech");
		if (callbackHolder != null && CallbackHolder.getListener(callbackHolder) != null) {
			CallbackHolder.getListener(callbackHolder).onReady();
		}
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onError(int error) {
		logging.Logger.getInstance().i("sdfjifrekuvhbrke", "onError");
		listening = false;
		if (callbackHolder != null && CallbackHolder.getListener(callbackHolder) != null) {
			CallbackHolder.getListener(callbackHolder).onFailure(error);
		}
	}

	@Override
	public void onResults(Bundle results) {
		// Results after an error or a second result are reported as failure code -1 instead.
		if (listening) {
			listening = false;
			if (callbackHolder != null && CallbackHolder.getListener(callbackHolder) != null) {
				ArrayList<String> resultsList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				// Only the top candidate is used; an empty or missing list is reported as a null
				// result.
				if (resultsList != null && resultsList.size() > 0 && !resultsList.get(0).isEmpty()) {
					String result = censorSlangs(resultsList.get(0));
					logging.Logger.getInstance().i("sdfjifrekuvhbrke", "onResults: " + result);
					CallbackHolder.getListener(callbackHolder).onResult(result);
				} else {
					CallbackHolder.getListener(callbackHolder).onResult(null);
				}
			}
		} else {
			if (callbackHolder != null && CallbackHolder.getListener(callbackHolder) != null) {
				CallbackHolder.getListener(callbackHolder).onFailure(-1);
			}
		}
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	/**
	 * Custom callback holder
	 */
	public static class CallbackHolder {

		public ResultListener listener;

		public static ResultListener getListener(CallbackHolder holder) {
			return holder.listener;
		}

		public static void setListener(CallbackHolder holder, ResultListener listener) {
			holder.listener = listener;
		}
	}

	/**
	 * Listener for recognition events
	 */
	public interface ResultListener {

		/**
		 * Called when recognition engine ready to start listening
		 */
		void onReady();

		/**
		 * Called when some error occurred
		 *
		 * @param error - error code
		 */
		void onFailure(int error);

		/**
		 * Called when the recognizer is stopped
		 */
		void onFinished();

		/**
		 * Called when full information retrieved
		 *
		 * @param text - text from speech
		 */
		void onResult(String text);
	}
}
