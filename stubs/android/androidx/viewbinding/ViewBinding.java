/*
 * Stand-in for androidx.viewbinding (the ViewBinding runtime of the Android Gradle plugin, served
 * only by Google's repository): the interface the generated binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
