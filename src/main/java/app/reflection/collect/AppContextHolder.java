package app.reflection.collect;

import android.content.Context;

/**
 * Holds the application's {@link Context}.
 */
public class AppContextHolder {
  /**
   * Public and not final, so any holder can replace the context after construction.
   */
  public Context context;

  public AppContextHolder(Context context) {
    this.context = context;
  }
}
