/*
 * Fills the dictionary panel with the entries from one lookup, but only while that lookup is still
 * the controller's current request and the panel is visible. Each entry gets its own inflated
 * view. It holds the headword, then the part-of-speech groups with their senses, then the optional
 * origin, derivatives, usage, IPA and phrase sections, and a section is added only when it has
 * content. Senses go through DictionaryView.addDefinition and text goes through setFormattedText,
 * with the dictionary that served the lookup. Afterwards the controller is marked as showing
 * content, its pending request is cleared, and a metric is logged if nothing was found.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.klite.R;
import com.amazon.klite.reader.dictionary.DictionaryView;

import java.util.Iterator;
import java.util.List;

final class DefinitionsRenderer implements Runnable {
    final DefinitionsCallback callback;
    final List entries;

    DefinitionsRenderer(DefinitionsCallback definitionsCallback, List entries) {
        this.callback = definitionsCallback;
        this.entries = entries;
    }

    @Override
    public final void run() {
        // Stale results are dropped without touching controller state. For example, if the user
        // looks up "cat" and then "dog", the "cat" result finds a pending request with a different
        // word and is discarded. DefinitionRequest.equals compares only word and locale, so a
        // repeated request for the same word still accepts the earlier result.
        if (this.callback.controller.pendingRequest != null && this.callback.request.equals(this.callback.controller.pendingRequest) && this.callback.controller.isDictionaryVisible()) {
            DictionaryView view = this.callback.controller.dictionaryView;
            List entries = this.entries;
            DictionaryInfo dictionary = this.callback.info;
            TextView textView;
            List definitions;
            if (CollectionUtils.isEmpty(entries)) {
                view.showError(view.getContext().getString(R.string.dictionary_no_results_found), false);
            } else {
                // Earlier entries are cleared first, so re-rendering after a dictionary switch
                // replaces the list instead of appending to it.
                view.clearEntries();
                view.entriesContainer.setVisibility(View.VISIBLE);
                for (DictionaryEntry entry : (List<DictionaryEntry>) entries) {
                    // Each entry is inflated without a parent and filled completely before it is
                    // attached at the end of the loop body.
                    View entryContainer = DictionaryView.inflate(view.getContext(), R.layout.dictionary_entry_view, null);
                    textView = (TextView) entryContainer.findViewById(R.id.headword);
                    view.setFormattedText(textView, entry.headword, dictionary);
                    List definitionsGroups = entry.definitionsGroups;
                    if (!CollectionUtils.isEmpty(definitionsGroups)) {
                        ViewGroup definitionsGroupsContainer = (ViewGroup) entryContainer.findViewById(R.id.definitions_groups_container);
                        Iterator it = definitionsGroups.iterator();
                        while (it.hasNext()) {
                            DefinitionGroup group = (DefinitionGroup) it.next();
                            View partOfSpeechAndDefinitionsContainer = DictionaryView.inflate(view.getContext(), R.layout.definitions_group_view, null);
                            String partOfSpeech = group.partOfSpeech;
                            // A blank part of speech leaves the text view with the visibility the
                            // layout gives it.
                            if (!StringUtils2.isBlank(partOfSpeech)) {
                                textView = (TextView) partOfSpeechAndDefinitionsContainer.findViewById(R.id.part_of_speech);
                                view.setFormattedText(textView, partOfSpeech, dictionary);
                                textView.setVisibility(View.VISIBLE);
                            }
                            definitions = group.definitions;
                            if (!CollectionUtils.isEmpty(definitions)) {
                                ViewGroup definitionsContainer = (ViewGroup) partOfSpeechAndDefinitionsContainer.findViewById(R.id.definitions_container);
                                Iterator it2 = definitions.iterator();
                                while (it2.hasNext()) {
                                    view.addDefinition(definitionsContainer, (DictionarySense) it2.next(), dictionary);
                                }
                            }
                            // Groups are attached in list order, so senses appear grouped as the
                            // service returned them.
                            definitionsGroupsContainer.addView(partOfSpeechAndDefinitionsContainer);
                        }
                    }
                    EntryOrigin origin = entry.origin;
                    // Origin, derivatives, usage and IPA all follow one pattern: reveal the
                    // container, tint the heading with the themed text colour, then set the
                    // formatted text. A null or blank value leaves the section as the layout
                    // defines it.
                    if (!(origin == null || StringUtils2.isBlank(origin.origin))) {
                        ViewGroup originContainer = (ViewGroup) entryContainer.findViewById(R.id.origin_container);
                        originContainer.setVisibility(View.VISIBLE);
                        textView = (TextView) entryContainer.findViewById(R.id.origin_heading);
                        textView.setTextColor(view.getThemedTextColor());
                        textView = (TextView) entryContainer.findViewById(R.id.origin_text_view);
                        view.setFormattedText(textView, origin.origin, dictionary);
                    }
                    String derivatives = entry.derivatives;
                    if (!StringUtils2.isBlank(derivatives)) {
                        ViewGroup derivativesContainer = (ViewGroup) entryContainer.findViewById(R.id.derivatives_container);
                        derivativesContainer.setVisibility(View.VISIBLE);
                        textView = (TextView) entryContainer.findViewById(R.id.derivatives_heading);
                        textView.setTextColor(view.getThemedTextColor());
                        textView = (TextView) entryContainer.findViewById(R.id.derivatives_text_view);
                        view.setFormattedText(textView, derivatives, dictionary);
                    }
                    String usage = entry.usage;
                    if (!StringUtils2.isBlank(usage)) {
                        ViewGroup usageContainer = (ViewGroup) entryContainer.findViewById(R.id.usage_container);
                        usageContainer.setVisibility(View.VISIBLE);
                        textView = (TextView) entryContainer.findViewById(R.id.usage_heading);
                        textView.setTextColor(view.getThemedTextColor());
                        textView = (TextView) entryContainer.findViewById(R.id.usage_text_view);
                        view.setFormattedText(textView, usage, dictionary);
                    }
                    String ipa = entry.ipa;
                    if (!StringUtils2.isBlank(ipa)) {
                        ViewGroup ipaContainer = (ViewGroup) entryContainer.findViewById(R.id.ipa_container);
                        ipaContainer.setVisibility(View.VISIBLE);
                        textView = (TextView) entryContainer.findViewById(R.id.ipa_heading);
                        textView.setTextColor(view.getThemedTextColor());
                        textView = (TextView) entryContainer.findViewById(R.id.ipa_text_view);
                        view.setFormattedText(textView, ipa, dictionary);
                    }
                    // Each phrase gets its own inflated view, holding the phrase text as a bullet
                    // line and its senses below it.
                    List<Phrase> phrases = entry.phrases;
                    if (!CollectionUtils.isEmpty(phrases)) {
                        ViewGroup phrasesContainer = (ViewGroup) entryContainer.findViewById(R.id.phrases_container);
                        phrasesContainer.setVisibility(View.VISIBLE);
                        textView = (TextView) entryContainer.findViewById(R.id.phrases_heading);
                        textView.setTextColor(view.getThemedTextColor());
                        ViewGroup phrasesItemViewsContainer = (ViewGroup) entryContainer.findViewById(R.id.phrase_item_views_container);
                        Iterator<Phrase> it3 = phrases.iterator();
                        while (it3.hasNext()) {
                            Phrase phrase = it3.next();
                            View phraseSensesContainer = DictionaryView.inflate(view.getContext(), R.layout.phrase_view, null);
                            textView = (TextView) phraseSensesContainer.findViewById(R.id.bullet_text);
                            view.setFormattedText(textView, phrase.phrase, dictionary);
                            definitions = phrase.definitions;
                            if (!CollectionUtils.isEmpty(definitions)) {
                                ViewGroup senseViewsContainer = (ViewGroup) phraseSensesContainer.findViewById(R.id.definitions_container);
                                Iterator it4 = definitions.iterator();
                                while (it4.hasNext()) {
                                    view.addDefinition(senseViewsContainer, (DictionarySense) it4.next(), dictionary);
                                }
                            }
                            phrasesItemViewsContainer.addView(phraseSensesContainer);
                        }
                    }
                    // Entries are appended in service order, so the first returned entry is shown
                    // at the top.
                    view.entriesContainer.addView(entryContainer);
                }
            }
            // This also runs for an empty result. contentShown makes requestDefinition skip
            // further lookups, and the null pending request stops a later sync success from
            // repeating this lookup.
            this.callback.controller.contentShown = true;
            this.callback.controller.pendingRequest = null;
            // The not-found metric is suffixed with the serving dictionary's asin; for example, an
            // asin "X" gives the suffix "_X".
            if (CollectionUtils.isEmpty(this.entries)) {
                Metrics.logSuffixedEventCount(Metrics.Screen.DICTIONARY,
                        Metrics.EventName.DICTIONARY_WORD_NOT_FOUND, "_" + this.callback.info.asin, this.callback.controller.activity);
            }
        }
    }
}
