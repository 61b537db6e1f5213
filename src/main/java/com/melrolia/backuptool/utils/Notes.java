package com.melrolia.backuptool.utils;

import android.net.Uri;

// Names the notes table of the notepad app's provider (package com.melrolia.notepad).
public class Notes {
    public static final Uri CONTENT_URI = Uri.parse("content://com.melrolia.notepad/notes");

    private Notes() {

    }
}
