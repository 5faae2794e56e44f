/*
 * Adjusts the platform alphabet indexer for right-to-left text: when the app runs in right-to-left
 * mode and a word is itself right-to-left, the word is reversed before the base comparison against
 * a section letter. The constructor also records the alphabet length, builds an empty map sized to
 * it and sets up a primary-strength collator.
 */
package kz.lanlerix.aContacts;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.AlphabetIndexer;

import java.text.Collator;

public class CAlphabetIndexer extends AlphabetIndexer {
    private int mAlphabetLength;
    private SparseIntArray mAlphaMap;
    private Collator mCollator;

    public CAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
        mAlphabetLength = alphabet.length();
        mAlphaMap = new SparseIntArray(mAlphabetLength);
        mCollator = Collator.getInstance();
        // Primary strength makes the collator compare only base letters, ignoring case and accent
        // differences.
        mCollator.setStrength(Collator.PRIMARY);
    }


    @Override
    protected int compare(String word, String alphabetLetter) {
        // right-to-left words are reversed before being compared
        if(ContactsCommonActivity.isRTL && Utils.isTextRTL(word)){
            word = TextUtils.getReverse(word,0,word.length()).toString();
            Log.d("-->",word + " = " + alphabetLetter);

        }
        return super.compare(word, alphabetLetter);
    }
}
