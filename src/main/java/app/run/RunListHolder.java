/*
 * Keeps a reference to one RunListActivity and has no behavior of its own.
 */
package app.run;

import com.example.hongqingting.RunListActivity;

public final class RunListHolder {
  public final RunListActivity activity;

  public RunListHolder(RunListActivity activity) { 
    this.activity = activity;
  }
}
