package com.kb.mob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kb.common.Backgammon;
import com.kb.common.Utils;

public class LocalNotification extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    // Show a notification if the user is not in the game at the moment, or if the game is just re-opening (because of user interaction).
    boolean needToShowNotification = Backgammon.mGLView == null || Backgammon.Instance == null || Backgammon.Instance.pauseGLView;

    if (needToShowNotification)
    {
      String messageString = context.getString(R.string.BonusNotification);
      Intent notificationIntent = new Intent(context, Application.class);
      // The text is always the fixed bonus string; the intent carries no extras.
      Utils.generateNotification(context, messageString, notificationIntent);
    }
  }
}
