/*
 * Holds one UCropActivity reference, set once in the constructor, as an object of the implemented
 * interface type.
 */
package app.util;

import com.yalantis.ucrop.UCropActivity;

public class ActivityHolder implements c.e.a.d.a_2 {

    public final UCropActivity activity;

    public ActivityHolder(UCropActivity activity) {
        this.activity = activity;
    }

}
