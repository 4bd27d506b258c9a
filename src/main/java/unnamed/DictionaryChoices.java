/*
 * Holds the dictionaries offered for one language and the one the user chose, and sorts that list
 * in place when constructed. The caller's list itself is reordered, not a copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class DictionaryChoices {
    DictionaryInfo selected = null;
    public List<DictionaryInfo> dictionaries = new ArrayList();

    public DictionaryChoices(List<DictionaryInfo> dictionaries, DictionaryInfo selected) {
        this.dictionaries = dictionaries;
        this.selected = selected;
        Collections.sort(dictionaries, new Comparator() {
            @Override
            public final int compare(Object obj, Object obj2) {
                String str;
                String str2;
                DictionaryInfo first = (DictionaryInfo) obj;
                DictionaryInfo second = (DictionaryInfo) obj2;
                // Dictionaries whose localeFrom equals their localeTo come first, ordered by
                // title; all others follow, ordered by localeTo. For example, same-locale titles
                // "B" and "A" plus one to "fr" sort as A, B, then the "fr" one.
                if (StringUtils2.equals(first.localeFrom, first.localeTo) &&
                        StringUtils2.equals(second.localeFrom, second.localeTo)) {
                    str = first.title;
                    str2 = second.title;
                } else if (StringUtils2.equals(first.localeFrom, first.localeTo)) {
                    return -1;
                } else {
                    if (StringUtils2.equals(second.localeFrom, second.localeTo)) {
                        return 1;
                    }
                    str = first.localeTo;
                    str2 = second.localeTo;
                }
                return str.compareTo(str2);
            }
        });
    }

    /**
     * With no saved choice, the first sorted dictionary is used. The result is null only when
     * nothing was chosen and the list is empty.
     */
    public final DictionaryInfo getSelected() {
        if (this.selected == null && !CollectionUtils.isEmpty(this.dictionaries)) {
            return this.dictionaries.get(0);
        }
        return this.selected;
    }
}
