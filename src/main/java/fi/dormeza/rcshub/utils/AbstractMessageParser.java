package fi.dormeza.rcshub.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Splits a message text into parts: plain text and smileys. A smiley is the longest text of
 * the smiley trie that begins the text, follows white space or another smiley, and is not
 * directly followed by a letter or digit. So ":)" in "hi :)" is a smiley, but ":/" in
 * "http://" is not.
 */
public abstract class AbstractMessageParser {

    /**
     * What the parser recognises. Only the smiley trie is used to find parts.
     */
    public interface Resources {

        Set<String> getSchemes();

        TrieNode getDomainSuffixes();

        TrieNode getSmileys();

        TrieNode getAcronyms();
    }

    /**
     * Node of a character trie. A node where a stored text ends holds that text's value.
     */
    public static class TrieNode {

        private final HashMap<Character, TrieNode> mChildren = new HashMap<Character, TrieNode>();

        private String mValue = null;

        public TrieNode() {
        }

        public TrieNode getChild(char c) {
            return mChildren.get(c);
        }

        /**
         * True when a stored text ends at this node.
         */
        public boolean exists() {
            return mValue != null;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Stores text in the trie under root with the value; a later value for the same text
         * replaces the earlier one.
         */
        public static void addToTrie(TrieNode root, String text, String value) {
            TrieNode node = root;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                TrieNode child = node.mChildren.get(c);
                if (child == null) {
                    child = new TrieNode();
                    node.mChildren.put(c, child);
                }
                node = child;
            }
            node.mValue = (value != null) ? value : "";
        }
    }

    /**
     * A run of the text, either plain text or one smiley.
     */
    public static class Part {

        private final String mText;

        private final boolean mSmiley;

        Part(String text, boolean smiley) {
            mText = text;
            mSmiley = smiley;
        }

        public String getText() {
            return mText;
        }

        public boolean isSmiley() {
            return mSmiley;
        }
    }

    private final String mText;

    private final Resources mResources;

    private final ArrayList<Part> mParts = new ArrayList<Part>();

    protected AbstractMessageParser(String text, Resources resources) {
        mText = (text != null) ? text : "";
        mResources = resources;
    }

    /**
     * Splits the text into parts. The parts joined give the text back unchanged.
     */
    public void parse() {
        mParts.clear();
        TrieNode smileys = mResources.getSmileys();
        int length = mText.length();
        int plainStart = 0;
        int lastSmileyEnd = -1;
        int i = 0;
        while (i < length) {
            int end = -1;
            if (smileys != null
                    && (i == 0 || i == lastSmileyEnd || Character.isWhitespace(mText.charAt(i - 1)))) {
                end = matchSmiley(smileys, i);
            }
            if (end > i) {
                if (plainStart < i) {
                    mParts.add(new Part(mText.substring(plainStart, i), false));
                }
                mParts.add(new Part(mText.substring(i, end), true));
                i = end;
                plainStart = end;
                lastSmileyEnd = end;
            } else {
                i++;
            }
        }
        if (plainStart < length) {
            mParts.add(new Part(mText.substring(plainStart), false));
        }
    }

    /**
     * Returns the end of the longest smiley starting at start that is not followed by a letter or
     * digit, or -1.
     */
    private int matchSmiley(TrieNode root, int start) {
        int best = -1;
        TrieNode node = root;
        for (int j = start; j < mText.length(); j++) {
            node = node.getChild(mText.charAt(j));
            if (node == null) {
                break;
            }
            if (node.exists() && (j + 1 == mText.length() || !Character.isLetterOrDigit(mText.charAt(j + 1)))) {
                best = j + 1;
            }
        }
        return best;
    }

    public String getRawText() {
        return mText;
    }

    public int getPartCount() {
        return mParts.size();
    }

    public Part getPart(int index) {
        return mParts.get(index);
    }
}
