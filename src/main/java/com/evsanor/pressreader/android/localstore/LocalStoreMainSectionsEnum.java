/*
 * Lists the store's main sections and turns numeric strings into them. parseSections runs each
 * string through parseSection and keeps only recognised codes, so the input order is preserved.
 */
package com.evsanor.pressreader.android.localstore;

import java.util.ArrayList;
import java.util.List;

public enum LocalStoreMainSectionsEnum {
    FEATURED,
    FILTER_BUTTONS,
    FAVORITES,
    FREE_MAGAZINES,
    FREE_NEWSPAPERS,
    RECENTLY,
    LINKED_SERVICE,
    DOWNLOADED,
    ALL_PUBLICATIONS,
    PURCHASE_ADVICE;

    public static List<LocalStoreMainSectionsEnum> parseSections(String[] sectionsString) {
        List<LocalStoreMainSectionsEnum> sections = new ArrayList<>(sectionsString.length);
        for (String sectionString : sectionsString) {
            final LocalStoreMainSectionsEnum section = parseSection(sectionString);
            // Codes outside 0 to 9 give null and are dropped, so the list can be shorter than the
            // input: {"0","12","2"} gives [FEATURED, FAVORITES].
            if (section != null) {
                sections.add(section);
            }
        }
        return sections;

    }

    public static LocalStoreMainSectionsEnum parseSection(String sectionString) {
        LocalStoreMainSectionsEnum section = null;
        // Null or non-numeric text makes Integer.valueOf throw NumberFormatException, which
        // neither method catches. Each code matches the constant's declaration position.
        switch (Integer.valueOf(sectionString)) {
            case 0:
                section = FEATURED;
                break;
            case 1:
                section = FILTER_BUTTONS;
                break;
            case 2:
                section = FAVORITES;
                break;
            case 3:
                section = FREE_MAGAZINES;
                break;
            case 4:
                section = FREE_NEWSPAPERS;
                break;
            case 5:
                section = RECENTLY;
                break;
            case 6:
                section = LINKED_SERVICE;
                break;
            case 7:
                section = DOWNLOADED;
                break;
            case 8:
                section = ALL_PUBLICATIONS;
                break;
            case 9:
                section = PURCHASE_ADVICE;
                break;
        }
        return section;

    }
}
