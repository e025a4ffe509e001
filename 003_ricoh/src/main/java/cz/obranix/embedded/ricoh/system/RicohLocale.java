/*
 * Abstract base for a language group's text handling: it holds the group's language codes, answers
 * membership, and leaves string verification and the code page table to subclasses.
 */
package cz.obranix.embedded.ricoh.system;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Handles encoding of accented letters
 */
public abstract class RicohLocale {
        public RicohLocale(List l) {
            languages = l;
        }
        public RicohLocale(String l) {
            languages = new ArrayList();
            languages.add(l);
        }
        /**
         * Only the argument is lowercased, so stored codes must already be lowercase to match; a
         * null argument throws.
         */
        public boolean isMember(String lang) {
            return languages.contains(lang.toLowerCase());
        }
        public abstract String verify(String str);
        public abstract int[] codePage();
        final List languages;
    }
