package com.beltelio.hbs.QB;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.R;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.Collections;
import java.util.HashMap;

/**
 * The call screen of WebRtcSessionManager's current session: who is called, or who calls, audio or video, and a
 * hang up button. An outgoing call starts here, so that it reaches its opponents. With no current session there
 * is nothing to show, so it closes.
 */
public class CallActivity extends AppCompatActivity {

    private static final String EXTRA_IS_INCOMING_CALL = "is_incoming_call";

    public static void start(Context context, boolean isIncomingCall) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(EXTRA_IS_INCOMING_CALL, isIncomingCall);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final QBRTCSession session = WebRtcSessionManager.getInstance(this).getCurrentSession();
        if (session == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_call);

        // The caller of an incoming call, else the opponents, are shown by their stored full name, else by their
        // QuickBlox id.
        boolean isIncoming = getIntent().getBooleanExtra(EXTRA_IS_INCOMING_CALL, false);
        StringBuilder callee = new StringBuilder();
        for (Integer id : isIncoming ? Collections.singletonList(session.getCallerID()) : session.getOpponents()) {
            String name = String.valueOf(id);
            for (QBUser user : new SharedPrefs(this).getAllUsers()) {
                if (id != null && id.equals(user.getId()) && user.getFullName() != null) {
                    name = user.getFullName();
                }
            }
            callee.append(callee.length() > 0 ? ", " : "").append(name);
        }
        ((TextView) findViewById(R.id.tvCallee)).setText(callee);

        boolean isVideo = session.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        ((TextView) findViewById(R.id.tvCallType)).setText((isIncoming ? "Incoming " : "Outgoing ") + (isVideo ? "video call" : "audio call"));

        if (!isIncoming) {
            session.startCall(new HashMap<>());
        }

        ((Button) findViewById(R.id.btnHangUp)).setOnClickListener(v -> {
            session.hangUp();
            WebRtcSessionManager.getInstance(this).setCurrentSession(null);
            finish();
        });
    }
}
