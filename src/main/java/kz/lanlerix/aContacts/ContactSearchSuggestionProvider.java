/*
 * Stores recent contact search queries as suggestions under AUTHORITY, recording the query text
 * only.
 */
package kz.lanlerix.aContacts;

import android.content.SearchRecentSuggestionsProvider;

public class ContactSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    final static String AUTHORITY = "kz.lanlerix.aContacts.ContactSearchSuggestionProvider";
    final static int MODE = DATABASE_MODE_QUERIES;

    public ContactSearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
