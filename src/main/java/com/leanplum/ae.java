package com.leanplum;

import java.util.TimerTask;

/**
 * Holds one ab owner for life; cancelling this task stops the callbacks.
 */
final class ae extends TimerTask {
  private ab a;

  ae(ab owner) {
    this.a = owner;
  }

  // Calls back into the owning ab instance each time the timer fires
  @Override
  public final void run() {
    ab.access$2700(this.a);
  }
}
