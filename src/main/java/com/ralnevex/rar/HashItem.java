package com.ralnevex.rar;

/**
 * One file to hash. The hash stays null until computed for the current algorithm.
 */
class HashItem {
    final TaskFragment fragment; // Link to the parent fragment.
    String name;
    String hash;

    HashItem(TaskFragment fragment) {
        this.fragment = fragment;
    }
}
