// Stand-in for Matisse (com.zhihu.matisse): picks images through the system picker and reads the picked Uris back.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Matisse.from(activity).choose(types)...forResult(code) starts the system picker for result;
 * obtainResult(data) in onActivityResult gives the picked Uris.
 */
public final class Matisse {

    /** The most the last started pick may return; obtainResult keeps to it. */
    static int maxSelectable = Integer.MAX_VALUE;

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return activity;
    }

    /** The picked Uris from the picker's result: all items of its clip data, or its data Uri. */
    public static List<Uri> obtainResult(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && uris.size() < maxSelectable; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
}
