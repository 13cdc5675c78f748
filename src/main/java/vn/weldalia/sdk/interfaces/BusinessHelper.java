/*
 * execute starts a flow from an activity and a model; onResult feeds it the returned URI.
 */
package vn.weldalia.sdk.interfaces;

import android.app.Activity;
import android.net.Uri;

import vn.weldalia.sdk.models.BaseModel;

public interface BusinessHelper {

    void execute(Activity activity, BaseModel model);

    void onResult(Uri result);
}
