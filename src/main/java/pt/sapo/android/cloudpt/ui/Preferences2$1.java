package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.content.Intent;

import pt.sapo.android.cloudpt.Launcher;

/**
 * Closes the given activity first, then reopens Launcher with the "logout" extra set to true.
 */
class Preferences2$1
  implements Runnable
{
  private final Activity activity;

  Preferences2$1(Activity activity)
  {
    this.activity = activity;
  }

  public void run()
  {
    this.activity.finish();
    this.activity.startActivity(new Intent(this.activity, Launcher.class).setFlags(603979776).putExtra("logout", true));
  }
}
