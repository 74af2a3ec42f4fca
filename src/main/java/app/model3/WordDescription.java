/*
 * Holds one word entry, NativeWord and LearnWord, with their Pos, Numb and Gender IDs and strings,
 * prefixes, suffixes, phoneme, transliteration, image and sound IDs and flags, and carries it
 * between Android components as a Parcelable. Three constructors fill different subsets of the
 * fields. A fourth constructor rebuilds an instance from a Parcel in exactly the order
 * writeToParcel writes it. equals, hashCode and toString cover all 35 fields, so two instances
 * match only when every ID, flag and string, nulls included, is the same.
 */
package app.model3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class WordDescription implements Parcelable {
    /**
     * AppID is 2 from this initializer unless the eleven-argument constructor sets it to 3; the
     * Parcel constructor restores whatever value was written.
     */
    public int AppID = 2;
    public int ProgressID = 1;
    public int ImageID = 0;
    public int SoundID = 0;
    public String NativeWord = "";
    public String LearnWord = "";
    /**
     * Unlike NativeWord and LearnWord, this field and the Trl, Short, prefix and suffix strings
     * below have no initializer and start null.
     */
    public String NoPhraseSpaceWord;
    public int NativePosID = 0;
    public int LearnPosID = 0;
    public String NativePosTrl;
    public String LearnPosTrlNative;
    public String LearnPosTrl;
    public int NativeNumbID = 0;
    public int LearnNumbID = 0;
    public String NativeNumbTrl;
    public String LearnNumbTrlNative;
    public String LearnNumbTrl;
    public int NativeGenderID = 0;
    public int LearnGenderID = 0;
    public String NativeGenderTrl;
    public String LearnGenderTrlNative;
    public String LearnGenderTrl;
    public String NativeGenderShort;
    public String LearnGenderShortNative;
    public String LearnGenderShort;
    public String WordPhoneme = "";
    public String transliteration = "";
    /**
     * This is not a parameter of the 32-argument constructor, so it stays 0 there.
     */
    public int formalInformalState = 0;
    public String NativePrefix;
    public String NativeSuffix;
    public String LearnPrefix;
    public String LearnSuffix;
    /**
     * Filled from the animationEndChar argument of the 32-argument constructor; the
     * eleven-argument constructor leaves it at 0.
     */
    public int animation = 0;
    public boolean knowWp = false;
    public String stressMarks = "";

    /**
     * Keeps AppID 2 and ProgressID 1 from the initializers and every other ID at 0, so any two
     * instances built this way are equal.
     */
    public WordDescription(){
        // Only this constructor starts these as empty strings; the others may leave them null
        NoPhraseSpaceWord = "";
        NativePosTrl = "";
        LearnPosTrlNative = "";
        LearnPosTrl = "";
        NativeNumbTrl = "";
        LearnNumbTrlNative = "";
        LearnNumbTrl = "";
        NativeGenderTrl = "";
        LearnGenderTrlNative = "";
        LearnGenderTrl = "";
        NativeGenderShort = "";
        LearnGenderShortNative = "";
        LearnGenderShort = "";
        NativePrefix = "";
        NativeSuffix = "";
        LearnPrefix = "";
        LearnSuffix = "";
    }

    /**
     * Leaves the Pos, Numb and Gender IDs at 0, and leaves the strings this constructor does not
     * set null. Such an instance never equals a default one, whose strings are "", and its
     * toString shows 'null' for them.
     */
    public WordDescription(int progressID, String nativeWord, String learnWord, String learnPhoneme,
                           String transLearnNative, int imageID, int soundID, int formalInformalState,
                           String noPhraseSpaceWord, boolean isKnowWp, String stressMarks) {
        // The 3 here takes part in equals and hashCode, so an instance from this constructor never
        // equals one with the default AppID 2.
        AppID = 3;
        ProgressID = progressID;
        NativeWord = nativeWord;
        LearnWord = learnWord;
        WordPhoneme = learnPhoneme;
        this.transliteration = transLearnNative;
        ImageID = imageID;
        SoundID = soundID;
        this.formalInformalState = formalInformalState;
        this.NoPhraseSpaceWord = noPhraseSpaceWord;
        this.knowWp = isKnowWp;
        this.stressMarks = stressMarks;
    }


    /**
     * Sets every field except AppID and formalInformalState, which keep 2 and 0. Null string
     * arguments are stored as given.
     */
    public WordDescription(int progressID,
                           String NativeWord, String LearnWord, int NativePosID, int LearnPosID,
                           String NativePosTrl, String LearnPosTrlNative, String LearnPosTrl,
                           int NativeNumbID, int LearnNumbID,
                           String NativeNumbTrl, String LearnNumbTrlNative, String LearnNumbTrl,
                           int NativeGenderID, int LearnGenderID,
                           String NativeGenderTrl, String LearnGenderTrlNative, String LearnGenderTrl,
                           String NativeGenderShort, String LearnGenderShortNative, String LearnGenderShort,
                           String WordPhoneme, String transliteration, int ImageID, int SoundID,
                           String NativePrefix, String NativeSuffix, String LearnPrefix, String LearnSuffix,
                           int animationEndChar, boolean knowWp, String Stress_marks) {

        ProgressID = progressID;
        this.NativeWord = NativeWord;
        this.LearnWord = LearnWord;
        this.NativePosID = NativePosID;
        this.LearnPosID = LearnPosID;
        this.NativePosTrl = NativePosTrl;
        this.LearnPosTrlNative = LearnPosTrlNative;
        this.LearnPosTrl = LearnPosTrl;
        this.NativeNumbID = NativeNumbID;
        this.LearnNumbID = LearnNumbID;
        this.NativeNumbTrl = NativeNumbTrl;
        this.LearnNumbTrlNative = LearnNumbTrlNative;
        this.LearnNumbTrl = LearnNumbTrl;
        this.NativeGenderID = NativeGenderID;
        this.LearnGenderID = LearnGenderID;
        this.NativeGenderTrl = NativeGenderTrl;
        this.LearnGenderTrlNative = LearnGenderTrlNative;
        this.LearnGenderTrl = LearnGenderTrl;
        this.NativeGenderShort = NativeGenderShort;
        this.LearnGenderShortNative = LearnGenderShortNative;
        this.LearnGenderShort = LearnGenderShort;
        this.WordPhoneme = WordPhoneme;
        this.transliteration = transliteration;
        this.ImageID = ImageID;
        this.SoundID = SoundID;
        this.NativePrefix = NativePrefix;
        this.NativeSuffix = NativeSuffix;
        this.LearnPrefix = LearnPrefix;
        this.LearnSuffix = LearnSuffix;
        this.animation = animationEndChar;
        this.knowWp = knowWp;
        this.stressMarks = Stress_marks;
    }


    /**
     * Reads fields in the exact order and type that writeToParcel wrote them. Adding, moving or
     * dropping a read without the matching write shifts every later value, e.g. reading NativeWord
     * before SoundID would consume SoundID's int slot as a string.
     */
    public WordDescription(Parcel in) {
        AppID = in.readInt();
        ProgressID = in.readInt();
        ImageID = in.readInt();
        SoundID = in.readInt();

        NativeWord = in.readString();
        LearnWord = in.readString();
        NoPhraseSpaceWord = in.readString();

        NativePosID = in.readInt();
        LearnPosID = in.readInt();
        NativePosTrl = in.readString();
        LearnPosTrlNative = in.readString();
        LearnPosTrl = in.readString();

        NativeNumbID = in.readInt();
        LearnNumbID = in.readInt();
        NativeNumbTrl = in.readString();
        LearnNumbTrlNative = in.readString();
        LearnNumbTrl = in.readString();

        NativeGenderID = in.readInt();
        LearnGenderID = in.readInt();
        NativeGenderTrl = in.readString();
        LearnGenderTrlNative = in.readString();
        LearnGenderTrl = in.readString();
        NativeGenderShort = in.readString();
        LearnGenderShortNative = in.readString();
        LearnGenderShort = in.readString();

        WordPhoneme = in.readString();
        transliteration = in.readString();
        // formalInformalState sits after transliteration in the stream, not with the leading ints,
        // and must be read there.
        formalInformalState = in.readInt();

        NativePrefix = in.readString();
        NativeSuffix = in.readString();
        LearnPrefix = in.readString();
        LearnSuffix = in.readString();
        animation = in.readInt();
        // knowWp travels as a byte, and any nonzero byte reads back as true.
        knowWp = in.readByte() != 0;
        stressMarks = in.readString();
    }

    /**
     * Parcelable needs this static CREATOR. createFromParcel delegates to the Parcel constructor,
     * and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<WordDescription> CREATOR = new Creator<WordDescription>() {
        @Override
        public WordDescription createFromParcel(Parcel in) {
            return new WordDescription(in);
        }

        @Override
        public WordDescription[] newArray(int size) {
            return new WordDescription[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(AppID);
        dest.writeInt(ProgressID);
        dest.writeInt(ImageID);
        dest.writeInt(SoundID);

        dest.writeString(NativeWord);
        dest.writeString(LearnWord);
        dest.writeString(NoPhraseSpaceWord);

        dest.writeInt(NativePosID);
        dest.writeInt(LearnPosID);
        dest.writeString(NativePosTrl);
        dest.writeString(LearnPosTrlNative);
        dest.writeString(LearnPosTrl);

        dest.writeInt(NativeNumbID);
        dest.writeInt(LearnNumbID);
        dest.writeString(NativeNumbTrl);
        dest.writeString(LearnNumbTrlNative);
        dest.writeString(LearnNumbTrl);

        dest.writeInt(NativeGenderID);
        dest.writeInt(LearnGenderID);
        dest.writeString(NativeGenderTrl);
        dest.writeString(LearnGenderTrlNative);
        dest.writeString(LearnGenderTrl);
        dest.writeString(NativeGenderShort);
        dest.writeString(LearnGenderShortNative);
        dest.writeString(LearnGenderShort);

        dest.writeString(WordPhoneme);
        dest.writeString(transliteration);
        dest.writeInt(formalInformalState);

        dest.writeString(NativePrefix);
        dest.writeString(NativeSuffix);
        dest.writeString(LearnPrefix);
        dest.writeString(LearnSuffix);
        dest.writeInt(animation);
        dest.writeByte((byte) (knowWp ? 1 : 0));
        dest.writeString(stressMarks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only some fields have getters; LearnPosTrl, NativePosTrl, NativeNumbTrl, NativeGenderTrl and
     * others are read through their public fields.
     */
    public int getAppID() {
        return AppID;
    }

    public int getProgressID() {
        return ProgressID;
    }

    public int getImageID() {
        return ImageID;
    }

    public int getSoundID() {
        return SoundID;
    }

    public String getNoPhraseSpaceWord() {
        return NoPhraseSpaceWord;
    }

    public int getNativePosID() {
        return NativePosID;
    }

    public int getLearnPosID() {
        return LearnPosID;
    }

    public String getLearnPosTrlNative() {
        return LearnPosTrlNative;
    }

    public int getNativeGenderID() {
        return NativeGenderID;
    }

    public int getLearnGenderID() {
        return LearnGenderID;
    }

    public String getNativeGenderShort() {
        return NativeGenderShort;
    }

    public String getLearnGenderShort() {
        return LearnGenderShort;
    }

    public String getLearnGenderTrlNative() {
        return LearnGenderTrlNative;
    }

    public int getFormalInformalState() {
        return formalInformalState;
    }

    public String getNativePrefix() {
        return NativePrefix;
    }

    public String getLearnPrefix() {
        return LearnPrefix;
    }

    public String getLearnSuffix() {
        return LearnSuffix;
    }

    public int getAnimation() {
        return animation;
    }

    public boolean isKnowWp() {
        return knowWp;
    }

    /**
     * knowWp is part of equals and hashCode, so setting it changes the hash of an instance already
     * held in a hash-based collection.
     */
    public void setKnowWp(boolean knowWp) {
        this.knowWp = knowWp;
    }

    public String getWordPhoneme() {
        return WordPhoneme;
    }

    public String getTransliteration() {
        return transliteration;
    }

    public String getNativeSuffix() {
        return NativeSuffix;
    }

    public String getLearnWord() {
        return LearnWord;
    }

    public String getStressMarks() {
        return stressMarks;
    }

    public int getLearnNumbID() {
        return LearnNumbID;
    }

    public String getLearnNumbTrlNative() {
        return LearnNumbTrlNative;
    }

    public String getNativeWord() {
        return NativeWord;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all 35 fields, with strings going through Objects.equals, so two nulls match
        // but null and "" do not. For example, a default instance and one from the 32-argument
        // constructor with a null NativePrefix differ even when everything else matches.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WordDescription that = (WordDescription) o;
        return AppID == that.AppID && ProgressID == that.ProgressID && ImageID == that.ImageID && SoundID == that.SoundID && NativePosID == that.NativePosID && LearnPosID == that.LearnPosID && NativeNumbID == that.NativeNumbID && LearnNumbID == that.LearnNumbID && NativeGenderID == that.NativeGenderID && LearnGenderID == that.LearnGenderID && formalInformalState == that.formalInformalState && animation == that.animation && knowWp == that.knowWp && Objects.equals(NativeWord, that.NativeWord) && Objects.equals(LearnWord, that.LearnWord) && Objects.equals(NoPhraseSpaceWord, that.NoPhraseSpaceWord) && Objects.equals(NativePosTrl, that.NativePosTrl) && Objects.equals(LearnPosTrlNative, that.LearnPosTrlNative) && Objects.equals(LearnPosTrl, that.LearnPosTrl) && Objects.equals(NativeNumbTrl, that.NativeNumbTrl) && Objects.equals(LearnNumbTrlNative, that.LearnNumbTrlNative) && Objects.equals(LearnNumbTrl, that.LearnNumbTrl) && Objects.equals(NativeGenderTrl, that.NativeGenderTrl) && Objects.equals(LearnGenderTrlNative, that.LearnGenderTrlNative) && Objects.equals(LearnGenderTrl, that.LearnGenderTrl) && Objects.equals(NativeGenderShort, that.NativeGenderShort) && Objects.equals(LearnGenderShortNative, that.LearnGenderShortNative) && Objects.equals(LearnGenderShort, that.LearnGenderShort) && Objects.equals(WordPhoneme, that.WordPhoneme) && Objects.equals(transliteration, that.transliteration) && Objects.equals(NativePrefix, that.NativePrefix) && Objects.equals(NativeSuffix, that.NativeSuffix) && Objects.equals(LearnPrefix, that.LearnPrefix) && Objects.equals(LearnSuffix, that.LearnSuffix) && Objects.equals(stressMarks, that.stressMarks);
    }

    @Override
    public int hashCode() {
        // Hashes the same 35 fields that equals compares, so equal instances always share a hash.
        return Objects.hash(AppID, ProgressID, ImageID, SoundID, NativeWord, LearnWord, NoPhraseSpaceWord, NativePosID, LearnPosID, NativePosTrl, LearnPosTrlNative, LearnPosTrl, NativeNumbID, LearnNumbID, NativeNumbTrl, LearnNumbTrlNative, LearnNumbTrl, NativeGenderID, LearnGenderID, NativeGenderTrl, LearnGenderTrlNative, LearnGenderTrl, NativeGenderShort, LearnGenderShortNative, LearnGenderShort, WordPhoneme, transliteration, formalInformalState, NativePrefix, NativeSuffix, LearnPrefix, LearnSuffix, animation, knowWp, stressMarks);
    }

    @Override
    public String toString() {
        // Lists every field, with each string value wrapped in single quotes, so a null one prints
        // as 'null'.
        return "WP_Description{" +
                "AppID=" + AppID +
                ", progressID=" + ProgressID +
                ", imageID=" + ImageID +
                ", soundID=" + SoundID +
                ", NativeWord='" + NativeWord + '\'' +
                ", LearnWord='" + LearnWord + '\'' +
                ", NoPhraseSpaceWord='" + NoPhraseSpaceWord + '\'' +
                ", NativePosID=" + NativePosID +
                ", LearnPosID=" + LearnPosID +
                ", NativePosTrl='" + NativePosTrl + '\'' +
                ", LearnPosTrlNative='" + LearnPosTrlNative + '\'' +
                ", LearnPosTrl='" + LearnPosTrl + '\'' +
                ", NativeNumbID=" + NativeNumbID +
                ", LearnNumbID=" + LearnNumbID +
                ", NativeNumbTrl='" + NativeNumbTrl + '\'' +
                ", LearnNumbTrlNative='" + LearnNumbTrlNative + '\'' +
                ", LearnNumbTrl='" + LearnNumbTrl + '\'' +
                ", NativeGenderID=" + NativeGenderID +
                ", LearnGenderID=" + LearnGenderID +
                ", NativeGenderTrl='" + NativeGenderTrl + '\'' +
                ", LearnGenderTrlNative='" + LearnGenderTrlNative + '\'' +
                ", LearnGenderTrl='" + LearnGenderTrl + '\'' +
                ", NativeGenderShort='" + NativeGenderShort + '\'' +
                ", LearnGenderShortNative='" + LearnGenderShortNative + '\'' +
                ", LearnGenderShort='" + LearnGenderShort + '\'' +
                ", WordPhoneme='" + WordPhoneme + '\'' +
                ", transliteration='" + transliteration + '\'' +
                ", formalInformalState=" + formalInformalState +
                ", NativePrefix='" + NativePrefix + '\'' +
                ", NativeSuffix='" + NativeSuffix + '\'' +
                ", LearnPrefix='" + LearnPrefix + '\'' +
                ", LearnSuffix='" + LearnSuffix + '\'' +
                ", animation=" + animation +
                ", knowWp=" + knowWp +
                ", stressMarks='" + stressMarks + '\'' +
                '}';
    }
}
