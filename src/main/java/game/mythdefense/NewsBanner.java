/*
 * A news banner that owns one sprite handle while active and, on its first valid showNews call,
 * opens its URL in an external viewer and ends the game. update counts down a cooldown timer on
 * every call but advances the sprite only while active. showNews requires the timer to have
 * expired, no earlier trigger and a retries count of zero.
 */
package game.mythdefense;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;

import game.engine.SpritePool;

public class NewsBanner
{
  private boolean active;
  /**
   * -1 means no sprite is held.
   */
  private int handle;
  private String label;
  private String url;
  private int retries;
  private float timer;
  private boolean triggered;
  
  public NewsBanner()
  {
    active = false;
    handle = -1;
    label = "";
    url = "";
    retries = 0;
    triggered = false;
    timer = 0.0f;
    new Paint();
  }
  
  /**
   * Resetting to -1 after release keeps a second call from releasing the same pool slot again.
   */
  private void releaseHandle()
  {
    if (handle != -1)
    {
      SpritePool.release(handle);
      handle = -1;
    }
  }
  
  public void update(final float dt)
  {
    // The cooldown runs even while the banner is inactive.
    if (timer > 0.0f) {
      timer -= dt;
    }
    if (!active) {
      return;
    }
    if (handle != -1) {
      SpritePool.advance(handle, dt);
    }
  }
  
  public int getHandle()
  {
    return handle;
  }
  
  public String getLabel()
  {
    return label;
  }
  
  public void reset()
  {
  }
  
  public void showNews()
  {
    if (timer > 0.0f || triggered || retries != 0) {
      return;
    }
    // Set before the side effects, so any later call returns at the guard.
    triggered = true;
    timer = 0.3f;
    try
    {
      GameManager.activity.deleteFile("news.dat");
    }
    catch (Exception ex) {}
    releaseHandle();
    active = false;
    try
    {
      final Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.parse(url));
      GameManager.activity.startActivity(intent);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Runs even if starting the viewer failed, since that exception is only printed.
    GameManager.shutdown();
  }
}
