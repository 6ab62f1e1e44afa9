package galtetia.mypowermanagement.common;

import android.content.Intent;
import android.net.Uri;

/**
 * The intent to an app's store page, as the screens build it for their own store links.
 */
public class StoreIntents {

    public static Intent createStoreIntent(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY, NEW_DOCUMENT and MULTIPLE_TASK: the store page opens in a task of its own
        // and leaves no entry behind.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }
}
