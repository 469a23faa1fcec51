/*
 * Keeps one shared Mixpanel client behind a lazily created singleton, so getInstance must run
 * before either track method. Each track call first identifies the current User with Mixpanel when
 * it has an id, copies the distinct id into the people profile, then records the event.
 */
package com.quanofen.Helpers;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quanofen.Models.User;

import org.json.JSONObject;

public class MixpanelHelper {

    private static Context context;
    private static MixpanelAPI mixpanel;
    private static MixpanelHelper instance;

    /**
     * The client is created only on the first call; later calls just overwrite the stored context,
     * so the context and token of that first call stay in use.
     */
    public static MixpanelHelper getInstance(Context context){
        MixpanelHelper.context = context;
        if(instance == null){
            instance = new MixpanelHelper();
            mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
        }
        return instance;
    }

    public void trackWithProperties(String event, JSONObject props){
        if(User.getInstance().getUserId() != null){
            mixpanel.identify(User.getInstance().getUserId());
            mixpanel.getPeople().set("distinct_Id", mixpanel.getDistinctId());
        }
        mixpanel.track(event, props);
    }

    public void track(String event){
        if(User.getInstance().getUserId() != null){
            mixpanel.identify(User.getInstance().getUserId());
            mixpanel.getPeople().set("distinct_Id", mixpanel.getDistinctId());
        }
        mixpanel.track(event);
    }
}
