package app.rules;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import achievements.GameResultCallback;
import app.progress.HintsRepository;
import app.quiz.BaseTutorialFragment;
import app.resources.ResourceIds;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.utils.AppUtils;
import model2.MediaEntry;
import model2.PageRange;

import java.util.ArrayList;

/**
 * Base of the grammar rules games hosted by RulesActivity. It reads the level of the game from the
 * "alphabetLearnLevelsData" argument (topic, subtopic, game id, game type, the rule's words and the
 * word to ask), keeps the counts of right and wrong answers, gives the rewards, and at the end
 * records the result and asks the host for the next game.
 */
public abstract class BaseGameFragment extends BaseTutorialFragment {
    public RulesActivity host;
    public PageRange levelData;
    /** The word the game asks for, the rule's words and the words chosen for this game. */
    public MediaEntry wordPicker;
    public ArrayList<MediaEntry> mediaEntries = new ArrayList<>();
    public ArrayList<MediaEntry> selectedMedia;
    /** The asked word: id, text, its markup, its sound form, the form's id and the rule id. */
    public int wordId, extraInfo, ruleId;
    public String word = "", imagePath = "", audioPath = "";
    public int position, topicId, subtopicId, gameId, gameType, currentIndex;
    public int trueAnswers, wrongAnswers, lastWrongId = -1;
    public boolean touchEnabled = true, repeatingGames, gameFinished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof RulesActivity) host = (RulesActivity) getActivity();
        Bundle args = getArguments();
        if (args == null) return;
        position = args.getInt("position");
        repeatingGames = args.getBoolean("RepeatingGamesState");
        levelData = (PageRange) args.getSerializable("alphabetLearnLevelsData");
        if (levelData != null) {
            topicId = levelData.getStart();
            subtopicId = levelData.getEnd();
            gameId = appId = levelData.getPosition();
            gameType = levelData.getSize();
            if (levelData.getItems() != null) mediaEntries = new ArrayList<MediaEntry>(levelData.getItems());
            if (levelData.getExtras() != null) selectedMedia = new ArrayList<MediaEntry>(levelData.getExtras());
            wordPicker = levelData.getOwner();
            if (wordPicker != null) {
                wordId = wordPicker.getId();
                word = wordPicker.getWord();
                imagePath = wordPicker.getImagePath();
                audioPath = wordPicker.getAudioPath();
                extraInfo = wordPicker.getExtraInfo();
                ruleId = wordPicker.getGroupId();
            }
        }
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("rulesIndex");
            trueAnswers = savedInstanceState.getInt("rulesTrue");
            wrongAnswers = savedInstanceState.getInt("rulesWrong");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("rulesIndex", currentIndex);
        outState.putInt("rulesTrue", trueAnswers);
        outState.putInt("rulesWrong", wrongAnswers);
    }

    /** Plays a word of the rule; slow plays it at the user's slower setting. */
    public GameResultCallback playWord(int mediaId, boolean slow, long delay) {
        return host.playAudio(1, "w_", mediaId, slow, delay);
    }

    public void stopPlayback() {
        if (host != null) host.stopPlayback();
    }

    /** Input is taken only while the host is in front. */
    public boolean isInputEnabled() {
        return host != null && !host.isPaused;
    }

    /** Spends one hint to show the answer; with none left the store opens and false is returned. */
    public boolean canUseHint() {
        if (new HintsRepository().loadHints(getActivity())[0] > 0) {
            new HintsRepository().addHints(getActivity(), -1, 0);
            host.updateCounterDefault(1, gameId, true);
            return true;
        }
        host.initBilling(1);
        return false;
    }

    public void saveAnswer(int mediaId, int result) {
        saveAnswer(extraInfo, mediaId, result);
    }

    /**
     * Records an answer for a word of a rule's form: result 1 is right (counted and rewarded), 2
     * shown by a hint. A word already answered wrong earns no reward.
     */
    public void saveAnswer(int formId, int mediaId, int result) {
        if (host == null) return;
        boolean right = result == 1 && lastWrongId != mediaId;
        if (right) {
            int[] rewards = AppUtils.computeRewards(getActivity(), topicId, subtopicId, currentIndex, 1);
            host.addFlowers(rewards[0]);
            host.addBeesIfAllowed(rewards[1]);
            host.updateCounterDefault(1, gameId, true);
            trueAnswers++;
        }
        host.recordWrongWord(topicId, subtopicId, formId, gameType, mediaId, right);
        lastWrongId = -1;
    }

    /** A right step inside a word (a letter) earns flowers. */
    public void addScore(int count) {
        if (host == null) return;
        host.addFlowers(count);
        host.updateCounterDefault(1, gameId, true);
    }

    /** A wrong answer counts once for the same word in a row. */
    public void onWrongAnswer(int mediaId) {
        if (host == null || lastWrongId == mediaId) return;
        wrongAnswers++;
        lastWrongId = mediaId;
        host.recordWrongWord(topicId, subtopicId, extraInfo, gameType, mediaId, false);
    }

    /** Shows a chip or letter as answered: state 1 right, any other wrong; it takes no more taps. */
    public void applyChipState(View layout, View text, int state) {
        layout.setBackground(ContextCompat.getDrawable(getActivity(), state == 1 ? ResourceIds.correctBackground : ResourceIds.wrongBackground));
        layout.setClickable(false);
        if (text instanceof TextView) text.setEnabled(false);
    }

    public void animateOptionBackground(View view, int fromRes, int toRes, boolean keep) {
        AppUtils.animateBackground(getActivity(), view, fromRes, toRes, 500);
        if (!keep) view.postDelayed(() -> view.setBackground(ContextCompat.getDrawable(view.getContext(), fromRes)), 1000);
    }

    /**
     * Ends the game once: records its result, keeps a game with mistakes for the repeat pass and
     * lets the host open the next game after the sound of the given length.
     */
    public void finishGame(int id, long soundDuration) {
        if (gameFinished || host == null) return;
        gameFinished = true;
        touchEnabled = false;
        host.recordGameResult(topicId, subtopicId, id, gameType, trueAnswers, wrongAnswers);
        if (wrongAnswers > 0 && !repeatingGames && host.alphabetLevelsFalse != null && levelData != null) host.alphabetLevelsFalse.add(levelData);
        host.advanceGame(wrongAnswers, soundDuration);
    }
}
